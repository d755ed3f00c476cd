package se.obmevo.corbit.client.workflowcomponent.action;

import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.googleAdManager.GAMServerModel;
import se.obmevo.corbit.common.wcomponent.action.ActionGAMModel;
import se.obmevo.util.TextUtil;

/**
 * Represents a Client version of a ActionGAMModel.
 */
public class ClientActionGAMModel extends ActionGAMModel
{
  /** Serial Version UID */
  private static final long serialVersionUID = 1;

  /** Reference to the GAMServer associated with this Action */
  private transient GAMServerModel mpropServer;

  /** Listener on the global server list, held here so it lives only as long as this action */
  private transient ListChangeListener<GAMServerModel> mServerListListener;

  /**
   * Creates a new ClientActionGAMModel.
   */
  public ClientActionGAMModel()
  {
    // Servers may load after this action, so a late-arriving server list still gets linked by the
    // stored VCID.
    mServerListListener = new ListChangeListener<GAMServerModel>() {

          @Override
          public void onChanged(Change<? extends GAMServerModel> c)
          {
            // Only fills a missing link; an existing server is never replaced here, and an empty
            // VCID means no server.
            if (GAMServerProperty() == null && !getGAMServerVCID().isEmpty())
            {
              setGAMServer(CorbitClientUtil.getGAMServerManager().getModelWithVCID(getGAMServerVCID()));
            }
          }

        };
    CorbitClientUtil.getGAMServerManager() //
        .getDataModels() //
        .addListener(new WeakListChangeListener<GAMServerModel>(mServerListListener));
  }

  @Override
  public GAMServerModel GAMServerProperty()
  {
    return mpropServer;
  }

  /**
   * Returns the client variant of the Class name
   * 
   * @return String
   */
  @Override
  public String getClientTypeName()
  {
    return TextUtil.get("actionType-gam");
  }

  @Override
  public void modelPropertySet(String strKey, String strValue, boolean fMoreUpdates)
  {
    super.modelPropertySet(strKey, strValue, fMoreUpdates);

    if ("serverVCID".equals(strKey))
    {
      setGAMServer(CorbitClientUtil.getGAMServerManager().getModelWithVCID(strValue));
    }
  }

  /**
   * Sets the GAMServerModel associated with this Action
   * 
   * @param data <code>GAMServerModel</code>
   */
  public void setGAMServer(GAMServerModel data)
  {
    // Detach the old server's connection status first, so the action never tracks two servers at
    // once.
    if (mpropServer != null)
    {
      removeSubConnectionStatusModel(mpropServer);
    }

    mpropServer = data;

    if (mpropServer != null)
    {
      addSubConnectionStatusModel(mpropServer);
    }
  }

  @Override
  protected void xmlIsSet()
  {
    super.xmlIsSet();
    // The VCID is only known once the superclass has parsed the XML, so the server is resolved
    // afterwards.
    setGAMServer(CorbitClientUtil.getGAMServerManager().getModelWithVCID(getGAMServerVCID()));
  }

}

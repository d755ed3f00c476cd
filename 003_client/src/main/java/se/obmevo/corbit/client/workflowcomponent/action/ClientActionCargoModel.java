package se.obmevo.corbit.client.workflowcomponent.action;

import javafx.collections.ListChangeListener;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.cargo.CargoServerModel;
import se.obmevo.corbit.common.wcomponent.action.ActionCargoModel;
import se.obmevo.util.TextUtil;

/**
 * Represents a Client version of a ActionCargoModel.
 */
public class ClientActionCargoModel extends ActionCargoModel
{
  /** Serial Version UID */
  private static final long serialVersionUID = 1;

  /** Reference to the CargoServer associated with this Action */
  private transient CargoServerModel mpropServer;

  /**
   * Creates a new ClientActionCargoModel.
   */
  public ClientActionCargoModel()
  {
    // Servers may load after this action, so a late-arriving server list still gets linked by the
    // stored VCID.
    CorbitClientUtil.getCargoServerManager() //
        .getDataModels() //
        .addListener(new ListChangeListener<CargoServerModel>() {

          @Override
          public void onChanged(Change<? extends CargoServerModel> c)
          {
            // Only fills a missing link; an existing server is never replaced here, and an empty
            // VCID means no server.
            if (cargoServerProperty() == null && !getCargoServerVCID().isEmpty())
            {
              setCargoServer(CorbitClientUtil.getCargoServerManager().getModelWithVCID(getCargoServerVCID()));
            }
          }

        });

  }

  @Override
  public CargoServerModel cargoServerProperty()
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
    return TextUtil.get("actionType-cargo");
  }

  @Override
  public void modelPropertySet(String strKey, String strValue, boolean fMoreUpdates)
  {
    super.modelPropertySet(strKey, strValue, fMoreUpdates);

    if ("serverVCID".equals(strKey))
    {
      // Keeps the linked server in step whenever the serverVCID property changes.
      setCargoServer(CorbitClientUtil.getCargoServerManager().getModelWithVCID(strValue));
    }
  }

  /**
   * Sets the CargoServerModel associated with this Action
   * 
   * @param data <code>CargoServerModel</code>
   */
  public void setCargoServer(CargoServerModel data)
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

    // Writes the VCID back; a null server clears it.
    setModelProperty("serverVCID", mpropServer == null ? null : mpropServer.getVCID(), false);
  }

  @Override
  protected void xmlIsSet()
  {
    super.xmlIsSet();
    // The VCID is only known once the superclass has parsed the XML, so the server is resolved
    // afterwards.
    setCargoServer(CorbitClientUtil.getCargoServerManager().getModelWithVCID(getCargoServerVCID()));
  }
}

package se.obmevo.corbit.client.workflowcomponent.action;

import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;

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

  /** Listener on the global server list, held here so it lives exactly as long as this Action */
  private transient ListChangeListener<CargoServerModel> mlistenerServers;

  /**
   * Creates a new ClientActionCargoModel.
   */
  public ClientActionCargoModel()
  {
    // Servers may load after this action, so a late-arriving server list still gets linked by the
    // stored VCID.
    mlistenerServers = new ListChangeListener<CargoServerModel>() {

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

        };
    CorbitClientUtil.getCargoServerManager() //
        .getDataModels() //
        .addListener(new WeakListChangeListener<>(mlistenerServers));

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

    // Writes the VCID back; a null server keeps it, so a server loaded later is still linked.
    if (mpropServer != null)
    {
      setModelProperty("serverVCID", mpropServer.getVCID(), false);
    }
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

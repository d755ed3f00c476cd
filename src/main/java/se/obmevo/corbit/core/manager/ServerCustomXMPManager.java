/*
 * Keeps the server's customized XMP models, loading them from the database's customized-XMP
 * handler and sending saves, and deletes by VCID, there together with the acting user's VCID.
 */
package se.obmevo.corbit.core.manager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.xmp.XMPModel;
import se.obmevo.corbit.core.CorbitServer;

/**
 * Manager to hold customized XMP properties.
 */
public class ServerCustomXMPManager
  extends AServerManager<XMPModel>
{

  @Override
  protected String getManagerName()
  {
    return "custom-xmp";
  }
  
  /**
   * Flags are set before the base method runs, so the base class already sees each model as custom
   * when it handles the list; an empty list simply passes through.
   */
  @Override
  protected void itemsAdded(List<? extends XMPModel> lstData)
  {
    // Set these as customized
    for (XMPModel mod : lstData)
      mod.setCustomField(true);
    
    super.itemsAdded(lstData);
  }
  
  @Override
  protected List<XMPModel> loadFromBackend() throws IOException
  {
    return CorbitServer.getDBServer().getHandlerCustomizedXMP().getItems(null, null, true);
  }

  @Override
  protected void removeFromBackend(XMPModel mod, String strUserVCID)
      throws SQLException, TransformerException, IOException
  {
    CorbitServer.getDBServer().getHandlerCustomizedXMP().deleteItem(mod.getVCID(), strUserVCID);
  }

  @Override
  protected XMPModel saveToBackend(XMPModel mod, String strUserVCID)
      throws SQLException, TransformerException, IOException
  {
    return CorbitServer.getDBServer().getHandlerCustomizedXMP().saveItem(mod, strUserVCID);
  }
  
}

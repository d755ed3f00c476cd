/*
 * Holds the server's SMTP models behind the shared manager base, loading them from the database's
 * SMTP handler and passing each save, and each delete by the model's VCID, to that handler
 * together with the acting user's VCID.
 */
package se.obmevo.corbit.core.manager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.ISMTPUtil;
import se.obmevo.corbit.common.SMTPModel;
import se.obmevo.corbit.core.CorbitServer;

public class ServerSMTPManager
  extends AServerManager<SMTPModel>
  implements ISMTPUtil
{
  
  @Override
  protected String getManagerName()
  {
    return "smtp";
  }

  @Override
  protected List<SMTPModel> loadFromBackend() throws IOException
  {
    return CorbitServer.getDBServer().getHandlerSMTP().getItems(null, null, true);
  }

  @Override
  protected void removeFromBackend(SMTPModel mod, String strUserVCID)
      throws SQLException, TransformerException, IOException
  {
    CorbitServer.getDBServer().getHandlerSMTP().deleteItem(mod.getVCID(), strUserVCID);
  }

  /**
   * The caller gets back the model returned by the handler, not the argument that was passed in.
   */
  @Override
  protected SMTPModel saveToBackend(SMTPModel mod, String strUserVCID)
      throws SQLException, TransformerException, IOException
  {
    return CorbitServer.getDBServer().getHandlerSMTP().saveItem(mod, strUserVCID);
  }

}

/*
 * Holds system bucket models found by a string key, loading, saving and deleting them through the
 * database's system-bucket handler. Lookups scan the shared model list while locked on it; writes
 * reuse the model found there or build a new one, set its value and pass it to the base manager's
 * change step.
 */
package se.obmevo.corbit.core.manager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.BucketModel;
import se.obmevo.corbit.common.util.ISystemBucketManager;
import se.obmevo.corbit.core.CorbitServer;

/**
 * Manager for system bucket models. Also implements the used interface for
 * handlers to use for system macros.
 */
public class ServerSystemBucketManager
  extends AServerManager<BucketModel>
  implements ISystemBucketManager
{

  @Override
  protected String getManagerName()
  {
    return "system-bucket";
  }
  
  /**
   * Returns the first model whose key equals strKey, or null when none does, including when strKey
   * is null; the result is the shared instance from the list, not a copy.
   */
  public BucketModel getSystemBucketWithKey(String strKey)
  {
    synchronized(dataModels())
    {
      for (BucketModel mod : dataModels())
        if (mod.getKey().equals(strKey))
          return mod;
      
      return null;
    }
  }

  @Override
  protected List<BucketModel> loadFromBackend() throws IOException
  {
    return CorbitServer.getDBServer().getHandlerSystemBucket().getItems(
        null, null, true);
  }

  @Override
  protected void removeFromBackend(BucketModel mod, String strUserVCID)
      throws SQLException, TransformerException, IOException
  {
    CorbitServer.getDBServer().getHandlerSystemBucket().deleteItem(
        mod.getVCID(), strUserVCID);
  }
  
  @Override
  protected BucketModel saveToBackend(BucketModel mod, String strUserVCID)
      throws SQLException, TransformerException, IOException
  {
    return CorbitServer.getDBServer().getHandlerSystemBucket().saveItem(
        mod, strUserVCID);
  }

  public void setSystemBucket(String strKey,
                              String strValue)
                              throws IOException
  {
    BucketModel mod = getSystemBucketWithKey(strKey);

    if (mod == null)
      mod = new BucketModel(strKey, strValue);
    
    mod.setValue(strValue);

    // Checked database and XML errors are rewrapped, so callers only handle IOException, with the
    // original error kept as the cause.
    try { change(mod, "Macro change"); }
    catch (SQLException | TransformerException e)
    { throw new IOException("Error updating the system bucket model", e); }
    
    mod = null;
  }
  
}

/*
 * Scans several hot folders in parallel, one ScanThread per folder, and registers every entry that
 * passes the filters as a detected item through the server source utility. doScan increments
 * SCAN_THREAD_ID, resets miScanningCount and starts a thread for each folder that exists and is
 * readable. Each thread decrements the count when its scan completes. getCurrentThreadID reports
 * the current ID for the "scanner" key to the ThreadIDHolder contract the threads are built with.
 * miScanningCount is shared by all threads and guarded by this object's monitor.
 */
package se.obmevo.corbit.server.wc.source;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;

import se.obmevo.ChecksumType;
import se.obmevo.IItemWrapper;
import se.obmevo.LThread;
import se.obmevo.ThreadIDHolder;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.SourceDetectedItem;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.wcomponent.source.SourceMultiFolderModel;
import se.obmevo.corbit.migrate.MigrationV6Util;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerLiveWorkflowModel;
import se.obmevo.corbit.server.ServerSource;
import se.obmevo.core.LUtil;

public class ServerSourceMultiFolder extends SourceMultiFolderModel implements ServerSource, ThreadIDHolder
{
  private static final long           serialVersionUID = 1L;
  
  /**
   * Performs the same legacy schedule conversion after the superclass check.
   */
  @Override
  protected void checkModelPropertiesImpl()
  {
    String strOld = null;
    
    super.checkModelPropertiesImpl();
    
    // Convert settings from the v6 format
    strOld = getModelProperty("scanSchedule", "");
    if(strOld.length() > 0)
    {
      setSchedule(MigrationV6Util.formatV6Schedule(strOld, 
                                        "true".equals(getModelProperty(".scanAtActivation", "")), 
                                        Integer.parseInt(getModelProperty(".safetyMargin", "10"))));
      removeModelProperty("scanSchedule");
      removeModelProperty(".scanAtActivation");
      removeModelProperty(".safetyMargin");
    }
  }
  
  

  /**
   * Returns the SHA-256 of the file's contents, or "noChecksum" if the algorithm is missing or
   * reading fails.
   */
  @Override
  public String createChecksum(Object object, boolean fInitial)
  {
    try
    {
      return LUtil.checksum((File)object, ChecksumType.SHA_256);
    }
    catch(NoSuchAlgorithmException | IOException e)
    {
      return "noChecksum";
    }
  }
  

  /**
   * Each call starts a new scan run with a new ID, which is passed to every thread it starts. The
   * method returns without waiting for those threads to finish.
   */
  @Override
  public void doScan(ServerLiveWorkflowModel workflow)
  {
    File fileHot = null;
    
    miScanningCount = 0;
    SCAN_THREAD_ID++;
    
    CorbitServer.getSourceUtil().setSourceInitialized(getVIID(), true);
    
    for(String strFolder : getHotfolderPaths())
    {
      fileHot = new File(strFolder);

      if(fileHot == null || !fileHot.exists())
      {
        log(Level.SEVERE, "No hot folder found: ", fileHot == null ? "-" : fileHot.getPath());
        fireRuntimeError(WorkflowRuntimeError.SOURCE_NOT_FOUND, strFolder == null ? "-" : strFolder);
        continue;
      }

      // An unreadable folder is reported with its permission mask, for example "[-W-]", and the
      // scan continues with the next folder.
      if(!fileHot.canRead())
      {
        log(Level.SEVERE, "The hot folder can not be read: ", fileHot == null ? "-" : fileHot.getPath());
        fireRuntimeError(WorkflowRuntimeError.SOURCE_NOT_ACCESSIBLE, fileHot.getPath()+" [" +
                                            (fileHot.canRead() ? "R" : "-") +
                                            (fileHot.canWrite() ? "W" : "-") +
                                            (fileHot.canExecute() ? "X" : "-")+"]");
        continue;
      }

      synchronized(this)
      {
        // The count is raised before start, so it already covers the thread before that thread can
        // decrement it.
        miScanningCount++;
      }
      
      new ScanThread(SCAN_THREAD_ID, this, SCAN_THREAD_KEY, fileHot, workflow).start();
    }
    
    fileHot = null;
  }

  /**
   * Returns 0 for any key other than the scanner key.
   */
  @Override
  public int getCurrentThreadID(String strThreadClass)
  {
    if(SCAN_THREAD_KEY.equals(strThreadClass))
      return SCAN_THREAD_ID;
    
    return 0;
  }

  @Override
  public boolean hasItem(IItemWrapper item)
  {
    if(item instanceof FTFile)
    {
      if(hasFile(((FTFile)item).getFilePath()))
        return true;
    }
    
    return false;
  }
  

  @Override
  public boolean prepareSourceBeforeScan()
  {
    // Each hot folder is checked in doScan, so this always returns true
    return true;
  }
  
  
  @Override
  public void setActive(boolean fActive)
  {
    // Only here for the sake of completion
  }

  /**
   * Builds the path from the root by cutting the root's length off the parent path, so root "/hot"
   * with file "/hot/a/b.pdf" gives "/a". Unlike the single-folder source, any exception propagates
   * to the caller.
   */
  @Override
  public void startHandle(SourceDetectedItem item)
  {
    FTFile fileHandle = new FTFile(((File)item.getObject()).getPath());
    fileHandle.setPathFromRoot(((File)item.getObject()).getParent().substring(item.getRootFolder().length()));
    fireHandleFile(fileHandle, item);
    fileHandle = null;
  }
  
  @Override
  public IItemWrapper updateItemForHandling(String strDetectedUID, IItemWrapper item)
  {
    return item;
  }
  
  /*
   * INNER CLASS ScanThread
   */
  public class ScanThread extends LThread
  {
    /**
     * The folder this thread scans; its path also serves as the root folder for every item found
     * beneath it.
     */
    private File                    mfile = null;
    private ServerLiveWorkflowModel mworkflow;
    
    public ScanThread(int iThreadID, ThreadIDHolder manager, String strThreadClass, File file, ServerLiveWorkflowModel workflow)
    {
      super(iThreadID, manager, strThreadClass, "Folder scan - "+file.getName(), null);
      mfile = file;
      mworkflow = workflow;
    }
    
    
    
    /**
     * Recursion passes the same strRootFolder down, so nested entries keep the top hot folder as
     * their root. Cleanup runs at every level, and the loop stops as soon as the source is no
     * longer active.
     */
    private void doScan(File fileHot, String strRootFolder) throws InterruptedException
    {
      String[]        rgstrEntry = null;
      File            fileTmp = null;
      SourceDetectedItem item = null;

      CorbitServer.getSourceUtil().cleanupSourceDetectedItems(getVIID(), getWorkflow());
      
      ServerSourceMultiFolder.this.log(Level.FINE, "Scans <b>", fileHot, "</b>");
      
      // This sleep is not caught here, so an InterruptedException from it leaves every recursion
      // level and reaches runImpl.
      sleepAndCheck(5L);
      
      rgstrEntry = fileHot == null ? null : fileHot.list();

      int iM = rgstrEntry == null ? 0 : rgstrEntry.length;
      for(int i = 0; i < iM && CorbitServer.getSourceUtil().isActive(ServerSourceMultiFolder.this); i++)
      {
        // Wait a moment before resuming work
        try
        {
          sleepAndCheck(3L);
        }
        catch(InterruptedException e)
        {
          // An interrupt during the per-entry pause ends only this level; the parent level carries
          // on with its next entry.
          break;
        }
        
        fileTmp = new File(fileHot, rgstrEntry[i]);
        
        if(isIgnoringInvisible() && LUtil.isHidden(fileTmp))
          continue;
        
        if(isIgnoringZeroSized())
        {
          if(fileTmp.isFile() ? fileTmp.length() == 0L : (fileTmp.list() == null || fileTmp.list().length == 0))
          {
            ServerSourceMultiFolder.this.log(Level.FINE, createLogDiv(null, fileTmp, AWorkflowSourceModel.LogType.IGNORED, "File is zero sized!"));
            continue;
          }
        }
        
        // A new item is built for every entry that passes the filters, directories included, with
        // the scan's root path and the schedule's safety margin.
        item = new SourceDetectedItem(fileTmp.getPath(), fileTmp, fileTmp.getName(), strRootFolder, createChecksum(fileTmp, true), fileTmp.lastModified(), getSchedule().getSafetyMargin());

        CorbitServer.getSourceUtil().addSourceDetectedItem(getVIID(), item);
          
        if(fileTmp.isDirectory() && isScanSubfolders())
        {
          doScan(fileTmp, strRootFolder);
        }
      }

      rgstrEntry = null;
      fileTmp = null;
    }

    private ServerLiveWorkflowModel getWorkflow()
    {
      return mworkflow;
    }



    /**
     * The count is decremented only when doScan completes without an InterruptedException.
     */
    public void runImpl()
    {
      try
      {
        doScan(mfile, mfile.getPath());
        synchronized(ServerSourceMultiFolder.this)
        {
          miScanningCount--;
        }
      }
      catch(InterruptedException e)
      {
      }
    }
  }
  
  /**
   * Transient, so it is not serialized. It is read through getCurrentThreadID and passed to each
   * ScanThread.
   */
  private transient volatile int    SCAN_THREAD_ID = 0;
  private transient String          SCAN_THREAD_KEY = "scanner";
  /**
   * Number of scan threads started by the current run that have not yet finished.
   */
  private int                       miScanningCount;

}

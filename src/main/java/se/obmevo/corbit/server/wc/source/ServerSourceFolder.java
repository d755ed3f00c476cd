/*
 * Watches one hot folder, whose path is rendered from a macro string on each use, and registers
 * its entries as detected items through the server's source utility. doScan first drops detected
 * items whose paths no longer exist, then checks that the folder exists and is readable. It then
 * walks the folder's entries, recursing into subfolders when enabled and skipping hidden or empty
 * entries as configured. filePolled and fileDeleted handle single files passed in by callers, and
 * a polled file is handed to startHandle at once. The detected-items collection is the shared
 * state: scanning, registering and deleting all synchronize on it.
 */
package se.obmevo.corbit.server.wc.source;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import se.obmevo.ChecksumType;
import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.SourceDetectedItem;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.wcomponent.source.SourceFolderModel;
import se.obmevo.corbit.migrate.MigrationV6Util;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerLiveWorkflowModel;
import se.obmevo.corbit.server.ServerSource;
import se.obmevo.core.LUtil;

public class ServerSourceFolder extends SourceFolderModel implements ServerSource
{
  private static final long           serialVersionUID = 1L;
   
  
  /**
   * Sorts unreported items before reported ones, then by ascending modification time when the
   * source handles in that order, otherwise by name. For example, if o1 is reported and o2 is not,
   * compare returns 1, so o2 comes first.
   */
  public class SourceDetectedComparator implements Comparator<SourceDetectedItem>
  {
    private ServerSourceFolder msource;
    
    public SourceDetectedComparator(ServerSourceFolder source)
    {
      msource = source;
    }
    
    @Override
    public int compare(SourceDetectedItem o1, SourceDetectedItem o2)
    {
      if(o1.isReported() != o2.isReported())
        return o1.isReported() ? 1 : -1;
      
      if(getSource().isHandlingInModTimeOrder())
        return Long.valueOf(o1.getModificationTime()).compareTo(Long.valueOf(o2.getModificationTime()));
      return o1.getName().compareTo(o2.getName());
    }
    
    private ServerSourceFolder getSource()
    {
      return msource;
    }
  }
  
  
  
  /**
   * Converts the legacy "scanSchedule" property, together with ".scanAtActivation" and
   * ".safetyMargin" (default "10"), into a schedule. It then removes all three properties, so the
   * conversion runs only once; a non-numeric safety margin makes Integer.parseInt throw
   * NumberFormatException.
   */
  @Override
  protected void checkModelPropertiesImpl()
  {
    super.checkModelPropertiesImpl();
    
    String strOld = null;
    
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
   * Computes the SHA-256 of the file's contents. If the algorithm is missing or reading fails, it
   * returns the fixed string "noChecksum", so every unreadable file gets that same value.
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
   * Each call returns a new comparator bound to this source.
   */
  public Comparator<SourceDetectedItem> createDetectedComparator()
  {
    return new SourceDetectedComparator(this);
  }

  
  /**
   * Marks the source initialized before any folder check, so this happens even when the hot folder
   * is missing. The lock on detectedItems is held for the whole recursive scan, so fileDeleted and
   * filePolled on other threads wait until it ends; registerFile takes the same lock again on this
   * thread, which Java monitors allow.
   */
  @Override
  public void doScan(ServerLiveWorkflowModel workflow)
  {
    CorbitServer.getSourceUtil().setSourceInitialized(getVIID(), true);
    
    synchronized(detectedItems())
    {
      // First remove detected files that no longer exist
      List<SourceDetectedItem> lstCurrentRemove = new ArrayList<SourceDetectedItem>();
      
      // Stale items are collected first and removed afterwards, so the collection is not changed
      // while it is being iterated.
      for(SourceDetectedItem item : detectedItems())
      {
        // The item UID is the file path that registerFile stored, so this tests whether that path
        // still exists.
        if(!new File(item.getUID()).exists())
        {
          log(Level.WARNING, "Old detected file <b>"+item.getUID()+"</b> is no longer present, will be removed from detected items");
          lstCurrentRemove.add(item);
        }
      }
      
      if(!lstCurrentRemove.isEmpty())
        CorbitServer.getSourceUtil().removeSourceDetectedItems(getVIID(), lstCurrentRemove);
      
      if(prepareSourceBeforeScan())
      {
        try
        {
          doScanImpl(workflow, getCurrentHotFolder());
        }
        catch(Throwable e)
        {
          log(Level.SEVERE, "Unexpected error during scan", e);
          fireRuntimeError(WorkflowRuntimeError.UNKNOWN_ERROR, e.getLocalizedMessage());
        }
      }
    }
  }


  /**
   * IMPLEMENTATION DETAILS
   * Parse the hot folder and register all legal files.
   */
  private void doScanImpl(ServerLiveWorkflowModel workflow, File fileHot)
  {
    String[]       rgstrEntry = null;
    File           fileTmp = null;

    // Runs on every recursion level, not only for the top folder.
    CorbitServer.getSourceUtil().cleanupSourceDetectedItems(getVIID(), workflow);

    log(Level.FINE, "("+getVIID()+") Scans <b>", fileHot, "</b>, has "+detectedItems().size()+" current detected items");
    
    try{Thread.sleep(5);}catch(Exception e){}

    // File.list returns null if the path is not a directory or cannot be read, and the loop below
    // then runs zero times.
    rgstrEntry = fileHot == null ? null : fileHot.list();

    log(Level.FINE, "Scan of <b>", fileHot, "</b> gives "+(rgstrEntry == null ? "no" : ""+(rgstrEntry.length))+" items, rights: "+(fileHot.canRead() ? "R" : "-")+(fileHot.canWrite() ? "W" : "-")+(fileHot.canExecute() ? "X" : "-"));

    int iM = rgstrEntry == null ? 0 : rgstrEntry.length;
    for(int i = 0; i < iM; i++)
    {
      // Check for abort on lengthy recursive scan
      if(!CorbitServer.getSourceUtil().isActive(this))
      {
        log(Level.FINER, "This source is not active, cancels scan");
        break;
      }
      
      // Restoring the interrupt flag makes the next sleep at each enclosing recursion level throw
      // as well, so the whole recursive scan unwinds level by level.
      try{Thread.sleep(3);}catch(InterruptedException e){Thread.currentThread().interrupt(); break;}
      
      fileTmp = new File(fileHot, rgstrEntry[i]);
      
      if(isIgnoringInvisible() && LUtil.isHidden(fileTmp))
        continue;
      
      if(isIgnoringZeroSized())
      {
        // An entry counts as empty if it is a file of length 0, or a non-file whose listing is
        // null or empty. For example, an empty subfolder is skipped here and is therefore never
        // recursed into.
        if(fileTmp.isFile() ? fileTmp.length() == 0L : (fileTmp.list() == null || fileTmp.list().length == 0))
        {
          log(Level.FINE, createLogDiv(null, fileTmp, AWorkflowSourceModel.LogType.IGNORED, "File is zero sized!"));
          continue;
        }
      }
      
      // Directories are registered as items too, before they are recursed into. registerFile
      // returns null for a path that is already detected.
      registerFile(fileTmp, false);
      
      if(fileTmp.isDirectory() && isScanSubfolders())
      {
        try{Thread.sleep(1);}catch(InterruptedException e){Thread.currentThread().interrupt(); break;}
        
        doScanImpl(workflow, fileTmp);
      }
    }

    rgstrEntry = null;
    fileTmp = null;
  }
  

  /**
   * Removes the first item whose object equals the given file; File.equals compares abstract
   * pathnames. Breaking right after the removal stops iteration over the changed collection.
   */
  public void fileDeleted(File fileSource)
  {
    synchronized(detectedItems())
    {
      for(SourceDetectedItem item : detectedItems())
      {
        if(item.getObject().equals(fileSource))
        {
          CorbitServer.getSourceUtil().removeSourceDetectedItems(getVIID(), Arrays.asList(item));
          break;
        }
      }
    }
  }


  /**
   * Registers the file as already reported and hands it to startHandle straight away. If its path
   * is already detected, registerFile returns null and nothing is handled.
   */
  public void filePolled(File fileSource)
  {
    if(!isIgnoringInvisible() || !LUtil.isHidden(fileSource))
    {
      if(isIgnoringZeroSized())
      {
        if(fileSource.isFile() ? fileSource.length() == 0L : (fileSource.list() == null || fileSource.list().length == 0))
        {
          log(Level.FINE, createLogDiv(null, fileSource, AWorkflowSourceModel.LogType.IGNORED, "File is zero sized!"));
          return;
        }
      }
      
      SourceDetectedItem item = registerFile(fileSource, true);
      
      if(item != null)
      {
        // The safety interval is set to 0 before handling starts.
        item.setSafetyInterval(0L);
        log(Level.INFO, createLogDiv(item, item.getObject(), AWorkflowSourceModel.LogType.POLLED, "Detected items: #"+detectedItems().size()));
        startHandle(item);
      }
    }
  }


  /**
   * Renders macros in the configured path on every call and returns null if the macro string
   * cannot be parsed. registerFile calls this once per registered file.
   */
  public File getCurrentHotFolder()
  {
    File    fileHot = null;
    String  strFolderRaw = null;
    String  strFolder = null;
    
    try
    {
      strFolderRaw = getHotfolder();
      strFolder = CorbitMacroUtil.renderMacroString(strFolderRaw, null, null);
      fileHot = new File(strFolder);
    }
    catch(ParseException e)
    {
      log(Level.SEVERE, "Hotfolder could not be calculated from <b>"+strFolderRaw+"</b>", e);
    }
    
    strFolderRaw = null;
    strFolder = null;
    
    return fileHot;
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
  

  /**
   * A null or nonexistent folder raises SOURCE_NOT_FOUND. An unreadable folder raises
   * SOURCE_NOT_ACCESSIBLE with a permission mask; for example, a folder that is only writable
   * gives "path [-W-]".
   */
  @Override
  public boolean prepareSourceBeforeScan()
  {
    File fileHot = getCurrentHotFolder();
    
    if(fileHot == null || !fileHot.exists())
    {
      log(Level.SEVERE, "No hot folder found: ", fileHot == null ? "-" : fileHot.getPath());
      fireRuntimeError(WorkflowRuntimeError.SOURCE_NOT_FOUND, fileHot == null ? "-" : fileHot.getPath());
      return false;
    }

    if(!fileHot.canRead())
    {
      log(Level.SEVERE, "The hot folder can not be read: ", fileHot == null ? "-" : fileHot.getPath());
      fireRuntimeError(WorkflowRuntimeError.SOURCE_NOT_ACCESSIBLE, fileHot.getPath()+" [" +
                                          (fileHot.canRead() ? "R" : "-") +
                                          (fileHot.canWrite() ? "W" : "-") +
                                          (fileHot.canExecute() ? "X" : "-")+"]");
      return false;

    }
    
    return true;
  }
  
  
  /**
   * Duplicate detection is a linear comparison of paths against the UIDs. The current hot folder
   * path is stored as the item's root folder, and startHandle later strips that root from the
   * path.
   */
  private SourceDetectedItem registerFile(File file, boolean fHandleDirectly)
  {
    synchronized(detectedItems())
    {
      for(SourceDetectedItem item : detectedItems())
      {
        if(file.getPath().equals(item.getUID()))
          return null;
      }
      
      File fileRoot = getCurrentHotFolder();
      if(fileRoot == null)
        return null;
      
      SourceDetectedItem newItem = new SourceDetectedItem(file.getPath(), file, file.getName(), fileRoot.getPath(), createChecksum(file, true), file.lastModified(), getSchedule().getSafetyMargin());
      
      if(fHandleDirectly)
        newItem.setReported(true);
      
      // The item is added while the lock is held, so it is among the detected items when this
      // method returns.
      CorbitServer.getSourceUtil().addSourceDetectedItem(getVIID(), newItem);
      
      return newItem;
    }
  }
  
  @Override
  public void setActive(boolean fActive)
  {
    // Only here for the sake of completion
  }

  @Override
  public void startHandle(SourceDetectedItem item)
  {
    try
    {
      FTFile fileHandle = new FTFile(((File)item.getObject()).getPath());
      // The path from the root is the parent path with the root's length cut off. For example,
      // with root "/hot" and file "/hot/a/b.pdf", the parent "/hot/a" becomes "/a"; a file
      // directly in the root gives "".
      fileHandle.setPathFromRoot(((File)item.getObject()).getParent().substring(item.getRootFolder().length()));
      fireHandleFile(fileHandle, item);
      fileHandle = null;
    }
    catch(Exception e)
    {
      log(Level.SEVERE, "Could not fire handling request", e);
    }
  }
  
  @Override
  public IItemWrapper updateItemForHandling(String strDetectedUID, IItemWrapper item)
  {
    return item;
  }
}

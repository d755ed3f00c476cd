package se.obmevo.corbit.server.wc.source;

import com.jscape.inet.ftp.FtpDownloadEvent;
import com.jscape.inet.ftp.FtpProgressEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import se.obmevo.IItemWrapper;
import se.obmevo.LThread;
import se.obmevo.ThreadIDHolder;
import se.obmevo.corbit.common.CorbitConstants;
import se.obmevo.corbit.common.HandlingEvent;
import se.obmevo.corbit.common.HandlingEventType;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.SourceDetectedItem;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.wcomponent.source.SourceFTPModel;
import se.obmevo.corbit.migrate.MigrationV6Util;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerHandlingModel;
import se.obmevo.corbit.server.ServerLiveWorkflowModel;
import se.obmevo.corbit.server.ServerSource;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;
import se.obmevo.core.LUtil;
import se.obmevo.core.ftp.AFTPConnection;
import se.obmevo.core.ftp.DownloadListener;
import se.obmevo.core.ftp.FTPConnectionListener;
import se.obmevo.core.ftp.FTPConnectionType;
import se.obmevo.core.ftp.LFtpFile;
import se.obmevo.core.ftp.jscape.FTPConnection;
import se.obmevo.core.ftp.jscape.FTPSConnection;
import se.obmevo.core.ftp.jsch.SFTPConnection;
import se.obmevo.util.FileUtil;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

/**
 * Watches a folder for files or folders via FTP.
 */
public class ServerSourceFTP
        extends SourceFTPModel
        implements ServerSource, ThreadIDHolder
{
    private String mstrUID;
    
    private final static long serialVersionUID = 1L;
    
    private transient volatile int SCAN_THREAD_ID = 0;
    private final transient String SCAN_THREAD_KEY = "scanner";
    private transient ScanThread mthrScan;
    
    private final transient String NO_CHECKSUM = "---";
    private transient long mlLastProgressLog;
    
    
    /**
     * Creates the file source.
     */
    public ServerSourceFTP()
    {
        super();
        
        // One thread group is shared by all FTP sources under the key "FTPSourceThread".
        // ScanThread looks it up by the same key.
        if(LUtil.get("FTPSourceThread") == null)
            LUtil.put(
                    "FTPSourceThread", 
                    new ScanTGroup(CorbitServerUtil.getServer().getSourceThreadGroup()));
    }
    
    @Override
    protected void checkModelPropertiesImpl()
    {
        super.checkModelPropertiesImpl();
        
        String strOld = null;
        
        // This converts a legacy "scanSchedule" property into the current schedule format. The
        // safety margin defaults to 10 and must parse as an integer. Removing the old keys
        // afterwards makes the conversion run only once.
        strOld = getModelProperty("scanSchedule", "");
        if(strOld.length() > 0)
        {
            setSchedule(
                MigrationV6Util.formatV6Schedule(
                    strOld, 
                    "true".equals(getModelProperty(".scanAtActivation", "")), 
                    Integer.parseInt(getModelProperty(".safetyMargin", "10"))));
            
            removeModelProperty("scanSchedule");
            removeModelProperty(".scanAtActivation");
            removeModelProperty(".safetyMargin");
        }
    }
    
    /**
     * Creates an FTP connection using the specified FTP source parameters.
     * 
     * @param streamDebug A stream receiving a debug log from the connection
     * @return A created connection; <B>ALWAYS</B> make sure to disconnect it!
     */
    @SuppressWarnings("resource")
    private AFTPConnection createConnection(OutputStream streamDebug)
    {
        AFTPConnection conn = null;
        
        // The connection type must be FTP, SFTP or FTPS. Any other value leaves conn null for the
        // setters below.
        switch(getFTPConnectionType())
        {
            case FTP:
                conn = new FTPConnection(null, streamDebug == null ? null : new PrintStream(streamDebug));
                ((FTPConnection)conn).setPassive(isFTPPassive());
                break;
            case SFTP:
                conn = new SFTPConnection(null, streamDebug == null ? null : new PrintStream(streamDebug));
                // A private key path is applied only when it is non-null and non-empty.
                if(getSFTPAuthPublicKeyPrivateKeyPath() != null && !getSFTPAuthPublicKeyPrivateKeyPath().isEmpty())
                {
                    ((SFTPConnection)conn).setPrivateKeyPath(getSFTPAuthPublicKeyPrivateKeyPath());
                }
                break;
            case FTPS:
                conn = new FTPSConnection(null, streamDebug == null ? null : new PrintStream(streamDebug));
                ((FTPSConnection)conn).setPassive(isFTPPassive());
                ((FTPSConnection)conn).setConnectionStrategy(getFTPSConnectionStrategy());
                break;
        }
        
        conn.setTransferType(getFTPTransferType());
        conn.setHost(getFTPServerAddress());
        conn.setUser(getFTPUser());
        conn.setPassword(getFTPPassword());
        conn.setPort(getFTPServerPort());
        conn.setEncoding(getFTPEncoding());
        
        return conn;
    }
    
    /**
     * Creates a checksum for the specified item.
     * 
     * @param oDetectedItem The item to create the checksum for
     * @param fInitial If <CODE>true</CODE>, the checksum is made at
     * creation of the item, and not during the wait phase; if not checksumming
     * during wait phase, this may be ignored.
     * @return The file path and size of the item
     */
    public String createChecksum(Object oDetectedItem, boolean fInitial)
    {
        // The checksum is path plus size, for example "/in/a.txt-2048". It changes only when the
        // size changes, and fInitial has no effect on it.
        return ((LFtpFile) oDetectedItem).getFilePath() + "-" + ((LFtpFile) oDetectedItem).getLength();
    }
    
    /**
     * Creates a checksum for the specified item.
     * 
     * @param oDetectedItem The item to create the checksum for
     * @param fInitial If <CODE>true</CODE>, the checksum is made at
     * creation of the item, and not during the wait phase; if not checksumming
     * during wait phase, this may be ignored.
     * @return The file path and size of the item
     */
    private String createChecksum(AFTPConnection conn, Object oDetectedItem, boolean fInitial)
    {
        // This gives the same result as the public variant; the connection is not used.
        return ((LFtpFile) oDetectedItem).getFilePath() + "-" + ((LFtpFile) oDetectedItem).getLength();
    }
    
    /**
     * Deletes the specified remote FTP file on the server.
     * 
     * @param fileFTP The file to delete
     * @throws IOException If the server connection or deletion fails
     */
    public void deleteFtpFile(LFtpFile fileFTP)
            throws IOException
    {
        log(Level.FINE, "Deleting FTP file: " + fileFTP.getFileName());
        // The file is deleted first. A failure to close afterwards is printed and swallowed, so
        // only a deletion failure reaches the caller.
        fileFTP.deleteFile();
        try
        {
            fileFTP.close();
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }
    }
    
    /**
     * Starts a scan in a separate thread, unless a previous scan is still running.
     * 
     * @param workflow The workflow for which to execute the scan
     */
    public void doScan(ServerLiveWorkflowModel workflow)
    {
        // Only one scan runs per source at a time. A scan requested while one is still alive is
        // dropped, not queued.
        if(mthrScan != null && mthrScan.isAlive())
        {
            log(Level.WARNING, "Old scan is still running... new scan will not start");
            return;
        }
        // Each started scan gets the next ID, which getCurrentThreadID reports.
        mthrScan = new ScanThread(++SCAN_THREAD_ID, this, SCAN_THREAD_KEY, workflow, this);
        mthrScan.start();
    }
    
    /**
     * Executes the actual FTP scan.
     * 
     * @param workflow The workflow for which to execute the scan
     * @param conn The connection to use
     * @param strFolderPath The FTP path to scan for items
     * @param strRootFolder The root folder path that will be substracted from 
     * the items' paths to build the pathFromRoot property value
     * @throws IOException If the scan operation fails
     * @throws ParseException If the FTP listing cannot be parsed
     */
    protected void doScan(ServerLiveWorkflowModel workflow, AFTPConnection conn, String strFolderPath, String strRootFolder)
            throws IOException, ParseException
    {
        List<SourceDetectedItem> lstPresent;
        List<SourceDetectedItem> lstRemove;
        
        lstPresent = new ArrayList<>();
        lstRemove = new ArrayList<>();
        // The source is marked initialized before scanning, even if the scan later fails.
        CorbitServer.getSourceUtil().setSourceInitialized(getVIID(), true);
        doScanImpl(workflow, conn, strFolderPath, strRootFolder, lstPresent);
        
        // Remove detected items that are not present any longer
        synchronized(detectedItems())
        {
            // contains relies on SourceDetectedItem equality to match items from this scan against
            // those already known. The list stays locked while stale ones are collected and
            // removed.
            for(SourceDetectedItem current : detectedItems())
                if(!lstPresent.contains(current))
                {
                    log(Level.FINER, "Item " + current.getName() + " is not present, removes from detected items");
                    lstRemove.add(current);
                }
            
            if(!lstRemove.isEmpty())
                CorbitServer.getSourceUtil().removeSourceDetectedItems(getVIID(), lstRemove);
        }
    }
    
    /**
     * Executes the actual FTP scan.
     * 
     * @param workflow The workflow for which to execute the scan
     * @param conn The connection to use
     * @param strFolderPath The FTP path to scan for items
     * @param strRootFolder The root folder path that will be substracted from 
     * the items' paths to build the pathFromRoot property value
     * @param lstPresent A list to which all currently detected items are added
     * @throws IOException If the scan operation fails
     * @throws ParseException If the FTP listing cannot be parsed
     */
    protected void doScanImpl(ServerLiveWorkflowModel workflow, AFTPConnection conn, String strFolderPath, String strRootFolder, List<SourceDetectedItem> lstPresent)
            throws IOException, ParseException
    {
        List<LFtpFile> lstFile;
        LFtpFile fileTmp;
        
        lstFile = null;
        fileTmp = null;
        
        log(Level.FINE, "Scans " + strFolderPath);
        // This runs for every folder visited, including each recursive subfolder.
        CorbitServer.getSourceUtil().cleanupSourceDetectedItems(getVIID(), workflow);
        
        // .. get all FTP files
        try{Thread.sleep(5);}catch(Exception e){}
        try
        {
            lstFile = listFiles(conn, strFolderPath, isFTPIgnoringInvisible(), isIgnoringZeroSized());
        }
        catch(IOException | ParseException e)
        {
            log(Level.SEVERE, "Could not scan folder", e);
            throw e;
        }
        log(
            Level.FINE, 
            "Scan of folder <i>", strFolderPath, 
            "</i> result: " + (lstFile == null ? "no objects" : lstFile.size() + " possible items"));
        
        // .. register them as detected items
        int iM = lstFile == null ? 0 : lstFile.size();
        // The loop stops as soon as the source is no longer active. An interrupt during the 1 ms
        // pause returns at once. In both cases lstPresent holds only the items reached so far, and
        // doScan then treats every other detected item as no longer present.
        for(int i = 0; i < iM && CorbitServer.getSourceUtil().isActive(this); i ++)
        {
            try
            {
                Thread.sleep(1);
            }
            catch(InterruptedException e)
            {
                return;
            }
            
            fileTmp = lstFile.get(i);
            
            // pathFromRoot is the parent path with the root prefix cut off by length, so the
            // parent path must start with strRootFolder. For example, root "/in" and parent
            // "/in/a/b" give "/a/b", and a file directly in the root gets "".
            fileTmp.setPathFromRoot(
                    fileTmp.getParentFilePath().substring(strRootFolder.length()));
            
            log(
                    Level.FINE, 
                    "Registers FTP file <i>" + fileTmp.getName() +
                    "</i> with path <i>" + fileTmp.getPathFromRoot() +
                    "</i>, directory? " + fileTmp.isDirectory() +
                    ", is scanning sub folders? " + isScanSubfolders());

            final SourceDetectedItem item =
                new SourceDetectedItem(
                    fileTmp.getFilePath(), 
                    fileTmp, 
                    fileTmp.getFileName(), 
                    strRootFolder, 
                    createChecksum(conn, fileTmp, true), 
                    fileTmp.lastModified(),
                    getSchedule().getSafetyMargin());
            
            /**
             * Adds in a separate thread
             */
            new Thread(
                    () -> {CorbitServer.getSourceUtil().addSourceDetectedItem(getVIID(), item);},
                    "Adds detected item " + item.getName()).start();
            
            lstPresent.add(item);
            
            // Recursion passes the same lstPresent and the same root folder, so pathFromRoot stays
            // relative to the top-level scan folder. Directories are registered as items
            // themselves before their contents.
            if(fileTmp.isDirectory() && isScanSubfolders())
                doScanImpl(workflow, conn, fileTmp.getFilePath(), strRootFolder, lstPresent);
        }
    }
    
    
    /**
     * Downloads the specified FTP item as a file locally, and provides
     * progress information to the handler.
     * 
     * @param fileFTP The item to download
     * @param handlerS The current handler processing this item
     * @param listenerDownloadExtra An additional download listener to set, or <CODE>null</CODE> to not add a listener
     * 
     * @return The local downloaded file
     * 
     * @throws IOException If the corresponding download operation fails
     */
    public File downloadFTPFileLocally(LFtpFile fileFTP, HandlingModel handlerS, DownloadListener listenerDownloadExtra)
            throws IOException
    {
        ByteArrayOutputStream streamDebug;
        String strLocalTempPath;
        File fileDownloadFolder, fileDownload;
        AFTPConnection conn;
        final DownloadListener listenerDownload;
        
        streamDebug = new ByteArrayOutputStream();
        
        strLocalTempPath = null;
        fileDownloadFolder = null;
        // Download
        fileDownload = null;
        conn = null;
        // This is shared instance state, so concurrent downloads through this source share one
        // throttle.
        mlLastProgressLog = System.currentTimeMillis();
        listenerDownload = new DownloadListener(){
            @Override
            public void downloadStarted(AFTPConnection conn, String strAbsolutePathOnServer) {}
            
            @Override
            public void downloadProgress(AFTPConnection conn, FtpProgressEvent evt)
            {
                String[] rgstr;
                ServerHandlingModel handler;

                // Progress is turned into a handling event at most once per 200 ms. The timestamp
                // is reset when the download starts, so the first event comes only after 200 ms.
                // For example, 512 of 2048 bytes is reported as "25%".
                if(mlLastProgressLog < System.currentTimeMillis() - 200)
                {
                    mlLastProgressLog = System.currentTimeMillis();
                    
                    rgstr = LUtil.convertFileSize(new long[] {evt.getTotalBytes()});
                    handler = CorbitServer.getHandlerManager().getItemFromCache((ServerHandlingModel) handlerS);
                    handler.addHandlingEvent(
                        new HandlingEvent(
                            System.currentTimeMillis(), 
                            handler.getSourceObject(),
                            HandlingEventType.DOWNLOAD_PROGRESS, 
                            getVCID(), 
                            String.valueOf(CorbitConstants.DOWNLOAD_CHAR) + (int) (evt.getBytes() * 100. / evt.getTotalBytes()) +
                            "% (" + rgstr[0] + " " + rgstr[1] + ")", 
                            (int) (evt.getBytes() * 100. / evt.getTotalBytes()) + "%"));
                }
            }
            @Override
            public void downloadFinished(AFTPConnection conn, FtpDownloadEvent evt)
            {}};
        
        if(strLocalTempPath == null || strLocalTempPath.length() < 1)
        {
            fileDownloadFolder = LUtil.createTempFile("L-FTP", "");
            if(fileDownloadFolder.isFile())
                fileDownloadFolder.delete();
        }
        // createTempFile makes a file, which is deleted and recreated as a directory. The download
        // goes into this fresh folder, and it is queued for deletion when handling ends.
        fileDownloadFolder.mkdirs();
        handlerS.addFileToDeleteAfterHandling(fileDownloadFolder);
        fileDownload = fileDownloadFolder;
        
        try
        {
            conn = createConnection(streamDebug);
            conn.addDownloadListener(listenerDownload);
            if(listenerDownloadExtra != null)
                conn.addDownloadListener(listenerDownloadExtra);
            
            if(handlerS != null)
                handlerS.log(Level.FINER, "Tries to download FTP file " + fileFTP.getFilePath() + " &rarr; " + fileDownload);
            // downloadFile is given the folder and returns the actual local file, which replaces
            // the folder as the return value.
            fileDownload = conn.downloadFile(fileFTP.getFilePath(), fileDownload);
        }
        catch(Exception e)
        {
            log(Level.SEVERE, "Could not download FTP file " + fileFTP, e);
            if(handlerS != null)
                handlerS.log(Level.SEVERE, "Could not download FTP file " + fileFTP, e);
            // On failure the whole temp folder is removed. Only the message of the original
            // exception is kept in the rethrown IOException.
            FileUtil.delete(fileDownloadFolder);
            throw new IOException("Error downloading: " + e.getMessage());
        }
        finally
        {
            // The listener is detached and the connection closed on every path. The debug
            // transcript is logged whether the download succeeded or failed.
            if(conn != null)
                conn.removeDownloadListener(listenerDownload);
            
            try
            {
                if(conn != null)
                    conn.disconnect();
            }
            catch (Exception e2)
            {}
            
            if(streamDebug != null)
            {
                try
                {
                    log(
                        Level.FINER, 
                            LogUtil.wrapCollapsible(
                                "FTP transaction log for download " + fileFTP.getName(), 
                                StringUtil.htmlEscape(streamDebug.toString("UTF-8"))));
                }
                catch(UnsupportedEncodingException e){}
                
                try
                {
                    streamDebug.close();
                }
                catch (Exception e2)
                {}
            }
        }

        fileDownloadFolder = null;
        strLocalTempPath = null;
        conn = null;
        
        return fileDownload;
    }
    
    /**
     * Returns the ID of the current thread to be used.
     * 
     * @param strThreadClass The type of thread to create an ID for
     * @return The ID to use, and increment for the current thread.
     */
    public int getCurrentThreadID(String strThreadClass)
    {
    	// This is the ID of the most recently started scan. Any other thread class gets 0.
    	if(SCAN_THREAD_KEY.equals(strThreadClass))
    		return SCAN_THREAD_ID;
    	
        return 0;
    }
    
    /**
     * Gets the file count of a folder path on an FTP server.
     * 
     * @param strPath The path of the folder to get file count for
     * @return The file count
     */
    public int getFolderFileCount(String strPath)
    {
        AFTPConnection conn = null;
        ByteArrayOutputStream streamDebug = new ByteArrayOutputStream();
        List<LFtpFile> lstFile = null;
        int iCount;
        
        iCount = 0;
        
        try
        {
            conn = createConnection(streamDebug);
            conn.connect();
            
            lstFile = listFiles(conn, strPath, true, false);
            
            // Only non-directories are counted. Hidden entries are excluded and zero-sized files
            // are included. On any failure the error is logged and the count reached so far is
            // returned, usually 0.
            for(int i = 0, iM = lstFile.size(); i < iM; i ++)
                if(!lstFile.get(i).isDirectory())
                    iCount ++;
        }
        catch (Exception e)
        {
            log(Level.SEVERE, "Could not check folder file count for path ", strPath, e);
        }
        finally
        {
            try
            {
                if(conn != null)
                    conn.disconnect();
            }
            catch (Exception e2)
            {}
            
            if(streamDebug != null)
            {
                try
                {
                    log(Level.FINER, LogUtil.wrapCollapsible("FTP transaction log", StringUtil.htmlEscape(streamDebug.toString("UTF-8"))));
                }
                catch(UnsupportedEncodingException e){}
                
                try
                {
                    streamDebug.close();
                }
                catch (Exception e3)
                {}
            }
        }
        
        conn = null;
        streamDebug = null;
        lstFile = null;
        
        return iCount;
    }
    

	/**
	 * Gets this source's unique identifier, made random on first call, but non persistent.
	 * 
	 * @return The UID
	 */
	public String getUID()
	{
	    if(mstrUID == null)
	        mstrUID = UUID.randomUUID().toString();

	    return mstrUID;
	}

	/**
	 * Checks if the source contains the specified item.
	 * 
	 * @param item The item to check
	 * 
	 * @return <CODE>true</CODE> if the item exists
	 */
	public boolean hasItem(IItemWrapper item)
	{
		// Items that are not LFtpFile are always reported as absent. Each check opens its own
		// connection.
		if(item instanceof LFtpFile &&
	        hasFile(((LFtpFile)item).getFilePath()))
	        return true;
            
        return false;
	}
	
	/**
	 * Checks if the specified file exists.
	 * 
	 * @param strPath The path to check
	 * 
	 * @return <CODE>true</CODE> if the file exists
	 */
	public boolean hasFile(String strPath)
	{
	    AFTPConnection conn = null;
	    ByteArrayOutputStream streamDebug = new ByteArrayOutputStream();
	    boolean fHasFile = false;
	    
	    try
        {
            conn = createConnection(streamDebug);
            conn.connect();
            // A connection or lookup failure leaves this false, so the caller cannot tell an error
            // from a missing file.
            fHasFile = conn.hasFile(strPath);
        }
        catch (Exception e)
        {
            log(Level.SEVERE, "Could not check if file exists: ", strPath, e);
        }
	    finally
        {
            try
            {
                if(conn != null)
                    conn.disconnect();
            }
            catch (Exception e2)
            {}
            
            if(streamDebug != null)
            {
                try
                {
                    log(Level.FINER, LogUtil.wrapCollapsible("FTP transaction log", StringUtil.htmlEscape(streamDebug.toString("UTF-8"))));
                }
                catch(UnsupportedEncodingException e){}
                
                try
                {
                    streamDebug.close();
                }
                catch (Exception e3)
                {}
            }
        }
        
	    conn = null;
	    streamDebug = null;
	    
	    return fHasFile;
	}
	
	
	/**
	 * Lists the files in a remote FTP folder.
	 * 
	 * @param conn An existing connection; the connection should be completely empty, setup, and 
	 * connected, but nothing else and not in use
	 * @param strServerPath The absolute path on the server
	 * @param fIgnoreInvisible <CODE>true</CODE> if invisible files (e.g. beginning with a period)
	 * should be excluded from the result
	 * @param fIgnoreZeroSized <CODE>true</CODE> if files with zero size should be
	 * excluded
	 * 
	 * @return The files; empty if none are available
	 * 
	 * @throws IOException If communication with the client fails
	 * @throws ParseException If the FTP listing cannot be parsed
	 */
	private List<LFtpFile> listFiles(AFTPConnection conn, String strServerPath, boolean fIgnoreInvisible, boolean fIgnoreZeroSized)
	        throws IOException, ParseException
    {
        List<LFtpFile> vfileTmp;
        List<LFtpFile> lstResult;
        LFtpFile fileTmp;
        String strFileName;
        boolean fFile;
        
        vfileTmp = null;
        lstResult = new ArrayList<>();
        fileTmp = null;
        strFileName = null;
        fFile = false;
        
        // A null listing is treated as empty.
        vfileTmp = conn.list(strServerPath);
        
        // .. ,remove excluded ones
        int iM = vfileTmp == null ? 0 : vfileTmp.size();
        for(int i = 0; i < iM; i ++)
        {
            fileTmp = vfileTmp.get(i);
            
            strFileName = fileTmp.getFileName();
            fFile = !fileTmp.isDirectory();
            
            // The self and parent entries some servers list are always skipped.
            if(".".equals(strFileName))
                // .. . for: ./ , same folder
                continue;
            else if("..".equals(strFileName))
                // .. .. for: ../ , folder up
                continue;
            
            if(fIgnoreInvisible && LUtil.isHidden(strFileName))
                // .. hidden file
                continue;
            
            // The zero-size filter applies only to files, never to directories.
            if(fIgnoreZeroSized && fFile && fileTmp.getLength() == 0)
                continue;
            
            lstResult.add(fileTmp);
        }
        
        vfileTmp = null;
        fileTmp = null;
        return lstResult;
    }
	   
	@Override
    public boolean prepareSourceBeforeScan()
    {
        return true;
    }

    public void setActive(boolean fActive)
    {
    }

    public boolean sourceItemExists(IItemWrapper sourceItem)
    {
        return hasItem(sourceItem);
    }

    public void startHandle(SourceDetectedItem item)
    {
        LFtpFile file = (LFtpFile) item.getObject();
        // pathFromRoot is recomputed from the stored root folder before handling starts. The
        // parent path must begin with that root.
        file.setPathFromRoot(
                file.getParentFilePath().substring(item.getRootFolder().length()));
        this.fireHandleFTP(file, item);
        file = null;
    }

    public IItemWrapper updateItemForHandling(String strDetectedUID, IItemWrapper item)
    {
        IItemWrapper fileResult = item;
        StringBuffer strLog = new StringBuffer();
        // Iteration runs over a copy, so changes to the detected items during the loop do not
        // affect it.
        List<SourceDetectedItem> lstDetected = new ArrayList<>(detectedItems());
        Iterator<SourceDetectedItem> iti = lstDetected.iterator();
        SourceDetectedItem itemCurrent;
        LFtpFile file;
        
        while(iti.hasNext())
        {
            itemCurrent = iti.next();
            
            // Items are matched by UID. With no match, or a match without a file, the item passed
            // in is returned unchanged.
            if(strDetectedUID != null && strDetectedUID.equals(itemCurrent.getUID()))
            {
                file = (LFtpFile) itemCurrent.getObject();
                
                if(file != null)
                {
                    // pathFromRoot is recomputed only when the parent path is known. It uses the
                    // same prefix rule as the scan.
                    if(file.getParentFilePath() != null)
                        file.setPathFromRoot(
                                file.getParentFilePath().substring(itemCurrent.getRootFolder().length()));
                    
                    fileResult = file;
                }
                break;
            }
            else
                itemCurrent = null;
        }
        
        strLog = null;
        return fileResult;
    }

    public class ScanThread
            	extends LThread
            	implements FTPConnectionListener
    {
        private ServerLiveWorkflowModel mworkflow;
        private ServerSourceFTP msource;
        
        public ScanThread(int iThreadID, ThreadIDHolder manager, String strThreadClass, ServerLiveWorkflowModel workflow, ServerSourceFTP source)
        {
            super(
                    iThreadID, 
                    manager, 
                    strThreadClass, 
                    "FTP [" + ServerSourceFTP.this.getName() + "] scan",
                    (ThreadGroup) LUtil.get("FTPSourceThread"));
            // As a daemon thread, a running scan does not keep the JVM alive.
            setDaemon(true);
            
            mworkflow = workflow;
            msource = source;
        }

        public void ftpConnectionEstablished(AFTPConnection conn)
        {
            log(Level.FINER, "Connection established");
        }
        public void ftpConnectionLost(AFTPConnection conn)
        {
            log(Level.FINER, "Connection lost");
        }

        public ServerSourceFTP getSources()
        {
            return msource;
        }

        public ServerLiveWorkflowModel getWorkflow()
        {
            return mworkflow;
        }

        public void runImpl()
        {
            AFTPConnection conn;
            String strFolder;
            ByteArrayOutputStream streamDebug;
            
            conn = null;
            strFolder = null;
            streamDebug = new ByteArrayOutputStream();
            
            try
            {
                strFolder = getFTPServerPath();
                // If macro rendering fails, strFolder keeps the unrendered configured path and the
                // scan still runs with it.
                strFolder = CorbitMacroUtil.renderMacroString(strFolder, null, null);
            }
            catch (ParseException e1)
            {
                log(Level.SEVERE, "Could not parse FTP source path", e1);
            }
            
            log(Level.FINE, "Scans <b>", strFolder, "</b>");
            log(
                Level.FINER, 
                "Current FTP scans: ", 
                CorbitServerUtil.getThreadGroupInfo((ThreadGroup) LUtil.get("FTPSourceThread")));
            
            try
            {
                conn = createConnection(streamDebug);
                conn.addFTPConnectionListener(this);
                conn.connect();
                // At the top level the scan folder is also the root, so items found there get an
                // empty pathFromRoot.
                doScan(getWorkflow(), conn, strFolder, strFolder);
            }
            catch(Exception e)
            {
                // Every failure, including listing and parse errors, is reported as
                // CONNECTION_FAILED with the server address.
                fireRuntimeError(
                        WorkflowRuntimeError.CONNECTION_FAILED,
                        getFTPServerAddress() + ": " + e.getMessage());                

                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if(conn != null)
                    {
                        // The listener is removed before disconnecting, so the disconnect is not
                        // reported through this thread's handlers.
                        conn.removeFTPConnectionListener(this);
                        conn.disconnect();
                    }
                }
                catch (Exception e1)
                {}
                
                if(streamDebug != null)
                {
                    try
                    {
                        log(
                            Level.FINER, 
                                LogUtil.wrapCollapsible(
                                    "FTP transaction log for scan", 
                                    StringUtil.htmlEscape(streamDebug.toString("UTF-8"))));
                    }
                    catch(UnsupportedEncodingException e){}
                    
                    try
                    {
                        streamDebug.close();
                    }
                    catch (Exception e2)
                    {}
                }
            }
            
            conn = null;
            streamDebug = null;
            strFolder = null;
        }
    }
    
    public class ScanTGroup extends ThreadGroup
    {

        public ScanTGroup(ThreadGroup tgrp)
        {
            super(tgrp, "FTP scanner group");
        }

        @Override
        public void uncaughtException(Thread t, Throwable e)
        {
            // Uncaught errors in scan threads go to this source's log rather than the default
            // handler.
            log(
                Level.SEVERE, 
                "Uncaught error (" + e.getClass() + ") in FTP source thread: " + t, 
                e);
        }
    }
}

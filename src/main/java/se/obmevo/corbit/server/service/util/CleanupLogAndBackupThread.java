/*
 * A background thread that repeatedly deletes entries older than a configured number of days from
 * the system backup folder and the log folder. runImpl runs cleanupLog and then cleanupBackups,
 * and after that waits up to five minutes in one-second steps. reset cuts that wait short by
 * setting the volatile mfReset flag. Each cleanup sets a cutoff instant of now minus the
 * configured days and skips any entry whose check or delete throws. It logs a count at INFO only
 * when something was removed. Log subfolders are aged by their yyyy-MM-dd names, parsed with one
 * shared static formatter, and all other entries by their last-modified time.
 */
package se.obmevo.corbit.server.service.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.obmevo.LThread;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.core.LUtil;

//---------------------------------------------------------------------------------------
/**
 *
 * This thread runs to automatically remove all log and backup files that are
 * older than preferences defined values.
 *
 *
 */
//---------------------------------------------------------------------------------------
public class CleanupLogAndBackupThread extends LThread
{
    
    //-----------------------------------------------------------------------------------
    // Constructor
    //-----------------------------------------------------------------------------------
    
    //-----------------------------------------------------------------------------------
    /**
     *
     * Constructor
     *
     * @param iThreadID
     * @param server
     * @param strThreadClass
     */
    //-----------------------------------------------------------------------------------
    public CleanupLogAndBackupThread(int iThreadID, CorbitServer server, String strThreadClass)
    {
        // The server is passed to LThread as the thread ID holder, and getServer casts it back
        // from there.
        super(iThreadID, server, strThreadClass, "Cleanup logs and backups");
    }
    
    
    //-----------------------------------------------------------------------------------
    /**
     * Cleanup the backup folder based on settings.
     * 
     */
    //-----------------------------------------------------------------------------------
    private static void cleanupBackups()
    {
        String     astrFiles[]           = null;
        Date       dateCmp               = null;
        File       fileSystemBackupFolder = null;
        File       fileTmp               = null;
        // Converts days to milliseconds; for example, 30 days gives 30 * 24 * 60 * 60 * 1000 =
        // 2,592,000,000 ms. The trailing 1000L makes the last multiplication long.
        long       lTimelap              = CorbitServer.getPrefManager().getSystemBackupFolderCleanupDays() * 24 * 60 * 60 * 1000L;
        int        iDeleted              = 0;
        
        fileSystemBackupFolder = CorbitServer.getPrefManager().getSystemBackupFolder();        
        if (fileSystemBackupFolder != null)
        {
            // File.list returns null when the path is not a readable directory, so the loop bound
            // treats null as zero entries.
            astrFiles = fileSystemBackupFolder.list();
            // Moves the current time back by lTimelap to get the cutoff; dateCmp is kept because
            // the INFO message prints it.
            dateCmp   = Calendar.getInstance().getTime();
            dateCmp.setTime(dateCmp.getTime() - lTimelap);
            long lModLimit = dateCmp.getTime();
            
            for (int i = 0; i < (astrFiles == null ? 0 : astrFiles.length); i++)
            {
                fileTmp = new File(fileSystemBackupFolder, astrFiles[i]);
                try
                {
                    // Files and subfolders alike are judged only by their filesystem timestamp
                    // here.
                    if (fileTmp.lastModified() < lModLimit)
                    {
                        // If delete throws, the empty catch skips the entry and iDeleted is not
                        // incremented, because the increment comes after the delete.
                        LUtil.delete(fileTmp, (Logger) null);
                        iDeleted++;
                    }
                }
                catch (Exception ex)
                { }
            }
        }
        
        // dateCmp is always set here when iDeleted is positive, since deletions happen only inside
        // the non-null folder branch.
        if (iDeleted > 0 && LUtil.isLogging(Level.INFO))
        {
            LUtil.log(Level.INFO, "Auto backup folder is being cleaned (removing older than " + LUtil.getTime(dateCmp, "yyyy-MM-dd HH.mm.ss") + "): items removed: " + iDeleted);
        }
        
        astrFiles = null;
        dateCmp   = null;
        fileSystemBackupFolder = null;
        fileTmp   = null;
    }
    
    
    //-----------------------------------------------------------------------------------
    /**
     * Remove old files/folders in the log folder
     *
     *
     */
    //-----------------------------------------------------------------------------------
    private static void cleanupLog()
    {
        String     astrFiles[]           = null;
        Date       dateCmp               = null;
        Date       date                  = null;
        File       fileLogFolder         = null;
        File       fileTmp               = null;
        // Uses the same day-to-millisecond conversion as cleanupBackups, but with the log folder's
        // own setting.
        long       lTimelap              = CorbitServer.getPrefManager().getLogFolderCleanupDays() * 24 * 60 * 60 * 1000L;
        int        iDeletedFile          = 0;
        int        iDeletedFolder        = 0;
        
        fileLogFolder = LUtil.getLogFolder() == null?null:LUtil.getLogFolder();
        if (fileLogFolder != null)
        {
            astrFiles = fileLogFolder.list();
            dateCmp   = Calendar.getInstance().getTime();
            dateCmp.setTime(dateCmp.getTime() - lTimelap);
            long lModLimit = dateCmp.getTime();
            
            for (int i = 0; i < (astrFiles == null ? 0 : astrFiles.length); i++)
            {
                fileTmp = new File(fileLogFolder, astrFiles[i]);
                try
                {
                    // Remove too old single files directly in the log folder
                    if (fileTmp.isFile() && fileTmp.lastModified() < lModLimit)
                    {
                        LUtil.delete(fileTmp, (Logger) null);
                        iDeletedFile++;
                    }
                    // Remove too old folder
                    else if (fileTmp.isDirectory())
                    {
                        // Folder names represent dates, so the age is taken from the name
                        // rather than from the filesystem timestamp.
                        date = msdfLogFolder.parse(astrFiles[i]);
                        // A name that does not parse throws, and the catch below skips it, so such
                        // folders are kept. With a 30-day setting, a folder named for a day more
                        // than 30 days back parses to midnight of that day, is before the cutoff
                        // and gets deleted.
                        if (date.before(dateCmp))
                        {
                            LUtil.delete(fileTmp, (Logger) null);
                            iDeletedFolder++;
                        }
                    }
                }
                catch (Exception ex)
                { }
            }
        }
        
        // Logs only when at least one file or folder went, so empty passes every five minutes stay
        // silent.
        if ((iDeletedFile > 0  || iDeletedFolder > 0) && LUtil.isLogging(Level.INFO))
        {
            LUtil.log(Level.INFO, "Log folder is being cleaned (removing older than " + LUtil.getTime(dateCmp, "yyyy-MM-dd HH.mm.ss") + "): files removed: " + iDeletedFile + ", folders removed: " + iDeletedFolder);
        }
        
        astrFiles     = null;
        dateCmp       = null;
        date          = null;
        fileLogFolder = null;
        fileTmp       = null;
    }
    
    
    //-----------------------------------------------------------------------------------
    // Public
    //-----------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------
    /**
     * Get the associated server
     * 
     * @return The server
     */
    //-----------------------------------------------------------------------------------
    public CorbitServer getServer()
    {
        // Valid because the constructor passed the CorbitServer as the thread ID holder.
        return (CorbitServer) getThreadIDHolder();
    }
    
    
    //-----------------------------------------------------------------------------------
    /**
     * Reset the thread and make it run the cleanup more or less directly.
     */
    //-----------------------------------------------------------------------------------
    public void reset()
    {
        // The wait loop in runImpl polls this flag once a second, so the next cleanup starts
        // within about a second.
        mfReset = true;
    }
    
    
    //-----------------------------------------------------------------------------------
    // Implemented LThread methods
    //-----------------------------------------------------------------------------------
    
    //-----------------------------------------------------------------------------------
    /**
    * Run
    * 
    */
    //-----------------------------------------------------------------------------------
    @Override
    public void runImpl()
    {        
        // Any exception that escapes the loop, including one from sleepAndCheck, ends runImpl
        // without logging.
        try
        {            
            // 300,000 ms, five minutes between cleanup passes.
            long lInterval = 1000 * 60 * 5;
            long lTimeToCheck;
            
            while (true)
            {
                cleanupLog();
                cleanupBackups();
                
                // Check for reset at an interval of 1 second to allow a fast reset
                lTimeToCheck = lInterval;
                // Each sleep takes 1000 from the remaining time, so an undisturbed wait is 300
                // one-second sleeps; a reset ends it at the next check.
                while (lTimeToCheck > 0 && !mfReset)
                {
                    sleepAndCheck(1000);
                    lTimeToCheck = lTimeToCheck - 1000;
                }
                // Cleared after the wait so that one reset causes only one early pass; a reset set
                // during a cleanup pass ends the next wait at its first check.
                mfReset = false;
            }
        }
        catch (Exception ex)
        { }
    }

    
    //-----------------------------------------------------------------------------------
    // Members
    //-----------------------------------------------------------------------------------
    
    private static transient SimpleDateFormat msdfLogFolder = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Volatile because reset writes it from another thread while runImpl reads it in the wait
     * loop.
     */
    private volatile         boolean          mfReset;
    
}

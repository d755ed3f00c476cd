package se.obmevo.corbit.server.service;

import java.io.File;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerLiveWorkflowModel;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;
import se.obmevo.corbit.server.util.ServerPropertiesManager;
import se.obmevo.corbit.server.util.ServerPropertiesManagerListener;
import se.obmevo.core.LUtil;
import se.obmevo.util.CommonUtil;
import se.obmevo.util.LogUtil;

/**
 * Service thread that runs structural system backups on a one-shot Timer. It reschedules after
 * each timed save and whenever the backup time or interval preference is set.
 */
public class CorbitSystemBackupServerThread extends ACorbitServiceThread {
    private ServerPropertiesManagerListener mlistenerServerProperties;
    /** Used for system backup time */
    private Timer mtimer;
    /** Time of the next system backup save */
    private Long mlNextSave;
    
    /**
     * Constructor
     * 
     * @param   service
     */
    public CorbitSystemBackupServerThread(CorbitSystemBackupServer service) {
        super(service);
    }

    /**
     * Return the next system backup time according to application preferences.
     * @return Time in milliseconds
     */
    private long calculateNextSystemBackup() {
        // Accepts "HH:mm" or a bare hour. Each part falls back on its own when it fails to parse
        // or is out of range, so "7:75" gives 07:00 and "abc" gives 23:00.
        String strTime = CorbitServer.getPrefManager().getProperty("systemBackupTime", "23:00");
        int iColon = strTime.indexOf(":");
        int iHour = 23;
        int iMinute = 0;
        int iInterval = ServerPropertiesManager.SERVER_CONFIG_SYSTEM_BACKUP_INTERVAL_DEFAULT;
        
        try {
            iHour = iColon == -1 ? Integer.parseInt(strTime) : Integer.parseInt(strTime.substring(0, iColon));
            if (iHour < 0 || iHour > 23)
                iHour = 23;
        } catch (Exception e) {
            iHour = 23;
        }
        try {
            iMinute = iColon == -1 ? 0 : Integer.parseInt(strTime.substring(iColon + 1));
            if (iMinute < 0 || iMinute > 59)
                iMinute = 0;
        } catch (Exception e) {
            iMinute = 0;
        }
        // Only negative or unparsable values fall back to 24 hours; 0 is kept. With 0, the chained
        // time equals the previous save, which is already past, so startNextTimer will not
        // schedule.
        String strInterval = CorbitServer.getPrefManager().getProperty("systemBackupInterval", "24");
        try {
            iInterval = Integer.parseInt(strInterval);
            if (iInterval < 0)
                iInterval = ServerPropertiesManager.SERVER_CONFIG_SYSTEM_BACKUP_INTERVAL_DEFAULT;
        } catch (Exception ex) {
            iInterval = ServerPropertiesManager.SERVER_CONFIG_SYSTEM_BACKUP_INTERVAL_DEFAULT;
        }
        Calendar cal = Calendar.getInstance();
        // With no previous save, the time is anchored to today's clock time. Otherwise it chains
        // from the last scheduled time, not from when the save finished. For example, 23:00 with
        // interval 6 gives 05:00, 11:00, 17:00, 23:00.
        if (mlNextSave == null) {
            cal.set(Calendar.HOUR_OF_DAY, iHour);
            cal.set(Calendar.MINUTE, iMinute);
            cal.set(Calendar.SECOND, 0);
            // Time has already passed today, use the same time tomorrow
            if (cal.getTimeInMillis() < System.currentTimeMillis())
                cal.add(Calendar.DATE, 1);
       } else {
           cal.setTimeInMillis(mlNextSave);
           cal.add(Calendar.HOUR_OF_DAY, iInterval);
       }

        if (isLogging(Level.INFO)) {
            log(Level.INFO, "Calculates system backup time from time <b>" + strTime + "</b> and internval <b>" + strInterval + "</b>, result: <i>" + CommonUtil.getTime(cal.getTimeInMillis(), "yyyy-MM-dd HH:mm") + "</i>");
        }
        // Published on every calculation, including when startNextTimer then rejects the result as
        // lying in the past.
        CorbitServer.getInfoManager().setProperty("info.nextBackup", CommonUtil.getTime(cal.getTime(), "yyyy-MM-dd HH:mm:ss"));
        return cal.getTimeInMillis();
    }
    
    @Override
    protected void doHandle() {
        // Not in use, only internal timers used
    }

    /**
     * Registers the preferences listener, publishes the latest backup
     * and starts the timer for the next system backup.
     */
    @Override
    protected void doStart() throws Exception {
        // The cached listener instance is registered so that doStop can remove the same object.
        CorbitServer.getPrefManager().addServerPropertiesManagerListener(getListenerServerProperties());
        List<BackupItem> lstBackup = getBackups();
        // Publish the name of the newest backup as the latest backup. The names sort by their
        // timestamp. Dots are turned into colons so the folder's HH.mm.ss time reads as HH:mm:ss.
        String strLatest = null;
        for (BackupItem item : lstBackup) {
            if (item != null && (strLatest == null || item.getName().compareTo(strLatest) > 0)) {
                strLatest = item.getName();
            }
        }
        if (strLatest != null) {
            CorbitServer.getInfoManager().setProperty("info.latestBackup", strLatest.replaceAll("\\.", ":"));
        }
        lstBackup = null;
        startNextTimer();
    }

    /**
     * Sets up this thread, method is called once before doStart is called.
     */
    @Override
    protected void doSetup() {
        // Clearing the chain makes the first calculation anchor on the configured clock time
        // rather than on a previous save.
        mlNextSave = null;
    }
    
    @Override
    protected void doStop() {
        CorbitServer.getPrefManager().removeServerPropertiesManagerListener(getListenerServerProperties());
        stopTimer();
    }
    
    /**
     * Lists the system backups found in the system backup folder.
     * 
     * @return  List of backups
     */
    public List<BackupItem> getBackups() {
        // Folder names must follow the pattern written by saveSystemDatabase. The kept name is the
        // text after the first hyphen, which is the timestamp, because the prefix itself has no
        // hyphen.
        File fileRoot = CorbitServer.getPrefManager().getSystemBackupFolder();
        String[] rgstr = fileRoot.list();
        File fileTmp = null;
        String[] rgstrTable = null;
        List<BackupItem> lstBackup = new ArrayList<BackupItem>();
        BackupItem backup = null;
        
        // File.list returns null for a missing or unreadable folder; that case yields an empty
        // list.
        for (int i = 0, iM = rgstr == null ? 0 : rgstr.length; i < iM; i++) {
            fileTmp = new File(fileRoot, rgstr[i]);
            // The "(complete)" prefix also matches this prefix, so complete and structural backups
            // are told apart inside.
            if (fileTmp.isDirectory() && fileTmp.getName().startsWith("Corbit backup")) {
                backup = new BackupItem();
                backup.setName(rgstr[i].substring(rgstr[i].indexOf("-") + 1).trim());
                // Structural backup, collect the table files
                if (!fileTmp.getName().startsWith("Corbit backup (complete)")) {
                    rgstrTable = fileTmp.list();
                    for (int iT = 0, iTM = rgstrTable == null ? 0 : rgstrTable.length; iT < iTM; iT++) {
                        // Table IDs are file names without ".tab"; restoreFromFile appends ".tab"
                        // again to find each file.
                        if (rgstrTable[iT].endsWith(".tab"))
                            backup.addTable(rgstrTable[iT].substring(0, rgstrTable[iT].length() - 4));
                    }
                    // If there are no tables there is no actual backup
                    if (!backup.tables().isEmpty())
                        lstBackup.add(backup);
                } else {
                    // Complete backups are listed without any tables.
                    backup.setComplete(true);
                    lstBackup.add(backup);
                }
            }
        }
        fileRoot = null;
        rgstr = null;
        fileTmp = null;
        rgstrTable = null;
        backup = null;
        return lstBackup;
    }

    private ServerPropertiesManagerListener getListenerServerProperties() {
        if (mlistenerServerProperties == null) {
            mlistenerServerProperties = new ServerPropertiesManagerListener() {
                @Override
                public void serverPropertyRemoved(String strKey, String strOldValue) {
                }

                @Override
                public void serverPropertySet(String strKey, String strOldValue, String strNewValue) {
                    // Only a time change resets the chain. An interval change chains from the
                    // pending save: with a pending 23:00 save and the interval set to 12, the next
                    // save becomes 11:00 the following day.
                    if ("systemBackupTime".equals(strKey)) {
                        mlNextSave = null;
                    }
                    if ("systemBackupTime".equals(strKey) || "systemBackupInterval".equals(strKey)) {
                        startNextTimer();
                    }
                }
            };
        }
        return mlistenerServerProperties;
    }
    
    /**
     * Stops all running workflows and the server, restores the given tables, then starts the
     * server and the workflows that were running again.
     * 
     * @param   fileRoot Root backup folder
     * @param   lstTableID ID of the tables to restore
     * @param   logger
     */
    public void restoreFromFile(File fileRoot, List<String> lstTableID, Logger logger) {
        // The order is fixed: running workflows are stopped, then the server, then a wait, then
        // the tables are overwritten. The logger may be null, but fileRoot and lstTableID must not
        // be.
        List<ServerLiveWorkflowModel> lstWorkflowRunning = new ArrayList<ServerLiveWorkflowModel>();
        File fileTable = null;
        StringBuffer strLog = new StringBuffer();
        
        ServerLiveWorkflowModel modTmp = null;
        int iCount = 0;
        
        // Collect all running workflows
        for (ServerLiveWorkflowModel mod : CorbitServer.getLiveWorkflowManager().getDataModels()) {
            if (mod.isRunning()) {
                lstWorkflowRunning.add(mod);
            }
        }
        if (logger != null && logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Stops all running workflows: #" + lstWorkflowRunning.size());
        }
        strLog.setLength(0);
        
        for (ServerLiveWorkflowModel mod : lstWorkflowRunning) {
            CorbitServer.getLiveWorkflowManager().setWorkflowRunning(mod.getVCID(), false, 0l);
            strLog.append("<br />Stopped workflow <b>").append(mod.getName()).append("</b>");
        }
        if (logger != null && logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogUtil.wrapCollapsible("Stopped " + lstWorkflowRunning.size() + " workflows", strLog.toString()));
        }
        
        if (logger != null && logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Stops Corbit server...");
        }
        // Stop server
        CorbitServerUtil.setServerRun(false, 0);
        // Overwrite tables
        if (logger != null && logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Server stopped, restores " + lstTableID.size() + " tables from system backup <b>" + fileRoot.getPath() + "</b> (delay 2500 ms)");
        }
        // Give the server time to stop fully
        try {
            // Fixed 2500 ms wait. An interruption is only logged, and the restore goes ahead.
            Thread.sleep(2500);
        } catch (InterruptedException e) {
            if (logger != null && logger.isLoggable(Level.WARNING))
                logger.log(Level.WARNING, "Error during delay to restore", e);
        }
        
        for (String strTable : lstTableID) {
            fileTable = new File(fileRoot, strTable + ".tab");
            if (logger != null && logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Restores table <b>" + strTable + "</b>");
            }
            // Tables are restored one by one in list order from <table>.tab in fileRoot. A table
            // that cannot be restored is logged, and the rest are still restored.
            try {
                CorbitServer.getDBServer().restoreTable(strTable, fileTable);
            } catch (SQLException e) {
                if (logger != null && logger.isLoggable(Level.SEVERE))
                    logger.log(Level.SEVERE, "Could not restore table <b>" + strTable + "</b>", e);
            }
        }

        // Start server again and wait until it is up, so the workflows below see the restored data
        if (logger != null && logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Starts Corbit server...");
        }
        CorbitServerUtil.setServerRun(true, 0);
        while (CorbitServerUtil.getServer().isStartingUp()) {
            try { Thread.sleep(200); } catch (InterruptedException e) {}
        }

        // Every workflow is set explicitly, so only those running before the restore run again
        strLog.setLength(0);
        for (ServerLiveWorkflowModel mod : CorbitServer.getLiveWorkflowManager().getDataModels()) {
            boolean fRun = false;
            for (ServerLiveWorkflowModel modRun : lstWorkflowRunning) {
                if (modRun.getVCID().equals(mod.getVCID())) {
                    fRun = true;
                    break;
                }
            }
            modTmp = CorbitServer.getLiveWorkflowManager().setWorkflowRunning(mod.getVCID(), fRun, 0l);
            if (modTmp != null && fRun) {
                strLog.append("<br />Started workflow <b>").append(modTmp.getName()).append("</b>");
                iCount++;
            }
        }
        if (logger != null && logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogUtil.wrapCollapsible("Started " + iCount + " workflows", strLog.toString()));
        }
        CorbitServer.getLogManager().log(Level.INFO, "Restore from file <i>" + fileRoot + "</i> is done, server and workflows are restarted");
    }

    /**
     * Dumps the system database to a new timestamped folder in the system backup folder
     *  
     * @param   fComplete true specifies a complete backup, false only a structural backup
     * @param   fForced  true specifies that the backup was forced by some user, false otherwise
     */
    public void saveSystemDatabase(boolean fComplete, boolean fForced) {
        // The name must stay in step with getBackups: the same prefix, an optional "(complete)"
        // marker, then a hyphen before the timestamp. Dots separate the time parts and are turned
        // back into colons on reading.
        MessageFormat formatFileName = new MessageFormat("Corbit backup " + (fComplete ? "(complete) " : "") + "- {0,date,yyyy-MM-dd HH.mm.ss}");

        File fileBackupFolder = null;
        
        // Use specific user backup folder
        fileBackupFolder = CorbitServer.getPrefManager().getSystemBackupFolder();
        long lTime = System.currentTimeMillis();
        boolean fSaved = false;
        
        fileBackupFolder = new File(fileBackupFolder, formatFileName.format(new Object[] { new Date() }));
        fileBackupFolder.mkdirs();
        try {
            CorbitServer.getDBServer().dumpDatabase(fComplete, fileBackupFolder);
            fSaved = true;
            
            if (isLogging(Level.INFO)) {
                log(Level.INFO, (fForced ? "User forced " : "Saved ") + (fComplete ? "complete " : "structural ") + "system backup in folder <b>" + fileBackupFolder.getPath() + "</b>");
            }
            
        } catch (SQLException e) {
            if (LUtil.isLogging(Level.SEVERE)) {
                LUtil.log(Level.SEVERE, "Could not save system backup in folder <b>" + fileBackupFolder.getPath() + "</b>", e);
            }
            if (isLogging(Level.SEVERE)) {
                log(Level.SEVERE, "Could not save system backup in folder <b>" + fileBackupFolder.getPath() + "</b>", e);
            }
        }
        if (fSaved && fileBackupFolder.exists()) {
            CorbitServer.getInfoManager().setProperty("info.latestBackup", CommonUtil.getTime(lTime, "yyyy-MM-dd HH:mm:ss"));
        }
        // A forced backup leaves the schedule alone. A timed save runs on the timer thread and
        // chains the next one; cancelling a Timer from inside its own task is allowed, and the
        // running task still completes.
        if (!fForced) {
            startNextTimer();
        }

        formatFileName = null;
        fileBackupFolder = null;
    }

    /**
     * Calculates the next backup time and schedules a structural backup.
     */
    private synchronized void startNextTimer() {
        // Any pending timer is cancelled first, so at most one save is ever scheduled.
        stopTimer();
        
        mlNextSave = calculateNextSystemBackup();
        // The calculation of the next save time was erroneous or the timer was set before current timestamp
        if (mlNextSave < System.currentTimeMillis()) {
            log(Level.WARNING, "Next system backup was calculated to " + mlNextSave + ", will not start timer");
            return;
        }
        // A new Timer is needed each time because a cancelled Timer cannot accept new tasks.
        mtimer = new Timer();
        mtimer.schedule(new TimerTask() {
            @Override
            public void run() {
                saveSystemDatabase(false, false);
            }
        }, mlNextSave - System.currentTimeMillis());
    }

    private synchronized void stopTimer() {
        if (mtimer != null) {
            mtimer.cancel();
            mtimer = null;
        }
    }

}

/*
 * Service for system backup and restore: it creates its worker thread and forwards backup, restore
 * and backup-listing requests to it, and supplies its fixed service name and log settings.
 */
package se.obmevo.corbit.core.service;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import se.obmevo.corbit.service.util.CorbitServerUtil;

public class CorbitSystemBackupServer extends ACorbitService {
    public static final String SERVICE_NAME = "System Backup Service";

    public static final String LOG_ID = "CorbitSystemBackupServer";
    public static final String LOG_FOLDER = "service/system backup";
    public static final String LOG_FILE_NAME = "SystemBackupServer";

    @Override
    protected ACorbitServiceThread createThread() {
        return new CorbitSystemBackupServerThread(this);
    }

    /**
     * Runs the backup on the calling thread and returns when saveSystemDatabase returns.
     */
    public void doBackup(final boolean fComplete) {
        final CorbitSystemBackupServerThread mainThread = (CorbitSystemBackupServerThread) getThread();
        mainThread.saveSystemDatabase(fComplete, true);
    }

    /**
     * Sets the server's restoring flag before starting the thread, so the database service skips
     * its Derby shutdown while the restore runs; this method returns at once without waiting.
     */
    public void doRestore(final File fileRestoreFolder, final List<String> lstTableID, final Logger logger) {
        CorbitServerUtil.getServer().setRestoring(true);
        (new Thread(() -> {
            final CorbitSystemBackupServerThread mainThread = (CorbitSystemBackupServerThread) getThread();
            mainThread.restoreFromFile(fileRestoreFolder, lstTableID, logger);
        })).start();
    }

    public List<BackupItem> getBackups() {
        final CorbitSystemBackupServerThread mainThread = (CorbitSystemBackupServerThread) getThread();

        return mainThread.getBackups();
    }

    @Override
    public String getLogFileName() {
        return LOG_FILE_NAME;
    }

    @Override
    public String getLogFolder() {
        return LOG_FOLDER;
    }

    @Override
    public String getLogID() {
        return LOG_ID;
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * Nothing to release when its thread closes.
     */
    @Override
    protected void threadClosing(final ACorbitServiceThread thr) {
    }
}

package se.obmevo.corbit.server.service;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import se.obmevo.corbit.server.service.util.CorbitServerUtil;

/**
 * Service for Corbit system backup and restore system backed up.
 * 
 */

public class CorbitSystemBackupServer
extends ACorbitService
{
	// ---------------------------------------------------- fields ------------------------------------------------------

	public static final String SERVICE_NAME = "System Backup Service";
	public static final String LOG_ID = "CorbitSystemBackupServer";
	public static final String LOG_FOLDER = "service/system backup";
	public static final String LOG_FILE_NAME = "SystemBackupServer";

	// ---------------------------------------------------- constructor ------------------------------------------------------

	public CorbitSystemBackupServer() {
	}

	/**
	 * The casts to CorbitSystemBackupServerThread in this class rely on this method returning that
	 * type.
	 */
	@Override
	protected ACorbitServiceThread createThread() {
		return new CorbitSystemBackupServerThread(this);
	}
	
	@Override
	protected void threadClosing(ACorbitServiceThread thr) {
	}
	
	// ------------------------------------------------------ public methods ----------------------------------------------------

	/**
	 * Creates current system backup.
	 * @param fComplete
	 */
	
	public void doBackup(boolean fComplete) {
		((CorbitSystemBackupServerThread)getThread()).saveSystemDatabase(fComplete, true);
	}
	
	/**
	 * Restores all or selected database tables in a new thread.
	 * @param fileRestoreFolder
	 */
	
	public void doRestore(File fileRestoreFolder, List<String> lstTableID,
			ThreadGroup thrgrp, Logger logger) {
		// Set on the caller's thread before the restore thread starts. It is not cleared in this
		// class.
		CorbitServerUtil.getServer().setRestoring(true);
		// The restore runs on a new thread in the given group, so doRestore returns before the
		// restore finishes.
		Thread thr = new Thread(thrgrp, ()->
				((CorbitSystemBackupServerThread)getThread())
				.restoreFromFile(fileRestoreFolder, lstTableID, logger));
		// A request thread's class loader is the web application's, which stops with the web
		// server during the restore.
		thr.setContextClassLoader(CorbitSystemBackupServer.class.getClassLoader());
		thr.start();
	}
	
	public List<BackupItem> getBackups() {
		return ((CorbitSystemBackupServerThread)getThread()).getBackups();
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

	// ------------------------------------------------------ properties --------------------------------------------------------

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}
}

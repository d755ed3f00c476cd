/*
 * Database service facade: each handler getter, statement factory, dump and restore call is
 * forwarded to the service's ACorbitDBServerThread. Subclasses name the database type and schema.
 * That type is appended to the log ID, log folder, log file name and service name, so services for
 * different database types write separate logs.
 */
package se.obmevo.corbit.server.service;

import java.io.File;
import java.sql.SQLException;
import java.util.logging.Logger;

import se.obmevo.LogListener;
import se.obmevo.corbit.server.db.FTStatement;
import se.obmevo.corbit.server.db.impl.ADBCommonResources;
import se.obmevo.corbit.server.db.impl.ADBConfig;
import se.obmevo.corbit.server.db.impl.ADBCustomizedIPTC;
import se.obmevo.corbit.server.db.impl.ADBCustomizedXMP;
import se.obmevo.corbit.server.db.impl.ADBExternalTool;
import se.obmevo.corbit.server.db.impl.ADBGeneral;
import se.obmevo.corbit.server.db.impl.ADBHandling;
import se.obmevo.corbit.server.db.impl.ADBHandlingEvent;
import se.obmevo.corbit.server.db.impl.ADBHistory;
import se.obmevo.corbit.server.db.impl.ADBSMTP;
import se.obmevo.corbit.server.db.impl.ADBSession;
import se.obmevo.corbit.server.db.impl.ADBSystemBucket;
import se.obmevo.corbit.server.db.impl.ADBUser;
import se.obmevo.corbit.server.db.impl.ADBWComponent;
import se.obmevo.corbit.server.db.impl.ADBWorkflow;

public abstract class ACorbitDBServer extends ACorbitService {
	public static final String SERVICE_NAME = "Database Service";
	public static final String LOG_ID = "DBServer";
	public static final String LOG_FOLDER = "service/db";
	public static final String LOG_FILE_NAME = LOG_ID;
	
	/**
	 * The thread implementation decides what a complete or partial dump contains, and SQL failures
	 * reach the caller.
	 */
	public void dumpDatabase(boolean fComplete, File fileDump) throws SQLException {
		getThread().dumpDatabase(fComplete, fileDump);
	}

	public abstract String getDBType();
	
	/**
	 * Each handler getter returns the thread's own handler instance; the service keeps no copies.
	 */
	public ADBCommonResources getHandlerCommonResources() {
		return getThread().getHandlerCommonResources();
	}

	public ADBConfig getHandlerConfig() {
		return getThread().getHandlerConfig();
	}

	public ADBCustomizedIPTC getHandlerCustomizedIPTC() {
		return getThread().getHandlerCustomizedIPTC();
	}

	public ADBCustomizedXMP getHandlerCustomizedXMP() {
		return getThread().getHandlerCustomizedXMP();
	}

	public ADBExternalTool getHandlerExternalTool() {
		return getThread().getHandlerExternalTool();
	}

	public ADBGeneral getHandlerGeneral() {
		return getThread().getHandlerGeneral();
	}

	public ADBHandling getHandlerHandling() {
		return getThread().getHandlerHandling();
	}

	public ADBHandlingEvent getHandlerHandlingEvent() {
		return getThread().getHandlerHandlingEvent();
	}

	public ADBHistory getHandlerHistory() {
		return getThread().getHandlerHistory();
	}
	
	public ADBSession getHandlerSession() {
		return getThread().getHandlerSession();
	}

	public ADBSMTP getHandlerSMTP() {
		return getThread().getHandlerSMTP();
	}

	public ADBSystemBucket getHandlerSystemBucket() {
		return getThread().getHandlerSystemBucket();
	}
	
	public ADBUser getHandlerUser() {
		return getThread().getHandlerUser();
	}
	
	public ADBWComponent getHandlerWComponent() {
		return getThread().getHandlerWComponent();
	}
	
	public ADBWorkflow getHandlerWorkflow() {
		return getThread().getHandlerWorkflow();
	}

	/**
	 * For a database type of xyz this gives DBServer_xyz, the folder becomes service/db_xyz and
	 * the service name becomes Database Service (xyz).
	 */
	@Override
	public String getLogFileName() {
		return LOG_FILE_NAME + "_" + getDBType();
	}

	@Override
	public String getLogFolder() {
		return LOG_FOLDER + "_" + getDBType();
	}

	@Override
	public String getLogID() {
		return LOG_ID + "_" + getDBType();
	}

	public abstract String getSchema();
	
	@Override
	public String getServiceName() {
		return SERVICE_NAME+" ("+getDBType()+")";
	}
	
	/**
	 * Uses no logger and no logger auto-close, on the connection the thread supplies.
	 */
	public FTStatement getStatement() throws SQLException {
		return getThread().getStatement();
	}

	/**
	 * Builds a new logger named after strLogName through the thread, then a statement on it. A
	 * null or empty name makes the logger fall back to its UUID. fAutoCloseLogger is passed on
	 * unchanged.
	 */
	public FTStatement getStatement(String strLogName, boolean fAutoCloseLogger) throws SQLException {
		return getThread().getStatement(getThread().createLogger(strLogName), fAutoCloseLogger);
	}

	public FTStatement getStatement(LogListener logger, boolean fAutoCloseLogger) throws SQLException {
		return getThread().getStatement(logger, fAutoCloseLogger);
	}
	
	public FTStatement getStatement(Logger logger, String strLogID, boolean fAutoCloseLogger) throws SQLException {
		return getThread().getStatement(logger, strLogID, fAutoCloseLogger);
	}
	
	/**
	 * Narrows the inherited thread. A thread of any other type raises ClassCastException here, so
	 * DB services must run an ACorbitDBServerThread.
	 */
	@Override
	public ACorbitDBServerThread getThread() {
		return (ACorbitDBServerThread)super.getThread();
	}

	public void restoreTable(String strTableName, File fileTable) throws SQLException {
		getThread().restoreTable(strTableName, fileTable);
	}

	@Override
	protected void threadClosing(ACorbitServiceThread thr) {
		
	}

}

/*
 * Base for the database service thread. Subclasses supply the JDBC connection, the table handlers
 * and SQL dialect pieces, and this class builds logged FTStatement objects over that connection
 * and sets up the schema. While the thread runs, a Timer task starts one minute after doStart and
 * repeats every six hours, deleting handled workflow objects older than the configured number of
 * days. doStop cancels that task and the timer, then asks the handler manager to save its cache.
 */
package se.obmevo.corbit.server.service;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.obmevo.LogListener;
import se.obmevo.corbit.common.FTLogger;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.db.ACorbitDBTable;
import se.obmevo.corbit.server.db.FTStatement;
import se.obmevo.corbit.server.db.FTStreamedStatement;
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
import se.obmevo.core.LUtil;

public abstract class ACorbitDBServerThread extends ACorbitServiceThread {
	/**
	 * 6 × 60 × 60 × 1000 = 21,600,000 ms, which fits in int before widening to long.
	 */
	private static final long WORKFLOW_ACTIVITY_CLEANUP_PERIOD = 6 * 60 * 60 * 1000; // six hours
	/**
	 * Created lazily by getTimer and dropped in doStop, because a cancelled Timer accepts no new
	 * tasks.
	 */
	private Timer mtimer;
	private TimerTask mtaskWorkflowActivityCleanup;

	public ACorbitDBServerThread(ACorbitService service) {
		super(service);
	}
	
	/**
	 * The UUID is the logger ID and the folder is db_ plus the database type. The name is the
	 * current time as HH.mm.ss (SSS) followed by the safe file name form of strName, or by the
	 * UUID when strName is null or empty.
	 */
	public FTLogger createLogger(String strName) {
		final String strID = UUID.randomUUID().toString();
		return new FTLogger(strID, "db_"+getDBType(), 
			LUtil.getTime("HH.mm.ss (SSS) ")+((strName != null) && (strName.length() >= 1)  ? LUtil.string2safeFileName(strName) : strID));
	}
	
	private void doCleanupWorkflowActivities() {
		// One day is 1000 × 24 × 60 × 60 = 86,400,000 ms. With 30 configured days the window is
		// 2,592,000,000 ms, beyond int range, hence the long.
		long lTimelap = 1000L /* ms */ * 24 /* h */ * 60 /* m */ * 60 /* s */;
		lTimelap *= CorbitServer.getPrefManager().getWorkflowActivityCleanupDays();
		// A negative day setting makes the window negative and skips the cleanup. Zero still runs
		// it with a zero window.
		if (lTimelap >= 0) {
			FTLogger logger = createLogger("Workflow activity cleanup");
			try {
				int iRemoved = getHandlerHandling().deleteHandledObjects(lTimelap, logger);
				// INFO only when rows were removed; otherwise FINE.
				log(iRemoved > 0 ? Level.INFO : Level.FINE, "Workflow activity cleanup removed " + iRemoved + " items");
			} catch (SQLException e) {
				if (logger != null) {
					logger.log(Level.SEVERE, "Could not perform workflow activity cleanup", e);
					log(Level.SEVERE, "Could not perform workflow activity cleanup", e);
				}
			} finally {
				logger.close();
			}
		}
	}
	
	@Override
	protected void doStart() throws Exception {
		// Cancelling any earlier task first means a restart never leaves two cleanup tasks on the
		// timer.
		stopTimerWorkflowActivityCleanup();
		startTimerWorkflowActivityCleanup();
	}
	
	@Override
	protected void doStop() {
		// The timer is cancelled and nulled after the task, so the next doStart gets a fresh
		// Timer.
		stopTimerWorkflowActivityCleanup();
		if (mtimer != null) {
			mtimer.cancel();
			mtimer = null;
		}
		CorbitServer.getHandlerManager().saveCache(true);
	}

	public abstract void dumpDatabase(boolean fComplete, File fileDump) throws SQLException;

	public final String getDBType() {
		return getService().getDBType();
	}
	
	@Override
	public ACorbitDBServer getService() {
		return (ACorbitDBServer)super.getService();
	}
	
	public abstract File exportTable(String strTableName) throws IOException;

	public abstract Connection getConnection() throws SQLException;

	public abstract ADBCommonResources getHandlerCommonResources();
	
	public abstract ADBConfig getHandlerConfig();

	public abstract ADBCustomizedIPTC getHandlerCustomizedIPTC();

	public abstract ADBCustomizedXMP getHandlerCustomizedXMP();

	public abstract ADBExternalTool getHandlerExternalTool();

	public abstract ADBGeneral getHandlerGeneral();
	
	public abstract ADBHandling getHandlerHandling();

	public abstract ADBHandlingEvent getHandlerHandlingEvent();

	public abstract ADBHistory getHandlerHistory();

	public abstract List<? extends ACorbitDBTable> getHandlers();
	
	public abstract ADBSession getHandlerSession();
	
	public abstract ADBSMTP getHandlerSMTP();
	
	public abstract List<? extends ACorbitDBTable> getHandlersToBackup();

	public abstract ADBSystemBucket getHandlerSystemBucket();

	public abstract ADBUser getHandlerUser();
	
	public abstract ADBWComponent getHandlerWComponent();

	public abstract ADBWorkflow getHandlerWorkflow();

	public abstract String getSQLLimit(int iLimit);

	public FTStatement getStatement() throws SQLException {
		return getStatement(null, false);
	}

	/**
	 * An SQLException from getConnection is logged to the given listener, when there is one, and
	 * to the global log, then rethrown.
	 */
	public FTStatement getStatement(LogListener logger, boolean fAutoCloseLogger) throws SQLException {
		FTStatement stmt = null;
		try {
			stmt = getStatement(getConnection(), logger, fAutoCloseLogger);
		} catch (SQLException e) {
			if (logger != null) {
				logger.log(Level.SEVERE, "Could not create database statement", e);
			}
			LUtil.log(Level.SEVERE, "Could not create database statement", e);
			throw e;
		}
		if (stmt == null) {
			throw new SQLException("Database statement could not be created");
		}
		return stmt;
	}
	
	/**
	 * Same contract as above, but the failure goes only to this thread's own log.
	 */
	public FTStatement getStatement(Logger logger, String strLogID, boolean fAutoCloseLogger) throws SQLException {
		FTStatement stmt = null;
		try {
			stmt = getStatement(getConnection(), logger, strLogID, fAutoCloseLogger);
		} catch (SQLException e) {
			log(Level.SEVERE, "Could not create database statement", e);
			throw e;
		}
		if (stmt == null) {
			throw new SQLException("Database statement could not be created");
		}
		return stmt;
	}

	public FTStatement getStatement(Connection conn, LogListener logger, boolean fAutoCloseLogger) throws SQLException {
		FTStatement stmt = null;
		stmt = new FTStatement(conn, logger, fAutoCloseLogger);
		return stmt;
	}

	public FTStatement getStatement(Connection conn, Logger logger, String strLogID, boolean fAutoCloseLogger) throws SQLException {
		FTStatement stmt = null;
		stmt = new FTStatement(conn, logger, strLogID, fAutoCloseLogger);
		return stmt;
	}

	/**
	 * Unlike getStatement, a connection failure is logged and null is returned, so callers must
	 * check for null.
	 */
	public FTStatement getStreamedStatement(LogListener logger) {
		FTStatement stmt = null;
		try {
			stmt = getStreamedStatement(getConnection(), logger);
		} catch (SQLException e) {
			log(Level.SEVERE, "Could not create database statement", e);
		}
		return stmt;
	}

	/**
	 * A closed connection is refused up front. Otherwise a streamed statement is returned under
	 * the FTStatement type.
	 */
	public FTStatement getStreamedStatement(Connection conn, LogListener logger) throws SQLException {
		FTStatement stmt = null;
		if (conn.isClosed()) {
			throw new SQLException("Connection is closed");
		}
		stmt = new FTStreamedStatement(conn, logger);
		return stmt;
	}

	/**
	 * Also called from stopTimerWorkflowActivityCleanup, so stopping can create a timer that
	 * doStop then cancels.
	 */
	private Timer getTimer() {
		if (mtimer == null) {
			mtimer = new Timer();
		}
		return mtimer;
	}
	
	protected void initDB() {
		FTStatement statement = null;
		try {
			if (isLogging(Level.FINER)) {
				log(Level.FINER, "Initializing database...");
			}
			// One statement serves the whole initialisation, created with the auto-close flag set
			// for its Initialization logger.
			statement = getStatement(createLogger("Initialization"), true);
			getHandlerGeneral().initialize(statement, this);
			if (isLogging(Level.FINER)) {
				log(Level.FINER, "General initializing is done, updating individual tables...");
			}
			// createOrUpdate precedes initiate for each table, in getHandlers order. An
			// SQLException in any table ends the loop, leaves later tables unprocessed, and is
			// logged rather than rethrown.
			for (ACorbitDBTable handler : getHandlers()) {
				handler.createOrUpdate(statement, this);
				handler.initiate();
				if (isLogging(Level.FINER)) {
					log(Level.FINER, "... table "+handler.getTableName()+" is initialized");
				}
			}
			getHandlerGeneral().logTablesDescription(statement);
		} catch (SQLException e) {
			if (isLogging(Level.SEVERE)) {
				log(Level.SEVERE, "Could not create database content", e);
			}
			if (isLogging(Level.INFO)) {
				log(Level.INFO, "Initializing of database is done");
			}
		} finally {
			// Close errors are swallowed, including the NullPointerException raised when
			// getStatement failed and statement is still null.
			try {
				statement.close();
			} catch (Exception ignore) {
				// ignore
			}
			statement = null;
		}
	}
	
	public abstract void restoreTable(String strTableName, File fileTable) throws SQLException;

	private void startTimerWorkflowActivityCleanup() {
		mtaskWorkflowActivityCleanup =  new TimerTask() {
			@Override
			public void run() {
				log(Level.FINE, "Performs workflow activity cleanup");
				doCleanupWorkflowActivities();
				// The next time is estimated as this run's scheduled time plus six hours. A
				// periodic schedule uses fixed delay, so late runs shift the real time.
				log(Level.FINE, "Next workflow activity cleanup is scheduled at "+LUtil.getTime(scheduledExecutionTime()+WORKFLOW_ACTIVITY_CLEANUP_PERIOD, "yyyy-MM-dd HH:mm:ss"));
			}
		};
		// The first run comes 60,000 ms after starting, then one run every 21,600,000 ms.
		getTimer().schedule(mtaskWorkflowActivityCleanup, 60 * 1000L, WORKFLOW_ACTIVITY_CLEANUP_PERIOD);
	}
	
	/**
	 * purge drops cancelled tasks from the timer's queue.
	 */
	private void stopTimerWorkflowActivityCleanup() {
		if (mtaskWorkflowActivityCleanup != null) {
			mtaskWorkflowActivityCleanup.cancel();
			mtaskWorkflowActivityCleanup = null;
		}
		getTimer().purge();
	}
}

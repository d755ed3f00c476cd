/*
 * Runs the Corbit database service on an embedded Apache Derby database kept in the "_db" folder
 * under the server root folder. Setup points derby.system.home at that folder and then calls
 * initDB. Start registers the embedded driver. Stop shuts the database down unless a restore is
 * running. Connections come from a pooled data source that is created lazily and creates the
 * database on first use, and each table handler is also created lazily and then reused. Backup,
 * export and restore call Derby's SYSCS_UTIL system procedures through that pool.
 */
package se.obmevo.corbit.server.service;

import java.io.File;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import javax.sql.PooledConnection;

import org.apache.derby.jdbc.EmbeddedConnectionPoolDataSource;
import org.apache.derby.jdbc.EmbeddedDriver;

import se.obmevo.corbit.server.db.ACorbitDBTable;
import se.obmevo.corbit.server.db.impl.derby.DerbyCommonResources;
import se.obmevo.corbit.server.db.impl.derby.DerbyConfig;
import se.obmevo.corbit.server.db.impl.derby.DerbyCustomizedIPTC;
import se.obmevo.corbit.server.db.impl.derby.DerbyCustomizedXMP;
import se.obmevo.corbit.server.db.impl.derby.DerbyExternalTool;
import se.obmevo.corbit.server.db.impl.derby.DerbyGeneral;
import se.obmevo.corbit.server.db.impl.derby.DerbyHandling;
import se.obmevo.corbit.server.db.impl.derby.DerbyHandlingEvent;
import se.obmevo.corbit.server.db.impl.derby.DerbyHistory;
import se.obmevo.corbit.server.db.impl.derby.DerbySMTP;
import se.obmevo.corbit.server.db.impl.derby.DerbySession;
import se.obmevo.corbit.server.db.impl.derby.DerbySystemBucket;
import se.obmevo.corbit.server.db.impl.derby.DerbyUser;
import se.obmevo.corbit.server.db.impl.derby.DerbyWComponent;
import se.obmevo.corbit.server.db.impl.derby.DerbyWorkflow;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;
import se.obmevo.corbit.server.util.ServerPropertiesManager;
import se.obmevo.core.LUtil;
import se.obmevo.util.FileUtil;

public class CorbitDBServerThreadDerby extends ACorbitDBServerThread {
	
	/**
	 * Name of the database directory under the database root. The pool and the shutdown URL both
	 * build the same absolute path from it, so both always refer to one database.
	 */
	private final static String DB_NAME = "Corbit";
	
	/**
	 * Created on first use by getDerbyPool and reused for every connection after that.
	 */
	private EmbeddedConnectionPoolDataSource mpoolDerby;
	private DerbyConfig mhandlerConfig;
	private DerbyExternalTool mhandlerExternalTool;
	private DerbyGeneral mhandlerGeneral;
	private DerbyHandling mhandlerHandling;
	private DerbyHandlingEvent mhandlerHandlingEvent;
	private DerbyHistory mhandlerHist;
	/**
	 * Holds the DerbySession handler returned by getHandlerSession.
	 */
	private DerbySession mhandlerStatistics;
	private DerbySMTP mhandlerSMTP;
	private DerbyCommonResources mhandlerCommonResources;
	private DerbySystemBucket mhandlerSystemBucket;
	private DerbyCustomizedIPTC mhandlerCustomizedIPTC;
	private DerbyCustomizedXMP mhandlerCustomizedXMP;
	private DerbyUser mhandlerUser;
	private DerbyWorkflow mhandlerWorkflow;
	private DerbyWComponent mhandlerWComponent;
	
	public CorbitDBServerThreadDerby(CorbitDBServerDerby service) {
		super(service);
	}
	
	@Override
	protected void doHandle() {
	}
	
	@Override
	protected void doStart() throws Exception {
		super.doStart();
		
		// registers the embedded Derby driver
		new EmbeddedDriver();
		
	}
	
	@Override
	protected void doSetup() {
		Properties props = null;
		File dbRoot = null;
						
		
		// With a server root of /srv/corbit, dbRoot is /srv/corbit/_db.
		dbRoot = getDBRoot();
		props = System.getProperties();
				
		// The directory is created with mode 755 before Derby is told to use it as its home.
		LUtil.mkdirs(dbRoot, "755", this);
		// This changes the JVM-wide system properties, so it affects every Derby use in the
		// process, not only this service.
		props.setProperty("derby.system.home", dbRoot.getPath());

		CorbitServerUtil.systemOut("Database server will use '" + dbRoot.getPath() + "' as root folder");
		
		if (isLogging(Level.INFO))
			log(Level.INFO, "Database server will use <b>" + dbRoot.getPath() + "</b> as root folder");
		
		// Runs only after the root folder exists and derby.system.home has been set.
		initDB();
		
		props = null;		
		dbRoot = null;
		
	}
	
	@Override
	protected void doStop() {
		super.doStop();
	
		try {
			
			// Shutdown is skipped while the server is restoring. The absolute path matches the
			// pool's database name, so only this database is shut down, not the whole Derby
			// engine.
			if(!CorbitServerUtil.getServer().isRestoring())
				DriverManager.getConnection("jdbc:derby:" + new File(getDBRoot(), DB_NAME).getAbsolutePath() + ";shutdown=true");
			
		} catch (Exception ex) {

			// Derby reports a completed shutdown by throwing an SQLException, so state 08006 with
			// error code 45000 is logged at INFO as success and not as a failure.
			if ((ex instanceof SQLException) && (((SQLException) ex).getErrorCode() == 45000)
			    && ("08006".equals(((SQLException) ex).getSQLState()))) {
				log(Level.INFO, "Database shut down as expected");
			} else if (isLogging(Level.SEVERE)) {
				log(Level.SEVERE, "Database server could not shutdown", ex);
			}

		}
	}
	
	@Override
	public void dumpDatabase(boolean fComplete, File fileDump) throws SQLException {
		CallableStatement cs = null;
		PooledConnection pc = null;
		
		// In a partial dump, each table from getHandlersToBackup is exported to "<table>.tab" in
		// fileDump, so a table X goes to fileDump/X.tab. Each table gets its own pooled
		// connection. A failure on one table is only logged and the loop moves on, so this branch
		// never throws.
		if (!fComplete) {
			for (ACorbitDBTable tbl : getHandlersToBackup()) {
				
				try {
					
					pc = getDerbyPool().getPooledConnection();
					cs = pc.getConnection().prepareCall("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE(?,?,?,?,?,?)");
					cs.setString(1, getService().getSchema());
					cs.setString(2, tbl.getTableName());
					cs.setString(3, new File(fileDump, tbl.getTableName() + ".tab").getPath());
					// Null column delimiter, character delimiter and codeset make Derby use its
					// default export format. restoreTable passes the same nulls, so exported files
					// can be read back in.
					cs.setNull(4, Types.CHAR);
					cs.setNull(5, Types.CHAR);
					cs.setNull(6, Types.VARCHAR);
					cs.execute();
					
				} catch (Throwable t) {
					LUtil.log(Level.SEVERE, "Could not save table " + tbl.getTableName(), t);
				} finally {
					// If the connection could not be obtained, cs is still null here. The
					// resulting NullPointerException is swallowed like any other close error, so
					// cleanup never hides the original failure.
					try {
						cs.close();
						cs = null;
					} catch (Exception e) { }
					try {
						pc.close();
						pc = null;
					} catch (Exception e) { }
				}
			}
		
		} else {
			
			try {

				// Copies the whole database into the fileDump directory. Unlike the per-table
				// export, an error is logged and passed on to the caller.
				pc = getDerbyPool().getPooledConnection();
				cs = pc.getConnection().prepareCall("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)");
				cs.setString(1, fileDump.getPath());
				cs.execute();
				
			} catch (Throwable t) {
				LUtil.log(Level.SEVERE, "Could not save database", t);
				throw new SQLException("Could not save database", t);
			} finally {
				
				try {
					cs.close();
					cs = null;
				} catch (Exception e) { }
				try {
					pc.close();
					pc = null;
				} catch (Exception e) { }
			}
		}
	}
	
	@Override
	public File exportTable(String strTableName) throws IOException {
		// The temporary file is created first, and Derby then writes the table's rows to its path.
		// The name starts with "Corbit-" and the table name and ends in ".tbl".
		File	fileExport = FileUtil.createTempFile("Corbit-" + strTableName, ".tbl");
		CallableStatement cs = null;
		PooledConnection pc = null;
		
		try {

			pc = getDerbyPool().getPooledConnection();
			cs = pc.getConnection().prepareCall("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE(?,?,?,?,?,?)");
			// The schema comes from the owning service, so only tables in that schema are
			// exported.
			cs.setString(1, getService().getSchema());
			cs.setString(2, strTableName);
			cs.setString(3, fileExport.getPath());
			cs.setNull(4, Types.CHAR);
			cs.setNull(5, Types.CHAR);
			cs.setNull(6, Types.VARCHAR);
			cs.execute();
		
		} catch (Throwable t) {
			LUtil.log(Level.SEVERE, "Could not export table " + strTableName, t);
			throw new IOException("Could not export table " + strTableName, t);
		} finally {
			try {
				pc.close();
				pc = null;
			} catch (Exception e) { }
			
			try {
				cs.close();
				cs = null;
			} catch (Exception e) { }
		}
		
		// The temp file is returned only when the export succeeded.
		return fileExport;
	}
	
	@Override
	public Connection getConnection() throws SQLException {
		// A new pooled connection is taken on each call. Only its logical Connection is handed to
		// the caller, and the PooledConnection itself is not kept.
		return getDerbyPool().getPooledConnection().getConnection();
	}
	
	private File getDBRoot() {
		File f = ServerPropertiesManager.getRootFolder();
		f = new File(f, "_db");
		return f;
	}
	
	private EmbeddedConnectionPoolDataSource getDerbyPool() {
		// The database name is an absolute path, so finding the database does not depend on
		// derby.system.home. The "create" attribute makes the first connection create the database
		// if it does not exist yet.
		if (this.mpoolDerby == null) {
			this.mpoolDerby = new EmbeddedConnectionPoolDataSource();
			this.mpoolDerby.setDatabaseName(new File(getDBRoot(), DB_NAME).getAbsolutePath());
			this.mpoolDerby.setCreateDatabase("create");
		}
		return this.mpoolDerby;
	}
	
	@Override
	public DerbyCommonResources getHandlerCommonResources() {
		// All handler getters share this pattern: the handler is built with this thread on first
		// request and the same instance is returned afterwards.
		if (this.mhandlerCommonResources == null) {
			this.mhandlerCommonResources = new DerbyCommonResources(this);
		}
		return this.mhandlerCommonResources;
	}
	
	@Override
	public DerbyConfig getHandlerConfig() {
		if (this.mhandlerConfig == null) {
			this.mhandlerConfig = new DerbyConfig(this);
		}
		return this.mhandlerConfig;
	}
	
	@Override
	public DerbyCustomizedIPTC getHandlerCustomizedIPTC() {
		if (this.mhandlerCustomizedIPTC == null) {
			this.mhandlerCustomizedIPTC = new DerbyCustomizedIPTC(this);
		}
		return this.mhandlerCustomizedIPTC;
	}
	
	@Override
	public DerbyCustomizedXMP getHandlerCustomizedXMP() {
		if (this.mhandlerCustomizedXMP == null) {
			this.mhandlerCustomizedXMP = new DerbyCustomizedXMP(this);
		}
		return this.mhandlerCustomizedXMP;
	}
	
	@Override
	public DerbyExternalTool getHandlerExternalTool() {
		if (this.mhandlerExternalTool == null) {
			this.mhandlerExternalTool = new DerbyExternalTool(this);
		}
		return this.mhandlerExternalTool;
	}
	
	@Override
	public DerbyGeneral getHandlerGeneral() {
		if (this.mhandlerGeneral == null) {
			this.mhandlerGeneral = new DerbyGeneral(this);
		}
		return this.mhandlerGeneral;
	}
	
	@Override
	public DerbyHandling getHandlerHandling() {
		if (this.mhandlerHandling == null) {
			this.mhandlerHandling = new DerbyHandling(this);
		}
		return this.mhandlerHandling;
	}
	
	@Override
	public DerbyHandlingEvent getHandlerHandlingEvent() {
		if (this.mhandlerHandlingEvent == null) {
			this.mhandlerHandlingEvent = new DerbyHandlingEvent(this);
		}
	    return this.mhandlerHandlingEvent;
	}
	
	@Override
	public DerbyHistory getHandlerHistory() {
		if (this.mhandlerHist == null) {
			this.mhandlerHist = new DerbyHistory(this);
		}
		return this.mhandlerHist;
	}
	
	@Override
	public List<? extends ACorbitDBTable> getHandlers() {
		// Lists all fourteen handlers in a fixed order. A new list is built on each call, but the
		// handler instances in it are the shared, lazily created ones.
		List<ACorbitDBTable> lstHandler = new ArrayList<ACorbitDBTable>();
		
		lstHandler.add(getHandlerConfig());
		lstHandler.add(getHandlerExternalTool());
		lstHandler.add(getHandlerWorkflow());
		lstHandler.add(getHandlerWComponent());
		lstHandler.add(getHandlerHandling());
		lstHandler.add(getHandlerHandlingEvent());
		lstHandler.add(getHandlerHistory());
		lstHandler.add(getHandlerUser());
		lstHandler.add(getHandlerSession());
		lstHandler.add(getHandlerSMTP());
		lstHandler.add(getHandlerCommonResources());
		lstHandler.add(getHandlerSystemBucket());
		lstHandler.add(getHandlerCustomizedIPTC());
		lstHandler.add(getHandlerCustomizedXMP());
		
		return lstHandler;
	}
	
	@Override
	public DerbySession getHandlerSession() {
		if (this.mhandlerStatistics == null) {
			this.mhandlerStatistics = new DerbySession(this);
		}
		return this.mhandlerStatistics;
	}
	
	@Override
	public DerbySMTP getHandlerSMTP() {
		if (this.mhandlerSMTP == null) {
			this.mhandlerSMTP = new DerbySMTP(this);
		}
		return this.mhandlerSMTP;
	}
	
	@Override
	public List<? extends ACorbitDBTable> getHandlersToBackup() {
		// Lists ten handlers. Handling, HandlingEvent, History and Session are left out, so their
		// tables are not written by a partial dumpDatabase.
		List<ACorbitDBTable> lstHandler = new ArrayList<ACorbitDBTable>();
		
		lstHandler.add(getHandlerConfig());
		lstHandler.add(getHandlerExternalTool());
		lstHandler.add(getHandlerWorkflow());
		lstHandler.add(getHandlerWComponent());
		lstHandler.add(getHandlerUser());
		lstHandler.add(getHandlerSMTP());
		lstHandler.add(getHandlerCommonResources());
		lstHandler.add(getHandlerSystemBucket());
		lstHandler.add(getHandlerCustomizedIPTC());
		lstHandler.add(getHandlerCustomizedXMP());
		
		return lstHandler;
	}
	
	@Override
	public DerbySystemBucket getHandlerSystemBucket() {
		if (this.mhandlerSystemBucket == null) {
			this.mhandlerSystemBucket = new DerbySystemBucket(this);
		}
		return this.mhandlerSystemBucket;
	}
	
	@Override
	public DerbyUser getHandlerUser() {
		if (this.mhandlerUser == null) {
			this.mhandlerUser = new DerbyUser(this);
		}
		return this.mhandlerUser;
	}
	
	@Override
	public DerbyWComponent getHandlerWComponent() {
		if (this.mhandlerWComponent == null) {
			this.mhandlerWComponent = new DerbyWComponent(this);
		}
		return this.mhandlerWComponent;
	}
	
	@Override
	public DerbyWorkflow getHandlerWorkflow() {
		if (this.mhandlerWorkflow == null) {
			this.mhandlerWorkflow = new DerbyWorkflow(this);
		}
		return this.mhandlerWorkflow;
	}
	
	@Override
	public String getSQLLimit(int iLimitResult) {
		// For 10 the result is "fetch first 10 rows only". It has no leading space, so it is
		// appended after the rest of the query text.
		return "fetch first " + iLimitResult + " rows only";
	}
	
	@Override
	public void restoreTable(String strTableName, File fileTable) throws SQLException {
		CallableStatement cs = null;
		PooledConnection pc = null;
		
		try {

			pc = getDerbyPool().getPooledConnection();
			// Uses the same parameter layout as the export, plus a seventh flag, so a file written
			// by exportTable or by a partial dump can be read back in here.
			cs = pc.getConnection().prepareCall("CALL SYSCS_UTIL.SYSCS_IMPORT_TABLE(?,?,?,?,?,?,?)");
			cs.setString(1, getService().getSchema());
			cs.setString(2, strTableName);
			cs.setString(3, fileTable.getPath());
			cs.setNull(4, Types.CHAR);
			cs.setNull(5, Types.CHAR);
			cs.setNull(6, Types.VARCHAR);
			// A value of 1 makes Derby delete the table's existing rows before importing, so the
			// file replaces the table's contents and is not appended. A failure is logged and
			// passed on to the caller.
			cs.setInt(7, 1);
			cs.execute();
		
		} catch (Throwable t) {
			// The message includes the file path, but the SQLException passed to the caller names
			// only the table.
			LUtil.log(Level.SEVERE, "Could not restore table " + strTableName + " from file " + fileTable, t);
			throw new SQLException("Could not restore table " + strTableName, t);
		} finally {
			try {
				pc.close();
				pc = null;
			} catch (Exception e) { }
			
			try {
				cs.close();
				cs = null;
			} catch (Exception e) { }
		}
	}	
}

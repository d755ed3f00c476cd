/*
 * Provides the MySQL database behind the server. doSetup builds a pooled DBCP data source from the
 * preference manager's host, port and login plus the service schema, then runs initDB, and
 * getConnection hands out connections from that pool. Each table handler is created on first
 * request and kept, and getHandlers and getHandlersToBackup gather them into lists. doStart reads
 * the stored major version and, below 7, starts the Derby service, copies each Derby table's rows
 * into the MySQL handler with the same table name, and stops Derby again. Dump, table export and
 * restore run external mysqldump or mysql client processes with the password passed in the
 * environment, and doStop closes the pool.
 */
package se.obmevo.corbit.server.service;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;

import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.db.ACorbitDBTable;
import se.obmevo.corbit.server.db.DBColVaue;
import se.obmevo.corbit.server.db.FTStatement;
import se.obmevo.corbit.server.db.impl.mysql.MySQLCommonResources;
import se.obmevo.corbit.server.db.impl.mysql.MySQLConfig;
import se.obmevo.corbit.server.db.impl.mysql.MySQLCustomizedIPTC;
import se.obmevo.corbit.server.db.impl.mysql.MySQLCustomizedXMP;
import se.obmevo.corbit.server.db.impl.mysql.MySQLExternalTool;
import se.obmevo.corbit.server.db.impl.mysql.MySQLGeneral;
import se.obmevo.corbit.server.db.impl.mysql.MySQLHandling;
import se.obmevo.corbit.server.db.impl.mysql.MySQLHandlingEvent;
import se.obmevo.corbit.server.db.impl.mysql.MySQLHistory;
import se.obmevo.corbit.server.db.impl.mysql.MySQLSMTP;
import se.obmevo.corbit.server.db.impl.mysql.MySQLSession;
import se.obmevo.corbit.server.db.impl.mysql.MySQLSystemBucket;
import se.obmevo.corbit.server.db.impl.mysql.MySQLUser;
import se.obmevo.corbit.server.db.impl.mysql.MySQLWComponent;
import se.obmevo.corbit.server.db.impl.mysql.MySQLWorkflow;
import se.obmevo.core.LUtil;
import se.obmevo.util.FileUtil;

public class CorbitDBServerThreadMySQL
extends ACorbitDBServerThread
{
	/**
	 * The connection pool set by doSetup; it is null before setup and after doStop, so
	 * getConnection only works between the two.
	 */
	private DataSource mds;
	/**
	 * Each handler field is filled by its getter on first use and then reused, so repeated getter
	 * calls return the same instance; doStop leaves them set.
	 */
	private MySQLConfig mhandlerConfig;
	private MySQLExternalTool mhandlerExternalTool;
	private MySQLGeneral mhandlerGeneral;
	private MySQLHandling mhandlerHandling;
	private MySQLHandlingEvent mhandlerHandlingEvent;
	private MySQLHistory mhandlerHist;
	/**
	 * Holds the MySQLSession handler returned by getHandlerSession.
	 */
	private MySQLSession mhandlerStatistics;
	private MySQLSMTP mhandlerSMTP;
	private MySQLCommonResources mhandlerCommonResources;
	private MySQLSystemBucket mhandlerSystemBucket;
	private MySQLCustomizedIPTC mhandlerCustomizedIPTC;
	private MySQLCustomizedXMP mhandlerCustomizedXMP;
	private MySQLUser mhandlerUser;
	private MySQLWorkflow mhandlerWorkflow;
	private MySQLWComponent mhandlerWComponent;
	
	public CorbitDBServerThreadMySQL(CorbitDBServerMySQL service) {
		super(service);
	}

	/**
	 * This thread has no periodic work of its own; callers reach the database through the handlers
	 * and getConnection.
	 */
	@Override
	protected void doHandle() {
		// Do nothing
	}

	@Override
	protected void doStart() throws Exception {
		super.doStart();
		// Check for database migration
		FTStatement stmt = null;
		// Reads the version through the config handler, which therefore needs a usable connection
		// at this point.
		int iVersionDB = getHandlerConfig().getMajorVersion();
		if (LUtil.isLogging(Level.INFO))
		{
			LUtil.log(Level.INFO, "MySQL database version: "+iVersionDB);
		}
		// A version below 7 means no setup is stored, so migration is attempted; for example
		// version 5 migrates, while 7 or 8 skips straight to the end.
		if (iVersionDB < 7)
		{
			if (LUtil.isLogging(Level.INFO))
			{
				LUtil.log(Level.INFO, "No setup stored in database, trying to migrate old database");
			}
			// Check for old Derby database
			CorbitDBServerDerby service = new CorbitDBServerDerby();
			try
			{
				// 1 starts the service
				service.serviceCommand(1, false);
				// Wait full start
				if (!service.getThread().isRunning())
				{
					if (LUtil.isLogging(Level.INFO))
					{
						LUtil.log(Level.INFO, "Waiting for "+service.getThread()+" to be fully running...");
					}
					// Polls every 50 ms; an interrupt is swallowed and the poll goes on, so the
					// loop ends only once the Derby thread reports running.
					do
					{
						try
						{
							Thread.sleep(50);
						}
						catch (InterruptedException ex) {
							// All right
						}
					} while (!service.getThread().isRunning());
					if (LUtil.isLogging(Level.FINE))
					{
						LUtil.log(Level.FINE, "Service thread "+service.getThread()+" is running");
					}
				}
				
				List<List<DBColVaue>> lst = null;
				// Get tables
				for (ACorbitDBTable dbDerby : service.getThread().getHandlers())
				{
					// Each Derby table gets its own statement, logged as "EXPORT <table>", which
					// is closed right after export; stmt keeps the reference so the finally block
					// can close it if export throws.
					stmt = service.getThread().getStatement(
							service.getThread().createLogger("EXPORT "+dbDerby.getTableName()), true);
					lst = dbDerby.exportAll(stmt);
					try
					{
						stmt.close();
					}
					catch (Exception ex) {
						// Ignore
					}
					
					// A null or empty export writes a system log line instead of importing
					// anything.
					if ((lst != null) && !lst.isEmpty())
					{
						// Migrate Derby to MySQL
						for (ACorbitDBTable dbMySQL : CorbitServer.getDBServer().getThread().getHandlers())
						{
							if ((dbMySQL.getTableName() != null) &&
								dbMySQL.getTableName().equals(dbDerby.getTableName()))
							{
								// importAll receives the table's complete row list in one call.
								dbMySQL.importAll(lst);
								LUtil.log(Level.FINER, "database table "+dbMySQL.getTableName()+" is migrated to new database");
							}
						}
					}
					else
					{
						CorbitServer.systemLog("Imports table "+dbDerby.getTableName()+", no rows to import");
					}
				}
				lst = null;
				// Read new database version
				iVersionDB = CorbitServer.getDBServer().getHandlerConfig().getMajorVersion();
			}
			catch (Exception ex) {
				// Any failure ends the migration of the remaining tables, but doStart still
				// returns normally.
				CorbitServer.systemLog("Error migrating from old database to new", ex);
			}
			finally {
				if (stmt != null)
				{
					try
					{
						stmt.close();
					}
					catch (Exception ex) {
						// Ignore
					}
				}
				// Derby is stopped whether or not migration succeeded; a failing stop is ignored.
				try
				{
					// 0 stops the service
					service.serviceCommand(0, false);
				}
				catch (Exception ex) {
					// Ignore
				}
			}
		}
		stmt = null;
	}

	@Override
	protected void doSetup() {
		String strURI = "jdbc:mysql://"+CorbitServer.getPrefManager().getDatabaseHost()+":"+
				CorbitServer.getPrefManager().getDatabasePort()+"/"+
				getService().getSchema();
		BasicDataSource ds = new BasicDataSource();
		ds.setUrl(strURI);
		ds.setDriverClassName("com.mysql.cj.jdbc.Driver");
		ds.setUsername(CorbitServer.getPrefManager().getDatabaseLogin());
		ds.setPassword(CorbitServer.getPrefManager().getDatabasePassword());
		// The pool keeps at least 10 idle connections, at most 40 idle and 100 open in total, and
		// caps open prepared statements at 40.
		ds.setMinIdle(10);
		ds.setMaxIdle(40);
		ds.setMaxTotal(100);
		ds.setMaxOpenPreparedStatements(40);
		
		// mds is set before initDB runs, so getConnection already works during initialization.
		mds = ds;
		
		// Initialize database
		initDB();
	}

	@Override
	protected void doStop() {
		super.doStop();
		// Close connection
		try
		{
			if (mds != null) {
				// Only a BasicDataSource can be closed here; mds is cleared in either case, so
				// later getConnection calls no longer reach the old pool.
				if (mds instanceof BasicDataSource)
					((BasicDataSource) mds).close();
				mds = null;
			}
			log(Level.INFO, "Database shut down as expected");
		}
		catch (Exception ex)
		{
			if (isLogging(Level.SEVERE))
			{
				log(Level.SEVERE, "Database server could not shutdown", ex);
			}
		}
	}

	/**
	 * Runs the configured dump executable: a complete backup dumps the schema to
	 * fileDump/&lt;schema&gt;.sql, a structural one each backup table to fileDump/&lt;TABLE&gt;.tab, which
	 * restoreTable reads. Failures are logged; a failing complete backup is also thrown.
	 */
	@Override
	public void dumpDatabase(boolean fComplete, File fileDump) throws SQLException {
		// One argument list per client run. Example with schema "corbit": a complete backup gives
		// the single run "--databases corbit -r <dir>/corbit.sql", while a structural one gives
		// one run per backup table, such as "corbit user -r <dir>/user.tab".
		List<List<String>> lstArgs = new ArrayList<List<String>>();
		if (fComplete)
			lstArgs.add(List.of("--databases", getService().getSchema(), "-r", new File(fileDump, getService().getSchema()+".sql").getPath()));
		else
			for (ACorbitDBTable tbl : getHandlersToBackup())
				lstArgs.add(List.of(getService().getSchema(), tbl.getTableName(), "-r", new File(fileDump, tbl.getTableName()+".tab").getPath()));
		// In a structural backup a failing table is logged and the loop moves on to the next one;
		// a complete backup wraps any failure, including its own nonzero-exit IOException, in a
		// SQLException.
		for (List<String> lst : lstArgs)
		{
			try
			{
				LUtil.log(Level.FINER, "Database dump starts");
				Process runtimeProcess = getClientProcess(CorbitServer.getPrefManager().getDatabaseDumpExePath(), lst).start();
				if (CorbitServer.waitForProcess(runtimeProcess, "Database dump") == 0)
				{
					LUtil.log(Level.INFO, "Created database dump; "+lst);
				}
				else if (fComplete)
					throw new IOException("Database dump exited with an error; "+lst);
			}
			catch (Exception ex)
			{
				LUtil.log(Level.SEVERE, "Could not dump database", ex);
				if (fComplete)
					throw new SQLException("Could not dump database", ex);
			}
		}
	}

	/** The command of a mysql or mysqldump client with the server's host, port and login. */
	private List<String> getClientCommand(String strExe, List<String> lstArgs) {
		// Builds a mutable list so the arguments can be appended. Example: exe "mysqldump", host
		// "db", port 3306 and login "corbit" give ["mysqldump", "-hdb", "-P3306", "-ucorbit",
		// ...args].
		List<String> lst = new ArrayList<String>(List.of(strExe, "-h"+CorbitServer.getPrefManager().getDatabaseHost(),
				"-P"+CorbitServer.getPrefManager().getDatabasePort(), "-u"+CorbitServer.getPrefManager().getDatabaseLogin()));
		lst.addAll(lstArgs);
		return lst;
	}

	/** A process builder for the client command, with the password passed in the environment. */
	private ProcessBuilder getClientProcess(String strExe, List<String> lstArgs) {
		ProcessBuilder pb = new ProcessBuilder(getClientCommand(strExe, lstArgs));
		String strPassword = CorbitServer.getPrefManager().getDatabasePassword();
		// With a null password no MYSQL_PWD is set, and the child inherits the server's
		// environment as ProcessBuilder copies it.
		if (strPassword != null)
			pb.environment().put("MYSQL_PWD", strPassword);
		return pb;
	}
	
	/**
	 * Returns the temp file only when the dump succeeded; a failed or nonzero dump is thrown.
	 * Example: table "user" gives a temp file named from prefix "Corbit-user" and suffix ".sql".
	 */
	@Override
	public File exportTable(String strTableName)
			throws IOException
	{
		File fileDump = FileUtil.createTempFile("Corbit-"+strTableName, ".sql");
		// Create command
		String executeCmd = CorbitServer.getPrefManager().getDatabaseDumpExePath();
		// Example: schema "corbit" and table "user" give "--tables corbit.user -r <temp file>".
		List<String> lstArgs = List.of("--tables", getService().getSchema()+"."+strTableName,
				"-r", fileDump.getPath());
		// Starting at -1 means an exception before waitForProcess returns also counts as failure
		// in the check below.
		int processComplete = -1;
		try
		{
			LUtil.log(Level.FINER, "Database table dump starts");
			Process runtimeProcess = getClientProcess(executeCmd, lstArgs).start();
			processComplete = CorbitServer.waitForProcess(runtimeProcess, "Database table dump");
			if (processComplete == 0)
			{
				LUtil.log(Level.INFO, "Created database table dump; "+fileDump.getPath());
			}
		}
		catch (Exception ex)
		{
			LUtil.log(Level.SEVERE, "Could not dump table", ex);
		}
		if (processComplete != 0)
			throw new IOException("Could not dump table "+strTableName);
		
		return fileDump;
	}

	@Override
	public Connection getConnection()
	throws SQLException
	{
		// Requires doSetup to have built the pool first.
		return mds.getConnection();
	}

	@Override
	public MySQLCommonResources getHandlerCommonResources() {
		if (mhandlerCommonResources == null)
		{
			mhandlerCommonResources = new MySQLCommonResources(this);
		}
		return mhandlerCommonResources;
	}

	@Override
	public MySQLConfig getHandlerConfig() {
		if (mhandlerConfig == null)
		{
			mhandlerConfig = new MySQLConfig(this);
		}
		return mhandlerConfig;
	}

	@Override
	public MySQLCustomizedIPTC getHandlerCustomizedIPTC() {
		if (mhandlerCustomizedIPTC == null)
		{
			mhandlerCustomizedIPTC = new MySQLCustomizedIPTC(this);
		}
		return mhandlerCustomizedIPTC;
	}

	@Override
	public MySQLCustomizedXMP getHandlerCustomizedXMP() {
		if (mhandlerCustomizedXMP == null)
		{
			mhandlerCustomizedXMP = new MySQLCustomizedXMP(this);
		}
		return mhandlerCustomizedXMP;
	}

	@Override
	public MySQLExternalTool getHandlerExternalTool() {
		if (mhandlerExternalTool == null)
		{
			mhandlerExternalTool = new MySQLExternalTool(this);
		}
		return mhandlerExternalTool;
	}

	@Override
	public MySQLGeneral getHandlerGeneral() {
		if (mhandlerGeneral == null)
		{
			mhandlerGeneral = new MySQLGeneral(this);
		}
		return mhandlerGeneral;
	}

	@Override
	public MySQLHandling getHandlerHandling() {
		if (mhandlerHandling == null)
		{
			mhandlerHandling = new MySQLHandling(this);
		}
		return mhandlerHandling;
	}

	@Override
	public MySQLHandlingEvent getHandlerHandlingEvent() {
		if (mhandlerHandlingEvent == null)
		{
			mhandlerHandlingEvent = new MySQLHandlingEvent(this);
		}
		return mhandlerHandlingEvent;
	}

	@Override
	public MySQLHistory getHandlerHistory() {
		if (mhandlerHist == null)
		{
			mhandlerHist = new MySQLHistory(this);
		}
		return mhandlerHist;
	}

	@Override
	public List<? extends ACorbitDBTable> getHandlers() {
		// Builds a new list on every call, creating any missing handler, and holds all 14 handlers
		// in a fixed order.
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
	public MySQLSession getHandlerSession() {
		if (mhandlerStatistics == null)
		{
			mhandlerStatistics = new MySQLSession(this);
		}
		return mhandlerStatistics;
	}

	@Override
	public MySQLSMTP getHandlerSMTP() {
		if (mhandlerSMTP == null)
		{
			mhandlerSMTP = new MySQLSMTP(this);
		}
		return mhandlerSMTP;
	}

	@Override
	public List<? extends ACorbitDBTable> getHandlersToBackup() {
		// Holds 10 handlers: handling, handling event, history and session are left out, so a
		// structural dumpDatabase writes no files for those tables.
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
	public MySQLSystemBucket getHandlerSystemBucket() {
		if (mhandlerSystemBucket == null)
		{
			mhandlerSystemBucket = new MySQLSystemBucket(this);
		}
		return mhandlerSystemBucket;
	}

	@Override
	public MySQLUser getHandlerUser() {
		if (mhandlerUser == null)
		{
			mhandlerUser = new MySQLUser(this);
		}
		return mhandlerUser;
	}

	@Override
	public MySQLWComponent getHandlerWComponent() {
		if (mhandlerWComponent == null)
		{
			mhandlerWComponent = new MySQLWComponent(this);
		}
		return mhandlerWComponent;
	}

	@Override
	public MySQLWorkflow getHandlerWorkflow() {
		if (mhandlerWorkflow == null)
		{
			mhandlerWorkflow = new MySQLWorkflow(this);
		}
		return mhandlerWorkflow;
	}

	@Override
	public String getSQLLimit(int iLimitResult) {
		// Add LIMIT
		return "LIMIT "+iLimitResult;
	}

	/**
	 * Runs the statements that dumpDatabase wrote to fileTable with the mysql client found beside
	 * the dump executable. Failures are logged and thrown to the caller.
	 */
	@Override
	public void restoreTable(String strTableName, File fileTable) throws SQLException {
		// The client is "mysql" in the dump executable's folder, so "/opt/mysql/bin/mysqldump"
		// gives "/opt/mysql/bin/mysql"; a dump path with no parent folder gives plain "mysql".
		String strClient = new File(new File(CorbitServer.getPrefManager().getDatabaseDumpExePath()).getParentFile(), "mysql").getPath();
		try
		{
			// The table file is fed to the client's standard input, and the schema is given as the
			// database to run it against.
			Process proc = getClientProcess(strClient, List.of(getService().getSchema())).redirectInput(fileTable).start();
			// A nonzero exit is thrown as an IOException, then logged and rethrown wrapped in a
			// SQLException by the catch below.
			if (CorbitServer.waitForProcess(proc, "Database restore") != 0)
				throw new IOException("Database restore exited with an error; "+fileTable);
		}
		catch (Exception ex)
		{
			LUtil.log(Level.SEVERE, "Could not restore table "+strTableName+" from file "+fileTable, ex);
			throw new SQLException("Could not restore table "+strTableName, ex);
		}
	}
}

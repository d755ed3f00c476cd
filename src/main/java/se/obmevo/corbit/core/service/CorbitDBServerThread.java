/*
 * Runs the embedded Derby database behind the server and hands out connections, statements and
 * per-table handler objects. Setup points Derby's home at the "_db" folder under the server root,
 * then initDB creates or updates the tables through their handlers, removes obsolete content and
 * deletes handled objects. The handler getters build each handler lazily and keep it in a field,
 * so all callers share one instance per table. Backup, export and restore call Derby's SYSCS_UTIL
 * system procedures on schema CORBIT, each on its own pooled connection. Stopping shuts the whole
 * Derby engine down unless a restore is running.
 */
package se.obmevo.corbit.core.service;

import com.bravea.util.FileUtil;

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
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.PooledConnection;

import org.apache.derby.jdbc.EmbeddedConnectionPoolDataSource;
import org.apache.derby.jdbc.EmbeddedDriver;

import se.obmevo.LogListener;
import se.obmevo.corbit.common.FTLogger;
import se.obmevo.corbit.core.util.ServerPropertiesManager;
import se.obmevo.corbit.db.AFTDatabaseTable;
import se.obmevo.corbit.db.FTStatement;
import se.obmevo.corbit.db.FTStreamedStatement;
import se.obmevo.corbit.db.impl.derby.FTConfig;
import se.obmevo.corbit.db.impl.derby.FTCustomizedIPTC;
import se.obmevo.corbit.db.impl.derby.FTCustomizedXMP;
import se.obmevo.corbit.db.impl.derby.FTExternalTool;
import se.obmevo.corbit.db.impl.derby.FTGeneral;
import se.obmevo.corbit.db.impl.derby.FTHandling;
import se.obmevo.corbit.db.impl.derby.FTHandlingEvent;
import se.obmevo.corbit.db.impl.derby.FTHistory;
import se.obmevo.corbit.db.impl.derby.FTSMTP;
import se.obmevo.corbit.db.impl.derby.FTSession;
import se.obmevo.corbit.db.impl.derby.FTSystemBucket;
import se.obmevo.corbit.db.impl.derby.FTUser;
import se.obmevo.corbit.db.impl.derby.FTWComponent;
import se.obmevo.corbit.db.impl.derby.FTWorkflow;
import se.obmevo.corbit.service.util.CorbitServerUtil;
import se.obmevo.core.LUtil;

public class CorbitDBServerThread extends ACorbitServiceThread {
    /**
     * Database kind selected by TYPE; the switches in doStart, doStop and getConnection act only
     * on this value.
     */
    public static final int TYPE_DERBY = 1;

    public static final int TYPE = TYPE_DERBY;

    /**
     * Created on first use by getDerbyPool; every connection this class opens comes from it.
     */
    private EmbeddedConnectionPoolDataSource mpoolDerby;

    private FTConfig mhandlerConfig;
    private FTExternalTool mhandlerExternalTool;
    private FTGeneral mhandlerGeneral;
    private FTHandling mhandlerHandling;
    private FTHandlingEvent mhandlerHandlingEvent;
    private FTHistory mhandlerHist;
    /**
     * Holds the handler returned by getHandlerSession.
     */
    private FTSession mhandlerStatistics;
    private FTSMTP mhandlerSMTP;
    private FTSystemBucket mhandlerSystemBucket;
    private FTCustomizedIPTC mhandlerCustomizedIPTC;
    private FTCustomizedXMP mhandlerCustomizedXMP;
    private FTUser mhandlerUser;
    private FTWorkflow mhandlerWorkflow;
    private FTWComponent mhandlerWComponent;

    public CorbitDBServerThread(final CorbitDBServer service) {
        super(service);
    }

    /**
     * The logger ID is always a fresh random UUID. The name is the current time in the form
     * HH.mm.ss (SSS) followed by strName made file-name safe, or by the UUID when strName is null
     * or empty; strName "Initialization" gives a name like "09.15.02 (417) Initialization".
     */
    public static FTLogger createLogger(final String strName) {
        final String strID = UUID.randomUUID().toString();

        return new FTLogger(strID, "db",
                LUtil.getTime("HH.mm.ss (SSS) ") + (strName != null && strName.length() >= 1 ? LUtil.string2safeFileName(strName) : strID));
    }

    /**
     * Only registers the Derby embedded driver; the database itself is first opened later, when
     * initDB asks for a statement.
     */
    @Override
    protected void doStart() {
        switch (TYPE) {
            case TYPE_DERBY:
                // Instantiating the driver registers it with the DriverManager
                new EmbeddedDriver();
                break;
        }
    }

    @Override
    protected void doSetup() {
        Properties props = null;
        File folderRoot = null;

        // These are the JVM-wide system properties, so the setting below affects every Derby use
        // in the process.
        props = System.getProperties();

        folderRoot = ServerPropertiesManager.getRootFolder();
        folderRoot = new File(folderRoot, "_db");

        LUtil.mkdirs(folderRoot, "755", this);
        // Derby looks for and creates the Corbit database under derby.system.home, so this is set
        // before initDB opens the first connection.
        props.setProperty("derby.system.home", folderRoot.getPath());

        CorbitServerUtil.systemOut("Database server will use '" + folderRoot.getPath() + "' as root folder");
        if (isLogging(Level.INFO)) {
            log(Level.INFO, "Database server will use <b>" + folderRoot.getPath() + "</b> as root folder");
        }

        // Failures inside initDB are logged there and not thrown, so setup finishes even when
        // table creation fails.
        initDB();

        props = null;
        folderRoot = null;
    }

    @Override
    protected void doStop() {
        switch (TYPE) {
            case TYPE_DERBY:
                try {
                    // Derby is left running during a restore; doRestore in
                    // CorbitSystemBackupServer sets this flag before its restore thread starts.
                    if (!CorbitServerUtil.getServer().isRestoring()) {
                        getDerbyPool().setShutdownDatabase("shutdown");
                        // A connection URL with no database name and shutdown=true stops the whole
                        // Derby engine, not only the Corbit database.
                        DriverManager.getConnection("jdbc:derby:;shutdown=true");
                    }
                } catch (Exception e) {
                    // Derby reports a successful system-wide shutdown by throwing an SQLException
                    // with state XJ015 and error code 50000, so that case is the normal result and
                    // is logged at INFO.
                    if (e instanceof SQLException && ((SQLException) e).getErrorCode() == 50000
                            && "XJ015".equals(((SQLException) e).getSQLState())) {
                        log(Level.INFO, "Database shut down as expected");
                    } else {
                        if (isLogging(Level.SEVERE)) {
                            log(Level.SEVERE, "Database server could not shutdown", e);
                        }
                    }
                }
                break;
        }
    }

    /**
     * When fComplete is false, each table from getHandlerToBackup is exported to fileDump as
     * "<table>.tab". When fComplete is true, Derby's online backup copies the whole database into
     * the fileDump folder. A failing table is logged and does not stop the export of the others; a
     * failing complete backup is logged and thrown.
     */
    public void dumpDatabase(final boolean fComplete, final File fileDump) throws SQLException {
        CallableStatement cs = null;
        PooledConnection pc = null;

        // Partial mode opens and closes one pooled connection per table inside the loop, so a
        // failure on one table does not stop the next.
        if (!fComplete) {
            // Only the tables from getHandlerToBackup are exported, so handling, handling event,
            // history and session data are not part of a partial dump.
            for (AFTDatabaseTable tbl : getHandlerToBackup()) {
                try {
                    pc = getDerbyPool().getPooledConnection();
                    cs = pc.getConnection().prepareCall("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE(?,?,?,?,?,?)");

                    cs.setString(1, "CORBIT");
                    cs.setString(2, tbl.getTableName());
                    // For example, fileDump "/backup/x" and a table named USERS give the file
                    // "/backup/x/USERS.tab".
                    cs.setString(3, (new File(fileDump, tbl.getTableName() + ".tab")).getPath());
                    // Null column delimiter, character delimiter and codeset make Derby use its
                    // defaults; restoreTable passes the same nulls, so these files can be read
                    // back by it.
                    cs.setNull  (4, Types.CHAR);
                    cs.setNull  (5, Types.CHAR);
                    cs.setNull  (6, Types.VARCHAR);

                    cs.execute();
                } catch (Throwable e) {
                    LUtil.log(Level.SEVERE, "Could not save table " + tbl.getTableName(), e);
                } finally {
                    // Close errors are ignored, including the NullPointerException raised when the
                    // connection or statement was never created.
                    try { cs.close(); } catch (Exception e) { /* Do nothing */ }
                    try { pc.close(); } catch (Exception e) { /* Do nothing */ }
                }
            }
        } else {
            try {
                pc = getDerbyPool().getPooledConnection();
                // Derby's online backup runs while the database stays in use and writes the copy
                // into a folder named after the database inside fileDump.
                cs = pc.getConnection().prepareCall("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)");
                cs.setString(1, fileDump.getPath());
                cs.execute();
            } catch (Throwable e) {
                LUtil.log(Level.SEVERE, "Could not save database", e);
                // Unlike the partial mode, a failure here ends the dump and reaches the caller.
                throw new SQLException("Could not save database", e);
            } finally {
                try { cs.close(); } catch (Exception e) { /* Do nothing */ }
                try { pc.close(); } catch (Exception e) { /* Do nothing */ }
            }
        }
    }

    /**
     * Export errors are logged and thrown, so the temp file is returned only when the export
     * succeeded.
     */
    public File exportTable(final String strTableName) throws IOException {
        final File fileExport = FileUtil.createTempFile("Corbit-" + strTableName, ".tbl");
        CallableStatement cs = null;
        PooledConnection pc = null;

        try {
            pc = getDerbyPool().getPooledConnection();
            // Same export call and default delimiters as the partial dump in dumpDatabase, but for
            // one table and into the temp file.
            cs = pc.getConnection().prepareCall("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE(?,?,?,?,?,?)");

            cs.setString(1, "CORBIT");
            cs.setString(2, strTableName);
            cs.setString(3, fileExport.getPath());
            cs.setNull  (4, Types.CHAR);
            cs.setNull  (5, Types.CHAR);
            cs.setNull  (6, Types.VARCHAR);

            cs.execute();
        } catch (Throwable e) {
            LUtil.log(Level.SEVERE, "Could not export table " + strTableName, e);
            throw new IOException("Could not export table " + strTableName, e);
        } finally {
            try { cs.close(); } catch (Exception e) { /* Do nothing */ }
            try { pc.close(); } catch (Exception e) { /* Do nothing */ }
        }

        return fileExport;
    }

    /**
     * Each call takes a new pooled connection; the returned Connection belongs to the caller, who
     * closes it when done.
     */
    public Connection getConnection() throws SQLException {
        switch (TYPE) {
            case TYPE_DERBY:
                return getDerbyPool().getPooledConnection().getConnection();
        }

        // Reached only for a TYPE other than TYPE_DERBY.
        return null;
    }

    /**
     * The create attribute makes Derby create the Corbit database on the first connection if it
     * does not exist yet, and simply open it otherwise.
     */
    private EmbeddedConnectionPoolDataSource getDerbyPool() {
        if (mpoolDerby == null) {
            mpoolDerby = new EmbeddedConnectionPoolDataSource();

            mpoolDerby.setDatabaseName("Corbit");
            mpoolDerby.setCreateDatabase("create");
        }

        return mpoolDerby;
    }

    /**
     * Like every getHandler method, creates the handler on first call, passing this server thread,
     * and returns the same instance afterwards.
     */
    public FTConfig getHandlerConfig() {
        if (mhandlerConfig == null) {
            mhandlerConfig = new FTConfig(this);
        }

        return mhandlerConfig;
    }

    public FTCustomizedIPTC getHandlerCustomizedIPTC() {
        if (mhandlerCustomizedIPTC == null) {
            mhandlerCustomizedIPTC = new FTCustomizedIPTC(this);
        }

        return mhandlerCustomizedIPTC;
    }

    public FTCustomizedXMP getHandlerCustomizedXMP() {
        if (mhandlerCustomizedXMP == null) {
            mhandlerCustomizedXMP = new FTCustomizedXMP(this);
        }

        return mhandlerCustomizedXMP;
    }

    public FTExternalTool getHandlerExternalTool() {
        if (mhandlerExternalTool == null) {
            mhandlerExternalTool = new FTExternalTool(this);
        }

        return mhandlerExternalTool;
    }

    /**
     * The general handler is in none of the three handler lists; initDB calls it on its own before
     * the tables are set up.
     */
    public FTGeneral getHandlerGeneral() {
        if (mhandlerGeneral == null) {
            mhandlerGeneral = new FTGeneral(this);
        }

        return mhandlerGeneral;
    }

    public FTHandling getHandlerHandling() {
        if (mhandlerHandling == null) {
            mhandlerHandling = new FTHandling(this);
        }

        return mhandlerHandling;
    }

    public FTHandlingEvent getHandlerHandlingEvent() {
        if (mhandlerHandlingEvent == null) {
            mhandlerHandlingEvent = new FTHandlingEvent(this);
        }

        return mhandlerHandlingEvent;
    }

    public FTHistory getHandlerHistory() {
        if (mhandlerHist == null) {
            mhandlerHist = new FTHistory(this);
        }

        return mhandlerHist;
    }

    /**
     * initDB creates or updates the tables in this order; thirteen handlers, the general handler
     * excluded.
     */
    public List<AFTDatabaseTable> getHandlers() {
        final List<AFTDatabaseTable> lstHandler = new ArrayList<AFTDatabaseTable>();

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
        lstHandler.add(getHandlerSystemBucket());
        lstHandler.add(getHandlerCustomizedIPTC());
        lstHandler.add(getHandlerCustomizedXMP());

        return lstHandler;
    }

    /**
     * Same thirteen handlers as getHandlers but with handling event placed before handling; initDB
     * calls possiblyRemove in this order.
     */
    public List<AFTDatabaseTable> getHandlersToRemove() {
        final List<AFTDatabaseTable> lstHandler = new ArrayList<AFTDatabaseTable>();

        lstHandler.add(getHandlerConfig());
        lstHandler.add(getHandlerExternalTool());
        lstHandler.add(getHandlerWorkflow());
        lstHandler.add(getHandlerWComponent());
        lstHandler.add(getHandlerHandlingEvent());
        lstHandler.add(getHandlerHandling());
        lstHandler.add(getHandlerHistory());
        lstHandler.add(getHandlerUser());
        lstHandler.add(getHandlerSession());
        lstHandler.add(getHandlerSMTP());
        lstHandler.add(getHandlerSystemBucket());
        lstHandler.add(getHandlerCustomizedIPTC());
        lstHandler.add(getHandlerCustomizedXMP());

        return lstHandler;
    }

    /**
     * Nine handlers; a partial dumpDatabase exports only these tables.
     */
    public List<AFTDatabaseTable> getHandlerToBackup() {
        final List<AFTDatabaseTable> lstHandler = new ArrayList<AFTDatabaseTable>();

        lstHandler.add(getHandlerConfig());
        lstHandler.add(getHandlerExternalTool());
        lstHandler.add(getHandlerWorkflow());
        lstHandler.add(getHandlerWComponent());
        lstHandler.add(getHandlerUser());
        lstHandler.add(getHandlerSMTP());
        lstHandler.add(getHandlerSystemBucket());
        lstHandler.add(getHandlerCustomizedIPTC());
        lstHandler.add(getHandlerCustomizedXMP());

        return lstHandler;
    }

    public FTSession getHandlerSession() {
        if (mhandlerStatistics == null) {
            mhandlerStatistics = new FTSession(this);
        }

        return mhandlerStatistics;
    }

    public FTSMTP getHandlerSMTP() {
        if (mhandlerSMTP == null) {
            mhandlerSMTP = new FTSMTP(this);
        }

        return mhandlerSMTP;
    }

    public FTSystemBucket getHandlerSystemBucket() {
        if (mhandlerSystemBucket == null) {
            mhandlerSystemBucket = new FTSystemBucket(this);
        }

        return mhandlerSystemBucket;
    }

    public FTUser getHandlerUser() {
        if (mhandlerUser == null) {
            mhandlerUser = new FTUser(this);
        }

        return mhandlerUser;
    }

    public FTWComponent getHandlerWComponent() {
        if (mhandlerWComponent == null) {
            mhandlerWComponent = new FTWComponent(this);
        }

        return mhandlerWComponent;
    }

    public FTWorkflow getHandlerWorkflow() {
        if (mhandlerWorkflow == null) {
            mhandlerWorkflow = new FTWorkflow(this);
        }

        return mhandlerWorkflow;
    }

    public FTStatement getStatement() throws SQLException {
        return getStatement(null, false);
    }

    /**
     * Opens a new connection for the statement; a failure is logged and rethrown, and a null
     * result becomes an SQLException, so this never returns null.
     */
    public FTStatement getStatement(final LogListener logger, final boolean fAutoCloseLogger) throws SQLException {
        FTStatement stmt = null;

        try {
            stmt = getStatement(getConnection(), logger, fAutoCloseLogger);
        } catch (SQLException e) {
            log(Level.SEVERE, "Could not create database statement", e);
            throw e;
        }

        if (stmt == null) {
            throw new SQLException("Database statement could not be created");
        }

        return stmt;
    }

    /**
     * Same as the LogListener variant, but logs through a java.util.logging Logger under strLogID.
     */
    public FTStatement getStatement(final Logger logger, final String strLogID, final boolean fAutoCloseLogger) throws SQLException {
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

    public FTStatement getStatement(final Connection conn, final LogListener logger, final boolean fAutoCloseLogger) throws SQLException {
        FTStatement stmt = null;

        // A closed connection is refused here rather than failing later when the statement runs.
        if (conn.isClosed()) {
            throw new SQLException("Connection is closed");
        }

        stmt = new FTStatement(conn, logger, fAutoCloseLogger);

        return stmt;
    }

    public FTStatement getStatement(final Connection conn, final Logger logger, final String strLogID, final boolean fAutoCloseLogger) throws SQLException {
        FTStatement stmt = null;

        if (conn.isClosed()) {
            throw new SQLException("Connection is closed");
        }

        stmt = new FTStatement(conn, logger, strLogID, fAutoCloseLogger);

        return stmt;
    }

    /**
     * Unlike getStatement, a connection failure is only logged and this returns null, so callers
     * check the result.
     */
    public FTStatement getStreamedStatement(final LogListener logger) {
        FTStatement stmt = null;

        try {
            stmt = getStreamedStatement(getConnection(), logger);
        } catch (SQLException e) {
            log(Level.SEVERE, "Could not create database statement", e);
        }

        return stmt;
    }

    public FTStatement getStreamedStatement(final Connection conn, final LogListener logger) throws SQLException {
        FTStatement stmt = null;

        if (conn.isClosed()) {
            throw new SQLException("Connection is closed");
        }

        // Handed back through the FTStatement type.
        stmt = new FTStreamedStatement(conn, logger);

        return stmt;
    }

    /**
     * Called from doSetup. All steps share one statement, whose logger is closed with it because
     * fAutoCloseLogger is true.
     */
    private void initDB() {
        FTStatement statement = null;

        try {
            if (isLogging(Level.FINER)) { log(Level.FINER, "Initializing database..."); }

            statement = getStatement(createLogger("Initialization"), true);

            // The general handler works on the same statement before any table handler does.
            getHandlerGeneral().initialize(statement, this);

            if (isLogging(Level.FINER)) { log(Level.FINER, "General initializing is done, updating individual tables..."); }

            for (AFTDatabaseTable handler : getHandlers()) {
                // For each table, initiate is called only after createOrUpdate has returned for
                // that table.
                handler.createOrUpdate(statement, this);
                handler.initiate();

                if (isLogging(Level.FINER)) { log(Level.FINER, "... table " + handler.getTableName() + " is initialized"); }
            }

            // Removal starts only after all thirteen tables have been created or updated.
            for (AFTDatabaseTable handler : getHandlersToRemove()) {
                handler.possiblyRemove(statement, this);
            }

            getHandlerGeneral().logTablesDescription(statement);
            getHandlerHandling().deleteHandledObjects(statement.getLogger1());
        } catch (SQLException e) {
            if (isLogging(Level.SEVERE)) { log(Level.SEVERE, "Could not create database content", e); }
            if (isLogging(Level.INFO)) { log(Level.INFO, "Initializing of database is done"); }
        } finally {
            // If getStatement failed, statement is null and the exception from close is ignored.
            try { statement.close(); } catch (Exception e) { /* Do nothing */ }
            statement = null;
        }
    }

    /**
     * Loads the file into schema CORBIT using the default delimiters that the export methods
     * write. Errors are logged and thrown.
     */
    public void restoreTable(final String strTableName, final File fileTable) throws SQLException {
        CallableStatement cs = null;
        PooledConnection pc = null;

        try {
            pc = getDerbyPool().getPooledConnection();
            // SYSCS_IMPORT_TABLE takes schema, table, file, column delimiter, character delimiter,
            // codeset and a replace flag.
            cs = pc.getConnection().prepareCall("CALL SYSCS_UTIL.SYSCS_IMPORT_TABLE(?,?,?,?,?,?,?)");

            cs.setString(1, "CORBIT");
            cs.setString(2, strTableName);
            cs.setString(3, fileTable.getPath());
            cs.setNull  (4, Types.CHAR);
            cs.setNull  (5, Types.CHAR);
            cs.setNull  (6, Types.VARCHAR);
            // A nonzero replace flag makes Derby delete all existing rows of the table before
            // loading the file, so afterwards the table holds only the file's rows.
            cs.setInt   (7, 1);

            cs.execute();
        } catch (Throwable e) {
            LUtil.log(Level.SEVERE, "Could not restore table " + strTableName + " from file " + fileTable, e);
            throw new SQLException("Could not restore table " + strTableName, e);
        } finally {
            try { cs.close(); } catch (Exception e) { /* Do nothing */ }
            try { pc.close(); } catch (Exception e) { /* Do nothing */ }
        }
    }
}

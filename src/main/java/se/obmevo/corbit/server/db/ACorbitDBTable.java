package se.obmevo.corbit.server.db;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import se.obmevo.LogListener;
import se.obmevo.corbit.common.FTLogger;
import se.obmevo.corbit.common.IDatabaseModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.service.ACorbitDBServerThread;
import se.obmevo.core.LUtil;

/**
 * <p>
 * The abstract base class for database tables. The class both defines the data access for the table
 * and the actual table definition.
 * </p>
 * 
 * <p>
 * Whenever the database needs to be changed execute the following steps:
 * <ol>
 * <li>Increase the version returned by {@link #getCurrentVersion()}</li>
 * <li>Update the way the table is created in
 * {@link #getCreateTableSQL()}
 * <li>Add SQL needed to change the new table(s) to the current version within
 * {@link #updateTableFromVersion(int, FTStatement)}</li>
 * </ol>
 * The system will discover the need to change and do so for the first access to a system with a
 * different version. So, when changing the database model there is a need to test this change with
 * all non-trivial releases in order to ensure the update will work.
 * </p>
 */
public abstract class ACorbitDBTable<E extends IDatabaseModel> {

	/** Simple date formatter used to parse/format dates on the correct format */
	protected static final SimpleDateFormat mdfDate = new SimpleDateFormat("yyyy-MM-dd");

	/** Simple date formatter used to parse/format timestamps on the correct format */
	protected static final SimpleDateFormat mdfTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/** The database service that is running this table */
	private ACorbitDBServerThread mthrParent;

	/** Own logging object */
	private FTLogger mlogger;

	/** Set when the table has been successfully created */
	private boolean mfCreated;

	/**
	 * Creates a new table object.
	 * 
	 * @param thrParent
	 *            The database service that is executing this object
	 */
	public ACorbitDBTable(ACorbitDBServerThread thrParent) {
		super();
		mthrParent = thrParent;
	}

	/**
	 * Creates or updates the tables or any other objects that need checking.
	 * 
	 * @param statement
	 * @param logger
	 */
	public void createOrUpdate(FTStatement statement, LogListener logger) {
		// Version comparison
		int iVersionCurrent = getCurrentVersion();
		int iVersionDB = getRunningVersion(statement); // -1 = does not exist

		// Both log sinks are optional; each is checked for null before use.
		if (logger != null && logger.isLogging(Level.INFO))
			logger.log(Level.INFO, "Comparing table " + getTableName() + ", existing version: " + iVersionDB
					+ ", source version: " + iVersionCurrent);

		// A running version of -1 means no version is recorded, so the table is built directly
		// from getCreateTableSQL() and stamped with the current version, skipping every upgrade
		// step.
		if (iVersionDB == -1) {
			try {
				// Create table
				if (createTable(statement)) {
					if (logger != null && logger.isLogging(Level.INFO))
						logger.log(Level.INFO, "Created table " + getTableName());

					// The version is stored only after every create statement has run. Any
					// exception skips this, so the next run tries to create the table again.
					updateVersionInfo(iVersionCurrent, statement);
				} else {
					if (logger != null && logger.isLogging(Level.SEVERE))
						logger.log(Level.SEVERE, "Could not create table " + getTableName());
				}
			} catch (Exception e) {
				if (statement != null) {
					statement
							.doLog(Level.SEVERE, "Could not fully create the table <b>" + getTableName() + "</b>", e);
				}

				if (logger != null) {
					logger.log(Level.SEVERE, "Could not fully create the table <b>" + getTableName() + "</b>", e);
				}
			}
		} else if (iVersionDB != iVersionCurrent) {
			try {
				// The version returned here, not getCurrentVersion(), is what gets stored, so an
				// upgrade that stops at an intermediate version is recorded as that version. If
				// this throws SQLException the stored version stays unchanged and the upgrade is
				// retried from the old version on the next run. Other exceptions are not caught
				// here and leave this method.
				iVersionCurrent = updateTableFromVersion(iVersionDB, statement);
				updateVersionInfo(iVersionCurrent, statement);

				if (logger != null && logger.isLogging(Level.INFO)) {
					logger.log(Level.INFO, "Updated table " + getTableName());
				}
			} catch (SQLException e) {
				if (statement != null) {
					statement.doLog(Level.SEVERE, "Could not update the table <b>" + getTableName() + "</b>", e);
				}

				if (logger != null && logger.isLogging(Level.SEVERE)) {
					logger.log(Level.SEVERE, "Could not update the table <b>" + getTableName() + "</b>", e);
				}
			}
		}
	}

	/**
	 * This uses its own statement from the database server, not the caller's, and closes it even
	 * when the delete fails. Errors raised while closing are ignored.
	 */
	protected void clearTable() throws SQLException {
		// Delete all rows from the table
		FTStatement stmt = null;

		try {
			stmt = CorbitServer.getDBServer().getStatement("CLEAR " + getTableName(), true);
			stmt.executeUpdate("DELETE FROM " + getSchemaAndTable());
		} finally {
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception e) {
				}
		}
	}

	/**
	 * Creates the table if it does not exists.
	 * 
	 * @param statement
	 * @return true once the table has been created.
	 * @throws SQLException
	 */
	private boolean createTable(FTStatement statement) throws SQLException {
		List<String> lstQuery = getCreateTableSQL();

		boolean fCreated = false;

		// Statements run in list order. A failing one throws out of the loop, so the remaining
		// statements are skipped and the table is not marked created.
		for (String strQuery : lstQuery) {
			statement.execute(strQuery);
		}

		fCreated = true;

		tableCreated();

		lstQuery = null;

		return fCreated;
	}

	public final List<List<DBColVaue>> exportAll(FTStatement stmt) throws SQLException, IOException {
		List<List<DBColVaue>> lst = new ArrayList<List<DBColVaue>>();

		ResultSet rset = null;
		String strQuery = null;

		try {
			CorbitServer.systemLog("Exports table " + getTableName());
			strQuery = "SELECT * FROM " + getSchemaAndTable();
			rset = stmt.executeQuery(strQuery);

			// A null result set yields an empty list.
			while (rset != null && rset.next()) {
				lst.add(exportRow(rset));
			}
		} finally {
			if (rset != null)
				try {
					rset.close();
				} catch (Exception e) {
				}
		}

		rset = null;
		strQuery = null;

		return lst;
	}

	public List<DBColVaue> exportRow(ResultSet rset) throws SQLException, IOException {
		List<DBColVaue> lstRow = new ArrayList<DBColVaue>();
		Object objValue = null;

		// JDBC column indexes start at 1, hence i + 1 throughout.
		int iColumnCount = rset.getMetaData().getColumnCount();
		for (int i = 0; i < iColumnCount; i++) {
			objValue = rset.getObject(i + 1);

			if (objValue != null) {
				// CLOB values are read into Strings and BLOB values into byte arrays so that the
				// exported row holds plain values rather than driver LOB objects.
				switch (rset.getMetaData().getColumnType(i + 1)) {
				case Types.CLOB:
					objValue = getClobText((Clob) objValue);
					break;
				case Types.BLOB:
					objValue = ((Blob) objValue).getBytes(1, (int) ((Blob) objValue).length());
					break;
				}
			}

			// The name and the java.sql.Types code come from the result set metadata. importValue
			// later uses the type to choose the setter.
			lstRow.add(new DBColVaue(rset.getMetaData().getColumnName(i + 1), rset.getMetaData().getColumnType(i + 1),
					objValue));
		}

		return lstRow;
	}

	protected String getClobText(Clob clob) throws IOException, SQLException {
		if (clob == null) {
			return null;
		} else {
			StringBuilder sb = new StringBuilder();
			// The content is read in chunks of 1024 characters until the end of the stream.
			char[] buffer = new char[1024];
			int iRead;
			try (Reader reader = clob.getCharacterStream();
					BufferedReader br = new BufferedReader(reader)) {

				while ((iRead = br.read(buffer)) != -1) {
					sb.append(buffer, 0, iRead);
				}
			}

			return sb.toString();
		}
	}

	protected String getClobText(Blob blob) throws IOException, SQLException {
		if (blob == null) {
			return null;
		} else {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int iRead;
			try (InputStream reader = blob.getBinaryStream();
					BufferedInputStream br = new BufferedInputStream(reader)) {

				while ((iRead = br.read(buffer)) != -1) {
					out.write(buffer, 0, iRead);
				}
			}

			// The bytes are decoded with the platform default charset.
			return out.toString();
		}
	}

	/**
	 * Returns the complete SQL needed to create this table.
	 * 
	 * @return
	 */
	protected abstract List<String> getCreateTableSQL();

	/**
	 * Returns the current date in the correct format
	 * 
	 * @return
	 */
	protected String getCurrentDate() {
		return getDate(new Date());
	}

	/**
	 * Returns the current time in the correct format
	 * 
	 * @return
	 */
	protected String getCurrentTime() {
		return getTime(new Date());
	}

	/**
	 * Returns the current table version.
	 * 
	 * @return
	 */
	protected abstract int getCurrentVersion();

	/**
	 * Formates the provided time as a date.
	 * 
	 * @param time
	 * @return
	 */
	protected String getDate(Date time) {
		return mdfDate.format(time);
	}

	/**
	 * Returns the name of the auto-generated column, if any.
	 * 
	 * @return null if there is no auto-generated column, otherwise the column name.
	 */
	protected String getGeneratedColumn() {
		// Returns null by default, meaning the table has no generated column. Subclasses override
		// this to name one.
		return null;
	}

	/**
	 * Returns the log file name.
	 * 
	 * @return
	 */
	public String getLogFileName() {
		return getClass().getName();
	}

	/**
	 * Returns the name of the log subfolder.
	 * 
	 * @return
	 */
	public String getLogFolder() {
		// Each table gets its own folder, e.g. table "users" logs under "db/table/users".
		return "db/table/" + getTableName();
	}

	/**
	 * Returns the object that is currently used as the logger.
	 * 
	 * @return
	 */
	public FTLogger getLogger() {
		// The logger is created on first use and reused afterwards.
		if (mlogger == null)
			mlogger = new FTLogger(getLogID(), getLogFolder(), getLogFileName());

		return mlogger;
	}

	/**
	 * Returns the identifier used by the logging object.
	 * 
	 * @return
	 */
	public String getLogID() {
		return getClass().getName();
	}

	/**
	 * Returns the service that is executing this object
	 * 
	 * @return
	 */
	public ACorbitDBServerThread getParent() {
		return mthrParent;
	}

	/**
	 * Returns the version of the database model.
	 * 
	 * @param statement
	 * 
	 * @return
	 */
	protected int getRunningVersion(FTStatement statement) {
		// The lookup is keyed by table name alone, not by schema.
		return getParent().getHandlerGeneral().getTableVersion(statement, getTableName());
	}

	/**
	 * Returns the table name.
	 * 
	 * @return
	 */
	public abstract String getTableName();

	/**
	 * Formates the provided time as a timestamp.
	 * 
	 * @param time
	 * @return
	 */
	protected String getTime(Date time) {
		return mdfTimestamp.format(time);
	}

	/**
	 * Formates the provided time as a timestamp.
	 * 
	 * @param time
	 * @return
	 */
	protected String getTime(long time) {
		return getTime(new Date(time));
	}

	/**
	 * Returns the schema name of the service.
	 * 
	 * @return
	 */
	public final String getSchema() {
		return getParent().getService().getSchema();
	}

	/**
	 * Returns "schema.tablename" that the table is stored in.
	 * 
	 * @return
	 */
	public final String getSchemaAndTable() {
		// For example, schema "app" and table "users" give "app.users".
		return getSchema() + "." + getTableName();
	}

	public void importAll(List<List<DBColVaue>> lstData) throws SQLException {
		FTStatement stmt = null;
		PreparedStatement prep = null;

		StringBuffer strSQL = new StringBuffer();
		boolean fFirst = false;
		int iIndex;
		StringBuffer strLog = new StringBuffer();

		try {
			CorbitServer.systemLog("Imports table " + getTableName() + ", rows: "
					+ (lstData == null ? "-" : lstData.size()));
			stmt = CorbitServer.getDBServer().getStatement("IMPORT " + getTableName(), true);
			// All existing rows are deleted before anything is inserted, even when lstData is null
			// or empty. Importing an empty list therefore leaves the table empty.
			clearTable();

			if (lstData != null && !lstData.isEmpty()) {
				// Compose import SQL
				strSQL.append("INSERT INTO ").append(getSchemaAndTable());
				strSQL.append(" (");

				fFirst = true;

				// The column list and the placeholders come from the first row only. Values are
				// bound by position, so every row must hold the same columns in the same order.
				for (DBColVaue cv : lstData.get(0)) {
					if (!fFirst)
						strSQL.append(", ");
					fFirst = false;

					strSQL.append(cv.getColName());
				}

				strSQL.append(") VALUES (");

				fFirst = true;

				for (DBColVaue cv : lstData.get(0)) {
					if (!fFirst)
						strSQL.append(", ");
					fFirst = false;

					strSQL.append("?");
				}

				strSQL.append(")");

				strLog.append("<p style=\"color:blue\">").append(strSQL).append("</p>");

				// Insert data
				fFirst = true;
				for (List<DBColVaue> lstT : lstData) {
					// Import single row
					prep = stmt.getPreparedStatement(strSQL.toString());

					iIndex = 1;

					// Column names, SQL types and value classes are logged for the first row only.
					if (fFirst)
						strLog.append("<ol>");

					for (DBColVaue cv : lstT) {
						if (fFirst) {
							strLog.append("<li>");

							strLog.append(cv.getColName()).append("; ").append(cv.getSQLType()).append("; ")
									.append((cv.getValue() == null ? "[NULL]" : cv.getValue().getClass()));

							strLog.append("</li>");
						}

						try {
							importValue(prep, iIndex, cv);
						} catch (Exception e) {
							throw new SQLException("Could not import column " + cv.getColName(), e);
						}
						iIndex++;
					}

					if (fFirst) {
						strLog.append("</ol>");
						CorbitServer.systemLog("Imports table row " + strLog.toString());
					}

					fFirst = false;
					stmt.executePreparedStatementUpdate();
				}
			}
		} finally {
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception e) {
				}
		}

		stmt = null;
	}

	/**
	 * Imports a single value to the database.
	 * 
	 * @param prep
	 * @param iIndex
	 * @param cv
	 * @throws SQLException
	 */
	protected void importValue(PreparedStatement prep, int iIndex, DBColVaue cv) throws SQLException {
		// An override that returns true takes over binding this column completely, and the switch
		// below is skipped.
		if (importValueImpl(prep, iIndex, cv)) {
			// The import method has been overridden, thus we don't need the "else"
		} else {
			if (cv.getValue() == null) {
				prep.setNull(iIndex, cv.getSQLType());
				return;
			}

			// Each SQL type expects a fixed Java class: BIGINT Long; BINARY, TINYINT, SMALLINT
			// and INTEGER Integer; BIT Integer or Boolean; DECIMAL BigDecimal or Double; DOUBLE
			// Double; FLOAT Float; BLOB byte[]; character types String. A type not listed here
			// binds nothing.
			switch (cv.getSQLType()) {
			case Types.BIGINT:
				prep.setLong(iIndex, ((Long) cv.getValue()).longValue());
				break;
			case Types.BINARY:
				prep.setInt(iIndex, ((Integer) cv.getValue()).intValue());
				break;
			case Types.BIT:
				if (cv.getValue() instanceof Boolean)
					prep.setBoolean(iIndex, (Boolean) cv.getValue());
				else
					prep.setInt(iIndex, ((Integer) cv.getValue()).intValue());
				break;
			case Types.BLOB:
				prep.setBytes(iIndex, (byte[]) cv.getValue());
				break;
			case Types.CLOB:
				// CLOB is bound from a String. This matches exportRow, which turns it into text.
				prep.setCharacterStream(
						iIndex,
						new StringReader(LUtil.filterDBValue((String) cv.getValue(),
								getParent().getDBType().equals("MySQL"), getParent().getDBType().equals("Derby"))));
				break;
			case Types.BOOLEAN:
				prep.setBoolean(iIndex, (Boolean) cv.getValue());
				break;
			case Types.CHAR:
				prep.setString(iIndex,
						LUtil.filterDBValue((String) cv.getValue(), getParent().getDBType().equals("MySQL"),
								getParent().getDBType().equals("Derby")));
				break;
			case Types.DATE:
				prep.setDate(iIndex, (java.sql.Date) cv.getValue());
				break;
			case Types.DECIMAL:
				if (cv.getValue() instanceof BigDecimal)
					prep.setBigDecimal(iIndex, (BigDecimal) cv.getValue());
				else
					prep.setDouble(iIndex, ((Double) cv.getValue()).doubleValue());
				break;
			case Types.DOUBLE:
				prep.setDouble(iIndex, ((Double) cv.getValue()).doubleValue());
				break;
			case Types.FLOAT:
				prep.setFloat(iIndex, ((Float) cv.getValue()).floatValue());
				break;
			case Types.INTEGER:
				prep.setInt(iIndex, ((Integer) cv.getValue()).intValue());
				break;
			case Types.LONGVARCHAR:
				prep.setString(iIndex,
						LUtil.filterDBValue((String) cv.getValue(), getParent().getDBType().equals("MySQL"),
								getParent().getDBType().equals("Derby")));
				break;
			case Types.SMALLINT:
				prep.setInt(iIndex, ((Integer) cv.getValue()).intValue());
				break;
			case Types.TIME:
				prep.setTime(iIndex, (Time) cv.getValue());
				break;
			case Types.TIMESTAMP:
				prep.setTimestamp(iIndex, (Timestamp) cv.getValue());
				break;
			case Types.TINYINT:
				prep.setInt(iIndex, ((Integer) cv.getValue()).intValue());
				break;
			case Types.VARCHAR:
				prep.setString(iIndex,
						LUtil.filterDBValue((String) cv.getValue(), getParent().getDBType().equals("MySQL"),
								getParent().getDBType().equals("Derby")));
				break;
			}
		}
	}

	/**
	 * Implementation of how to import a single value to the database.
	 * 
	 * @param prep
	 * @param iIndex
	 * @param cv
	 * @return true if the import was performed, otherwise false.
	 */
	protected boolean importValueImpl(PreparedStatement prep, int iIndex, DBColVaue cv) {
		return false;
	}

	/**
	 * Initialisation hook for subclasses; does nothing by default.
	 */
	public void initiate() {
		// Implement as needed
	}

	/**
	 * Returns true if the table has been created in this session, otherwise false.
	 * 
	 * @return
	 */
	public boolean isTableCreated() {
		// This is set only through tableCreated(), so a table that already existed or was only
		// upgraded in this run reports false.
		return mfCreated;
	}

	/**
	 * General logging method for this class. Subclasses can override
	 * {@link #getLogger()} in order to decide where the data shall reside.
	 * 
	 * @param level
	 * @param strMessage
	 * 
	 * @see se.obmevo.corbit.common.FTLogger
	 */
	public void log(Level level, String strMessage) {
		log(level, strMessage, null);
	}

	/**
	 * General logging method for this class. Subclasses can override
	 * {@link #getLogger()} in order to decide where the data shall reside.
	 * 
	 * @param level
	 * @param strMessage
	 * @param t
	 *            Thrown exception.
	 * 
	 * @see se.obmevo.corbit.common.FTLogger
	 */
	public void log(Level level, String strMessage, Throwable t) {
		if (getLogger() != null)
			getLogger().log(level, strMessage, t);
	}

	/**
	 * Returns null for a null or unparseable string. The accepted pattern is yyyy-MM-dd.
	 */
	protected Date parseDate(String strTimestamp) {
		if (strTimestamp == null || strTimestamp.length() < 0)
			return null;

		try {
			return mdfDate.parse(strTimestamp);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Returns null for a null or unparseable string. The accepted pattern is yyyy-MM-dd HH:mm:ss.
	 */
	protected Date parseTime(String strTimestamp) {
		if (strTimestamp == null || strTimestamp.length() < 0)
			return null;

		try {
			return mdfTimestamp.parse(strTimestamp);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Marks the table as created.
	 */
	protected void tableCreated() {
		mfCreated = true;
	}

	/**
	 * Updates the table from the provided version. Implement the required SQL code for all version
	 * steps. This method must be implement even when there will be no or only one data model
	 * changes.
	 * 
	 * @param iVersion
	 * @param statement
	 * @return The new version number.
	 * @throws SQLException
	 */
	protected abstract int updateTableFromVersion(int iVersion, FTStatement statement) throws SQLException;

	/**
	 * Updates the version of the table to the provided version number.
	 * 
	 * @param iVersion
	 * @param statement
	 */
	private void updateVersionInfo(int iVersion, FTStatement statement) {
		// Stores the version under the table name through the parent's general handler. The
		// version read back later by getRunningVersion comes from the same handler.
		getParent().getHandlerGeneral().updateTableVersion(statement, getTableName(), iVersion);
	}
}

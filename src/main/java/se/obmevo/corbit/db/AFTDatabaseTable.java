/*
 * Keeps one database table in step with the version declared in source. createOrUpdate reads the
 * stored version through the parent thread's general handler. It then either runs the subclass's
 * creation statements or its upgrade step, and records the resulting version. possiblyRemove moves
 * data from a legacy FT_ table into the CORBIT_ table and drops the legacy one. The date and
 * timestamp helpers share two static formats, so text columns written and read by any table use
 * the same patterns.
 */
package se.obmevo.corbit.db;

import com.bravea.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import se.obmevo.LogListener;
import se.obmevo.corbit.core.service.CorbitDBServerThread;

/**
 * Subclasses supply the table name, source version, creation statements and upgrade logic. This
 * class holds only the parent thread, which gives access to the general handler and to export and
 * restore.
 */
public abstract class AFTDatabaseTable {
	public AFTDatabaseTable(CorbitDBServerThread thrParent) {
		mthrParent = thrParent;
	}

	/**
	 * A stored version of -1 means the table is created, a different version means it is upgraded,
	 * and an equal version does nothing. Failures are logged to both the statement and the logger
	 * rather than thrown, so the caller goes on regardless.
	 */
	public void createOrUpdate(FTStatement statement, LogListener logger) {
		int iVersionCurrent = getCurrentVersion();
		int iVersionDB = getRunningVersion(statement);
		if (logger != null && logger.isLogging(Level.INFO)) {
			logger.log(Level.INFO, "Comparing table " + getTableName() + ", existing version: " + iVersionDB
					+ ", source version: " + iVersionCurrent);
		}
		if (iVersionDB == -1) {
			try {
				if (createTable(statement)) {
					if (logger != null && logger.isLogging(Level.INFO)) {
						logger.log(Level.INFO, "Created table " + getTableName());
					}
					// The version is recorded only after every creation statement has run. A
					// failure therefore leaves the stored value at -1, and the next call tries to
					// create the table again.
					updateVersionInfo(iVersionCurrent, statement);
				} else if (logger != null && logger.isLogging(Level.SEVERE)) {
					logger.log(Level.SEVERE, "Could not create table " + getTableName());
				}
			} catch (Exception e) {
				if (statement != null) {
					statement.doLog(Level.SEVERE, "Could not fully create the table <b>" + getTableName() + "</b>", e);
				}
				if (logger != null) {
					logger.log(Level.SEVERE, "Could not fully create the table <b>" + getTableName() + "</b>", e);
				}
			}
		} else if (iVersionDB != iVersionCurrent) {
			try {
				// The subclass returns the version it actually reached, and that value is stored
				// instead of the source version. For example, with stored 3 and source 5, an
				// upgrade returning 5 records 5.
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
	 * Statements run in list order, and the first one that fails throws and skips the rest. A true
	 * result therefore means every statement ran.
	 */
	private boolean createTable(FTStatement statement) throws SQLException {
		List<String> lstQuery = getCreateTableSQL();
		boolean fCreated = false;
		for (String strQuery : lstQuery) {
			statement.execute(strQuery);
		}
		fCreated = true;
		lstQuery = null;
		return fCreated;
	}

	/**
	 * readLine drops line terminators, so the text "a\nb" comes back as "ab". A read error returns
	 * whatever was gathered so far, and a null clob gives null.
	 */
	protected String getClobText(Clob clob) throws IOException, SQLException {
		if (clob == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		try (Reader reader = clob.getCharacterStream();
				BufferedReader br = new BufferedReader(reader)) {
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
		} catch (SQLException | IOException doNothing) {
		}
		return sb.toString();
	}

	protected abstract List<String> getCreateTableSQL();

	protected String getCurrentDate() {
		return getDate(new Date());
	}

	protected String getCurrentTime() {
		return getTime(new Date());
	}

	/**
	 * Version of the table as defined in the source, compared against the
	 * version stored in the database to decide whether the table must be
	 * created or updated.
	 */
	protected abstract int getCurrentVersion();

	protected String getDate(Date time) {
		return mdfDate.format(time);
	}

	protected String getGeneratedColumn() {
		return null;
	}

	public CorbitDBServerThread getParent() {
		return mthrParent;
	}

	/**
	 * createOrUpdate reads -1 from this as "no table"; possiblyRemove uses the same lookup for the
	 * legacy name.
	 */
	protected int getRunningVersion(FTStatement statement) {
		return getParent().getHandlerGeneral().getTableVersion(statement, getTableName());
	}

	public abstract String getTableName();

	protected String getTime(Date time) {
		return mdfTimestamp.format(time);
	}

	/**
	 * Tables live in the CORBIT schema, and this qualified name is used in generated SQL.
	 */
	public String getSchemaAndTable() {
		return "CORBIT." + getTableName();
	}

	public void initiate() {

	}

	/**
	 * Returns null instead of throwing for null or unparsable text; only the date pattern
	 * "yyyy-MM-dd" is accepted.
	 */
	protected Date parseDate(String strTimestamp) {
		if (strTimestamp == null || strTimestamp.length() < 0) {
			return null;
		}
		try {
			return mdfDate.parse(strTimestamp);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Like parseDate, but expects "yyyy-MM-dd HH:mm:ss".
	 */
	protected Date parseTime(String strTimestamp) {
		if (strTimestamp == null || strTimestamp.length() < 0) {
			return null;
		}
		try {
			return mdfTimestamp.parse(strTimestamp);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Old tables carried an FT_ prefix instead of CORBIT_. If such a table
	 * exists, its data is exported and restored into the new table, and the
	 * old table is dropped.
	 */
	public void possiblyRemove(FTStatement statement, LogListener logger) {
		String strFTTableName = null;
		try {
			// replaceAll swaps every occurrence, so CORBIT_USER becomes FT_USER.
			strFTTableName = getTableName().replaceAll("CORBIT_", "FT_");
			// Migration starts only when a version above zero is stored for the legacy name.
			if (getParent().getHandlerGeneral().getTableVersion(statement, strFTTableName) > 0) {
				if (logger != null && logger.isLogging(Level.FINER)) {
					logger.log(Level.FINER, "Has old FT table <b>" + strFTTableName + "</b> that needs to be converted");
				}
				// These tables are dropped without exporting their data
				if (!getTableName().equals("CORBIT_HANDLING") && !getTableName().equals("CORBIT_HANDLINGEVENT")
						&& !getTableName().equals("CORBIT_HISTORY")) {
					// Data moves through a file: it is exported from the old table, restored into
					// the new one, and the file is then deleted.
					File fileExport = getParent().exportTable(strFTTableName);
					if (logger != null && logger.isLogging(Level.FINER)) {
						logger.log(Level.FINER, "Exported old table data: " + fileExport.length() + " bytes");
					}
					getParent().restoreTable(getTableName(), fileExport);
					if (logger != null && logger.isLogging(Level.FINER)) {
						logger.log(Level.FINER, "Restored old table data to new table structure");
					}
					FileUtil.delete(fileExport);
					fileExport = null;
				} else {
					if (logger != null && logger.isLogging(Level.FINER)) {
						logger.log(Level.FINER, "Skips restoring old table data from " + strFTTableName);
					}
				}

				if (logger != null && logger.isLogging(Level.FINER)) {
					logger.log(Level.FINER, "Removes table " + strFTTableName + " from backstore");
				}
				// The legacy version entry is set to -1 before the drop, so a later call no longer
				// finds a version above zero and skips migration.
				getParent().getHandlerGeneral().updateTableVersion(statement, strFTTableName, -1);
				statement.executeUpdate("DROP TABLE CORBIT." + strFTTableName);
				if (logger != null && logger.isLogging(Level.FINER)) {
					logger.log(Level.FINER, "Old FT table " + strFTTableName + " is completely removed");
				}

				if (getGeneratedColumn() != null) {
					/*
					 * When restoring the data to this table the ID is
					 * generated, this means that the current MAX() + 1 needs to
					 * be set as the generated start.
					 */
					ResultSet rset = statement
							.executeQuery("SELECT MAX(" + getGeneratedColumn() + ") FROM " + getSchemaAndTable());
					// Restarts the generated column one past the largest value present. For
					// example, MAX 41 gives RESTART WITH 42, and an empty table, where MAX is NULL
					// and getInt returns 0, gives 1.
					int iMax = 0;
					while (rset.next()) {
						iMax = rset.getInt(1);
					}
					iMax++;
					statement.executeUpdate("ALTER TABLE " + getSchemaAndTable() + " ALTER COLUMN "
							+ getGeneratedColumn() + " RESTART WITH " + iMax);
					if (logger != null && logger.isLogging(Level.FINER)) {
						logger.log(Level.FINER, "Updated generated ID column start value to " + iMax);
					}
				}
			}
		} catch (Exception e) {
			// Any failure skips the remaining steps and is only logged. The name in the message is
			// null if getTableName itself failed.
			if (statement != null) {
				statement.doLog(Level.SEVERE,
						"Could not fully remove the table <b>" + strFTTableName + "</b>", e);
			}
			if (logger != null) {
				logger.log(Level.SEVERE,
						"Could not fully remove the table <b>" + strFTTableName + "</b>", e);
			}
		}
		strFTTableName = null;
	}

	protected abstract int updateTableFromVersion(int iVersionDB, FTStatement statement) throws SQLException;

	private void updateVersionInfo(int iVersion, FTStatement statement) {
		getParent().getHandlerGeneral().updateTableVersion(statement, getTableName(), iVersion);
	}

	/**
	 * Shared by every table instance, so getDate and parseDate, and getTime and parseTime,
	 * round-trip through the same pattern.
	 */
	protected static final SimpleDateFormat mdfDate = new SimpleDateFormat("yyyy-MM-dd");
	protected static final SimpleDateFormat mdfTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private CorbitDBServerThread mthrParent;
}

package se.obmevo.corbit.server.db.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.logging.Level;

import se.obmevo.LogListener;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.DayStatisticModel;
import se.obmevo.corbit.server.SessionStatisticModel;
import se.obmevo.corbit.server.db.ACorbitDBTable;
import se.obmevo.corbit.server.db.FTStatement;
import se.obmevo.corbit.server.service.ACorbitDBServerThread;
import se.obmevo.core.LUtil;

/**
 * Abstract database implementation for some basic session
 * statistic information to be logged by the server.
 */
public abstract class ADBSession extends ACorbitDBTable
{
	/**
	 * Creates a new database handler.
	 * 
	 * @param thrParent who is the parent.
	 */
	public ADBSession(ACorbitDBServerThread thrParent)
	{
		super(thrParent);
	}

	/**
	 * Increases the handled information in the database.
	 * The current session will be collected and updated if not closed.
	 * 
	 * @param stmt to use.
	 * @param iHandledOk number of ok to add,
	 * @param iHandledFailed number of failed to add,
	 * @param iHandledIgnored number of ignored to add,
	 * @param lSize added to the file transfer.
	 * @param logger that handles logging.
	 * 
	 * @throws SQLException if a error occurs.
	 */
	public void addHandled(FTStatement stmt, int iHandledOk, int iHandledFailed, int iHandledIgnored,
	  long lSize, LogListener logger)
	  throws SQLException
	{
		// Totals are summed in Java from the values read here and written as literal numbers. For
		// example, an OK count of 5 plus an iHandledOk of 2 stores 7.
		SessionStatisticModel modSession = getCurrentSession(stmt, logger);

		// With no open session the increments are dropped; no session is opened here.
		if (modSession != null) {
			stmt.executeUpdate(new StringBuilder("UPDATE ")
			  .append(getSchemaAndTable())
			  .append(" SET ")
			  .append(" STAT_HANDLED_OK_COUNT=")
			  .append(((Integer) modSession.getProperty("handledOkCount", Integer.valueOf(0))).intValue() + iHandledOk)
			  .append(", STAT_HANDLED_FAILED_COUNT=")
			  .append(((Integer) modSession.getProperty("handledFailedCount", Integer.valueOf(0))).intValue() + iHandledFailed)
			  .append(", STAT_HANDLED_IGNORED_COUNT=")
			  .append(((Integer) modSession.getProperty("handledIgnoredCount", Integer.valueOf(0))).intValue() + iHandledIgnored)
			  .append(", STAT_HANDLED_BYTECOUNT=")
			  .append(((Long) modSession.getProperty("handledByteCount", Long.valueOf(0))).longValue() + lSize)
			  .append(" WHERE STAT_ID=")
			  .append(modSession.getID()).toString());
		}
	}

	/**
	 * Closes a session by adding a end time.
	 * 
	 * @param stmt to use.
	 * @param iID that should be closed.
	 * 
	 * @throws SQLException if a error occurs.
	 */
	public void closeSession(FTStatement stmt, int iID)
	  throws SQLException
	{
		// An update count of 0 means no row has iID. A closed session with zero counts is then
		// inserted, running from 00:00:00 of the current date to now.
		if (stmt.executeUpdate(new StringBuilder("UPDATE ")
		  .append(getSchemaAndTable())
		  .append(" SET STAT_END_TIME='")
		  .append(getCurrentTime())
		  .append("' WHERE STAT_ID=")
		  .append(iID).toString()) == 0) {
			// New session...
			stmt.executeUpdate(new StringBuilder("INSERT INTO ")
			  .append(getSchemaAndTable())
			  .append(" (")
			  .append("STAT_DATE")
			  .append(", STAT_START_TIME")
			  .append(" , STAT_END_TIME")
			  .append(" , STAT_HANDLED_OK_COUNT")
			  .append(" , STAT_HANDLED_FAILED_COUNT")
			  .append(" , STAT_HANDLED_IGNORED_COUNT")
			  .append(" , STAT_HANDLED_BYTECOUNT")
			  .append(") VALUES (")
			  .append("'")
			  .append(getCurrentDate())
			  .append("'")
			  .append(", '")
			  .append(getCurrentDate())
			  .append(" 00:00:00'")
			  .append(", '")
			  .append(getCurrentTime())
			  .append("'")
			  .append(", 0")
			  .append(", 0")
			  .append(", 0")
			  .append(", 0")
			  .append(")").toString());
		}
	}

	/**
	 * Gets the currently ongoing session, if one exists it will be returned.
	 * 
	 * @param stmt to use.
	 * @param logger that handles logging.
	 * 
	 * @return the current session, null if nothing was found.
	 * 
	 * @throws SQLException if a error occurs.
	 */
	public SessionStatisticModel getCurrentSession(FTStatement stmt, LogListener logger)
	  throws SQLException
	{
		String strQuery = null;
		ResultSet rset = null;
		SessionStatisticModel modSession = null;

		// Only the row with the highest STAT_ID qualifies, and only while its end time is NULL. An
		// older row left open is never returned.
		strQuery = new StringBuilder("SELECT * FROM ")
			.append(getSchemaAndTable())
			.append(" WHERE STAT_ID=(SELECT Max(STAT_ID) FROM ")
			.append(getSchemaAndTable())
			.append(") and STAT_END_TIME IS NULL").toString();

		try {
			rset = stmt.executeQuery(strQuery);
			// The subquery matches at most one row, so modSession is set at most once.
			while ((rset != null) && rset.next()) {
				modSession = new SessionStatisticModel(rset.getInt("STAT_ID"));
				modSession.setProperty("startTime", parseTime(rset.getString("STAT_START_TIME")));
				modSession.setProperty("endTime", parseTime(rset.getString("STAT_END_TIME")));
				modSession.setProperty("handledOkCount", rset.getInt("STAT_HANDLED_OK_COUNT"));
				modSession.setProperty("handledFailedCount", rset.getInt("STAT_HANDLED_FAILED_COUNT"));
				modSession.setProperty("handledIgnoredCount", rset.getInt("STAT_HANDLED_IGNORED_COUNT"));
				modSession.setProperty("handledByteCount", rset.getLong("STAT_HANDLED_BYTECOUNT"));
			}
		} finally {
			if (rset != null) {
				try {
					rset.close();
				} catch (Exception e) {
					// Ignore, not critical if closed anyway...
				}
			}
			strQuery = null;
			rset = null;
		}

		return modSession;
	}

	/**
	 * Retrieves the ID of the current active session.
	 * If no active session is found, a new one will be opened.
	 * 
	 * @param stmt to use.
	 * @param logger that handles logging.
	 * 
	 * @return the ID of the session.
	 * 
	 * @throws SQLException if a error occurs.
	 */
	public int getCurrentSessionID(FTStatement stmt, LogListener logger) throws SQLException
	{
		String strQuery = null;
		ResultSet rset = null;
		// The value -1 means no open session was found and triggers opening a new one below.
		// openSession may itself return -1.
		int iID = -1;

		try {
			strQuery = new StringBuilder("SELECT * FROM ")
				.append(getSchemaAndTable())
				.append(" WHERE STAT_ID=(SELECT Max(STAT_ID) FROM ")
				.append(getSchemaAndTable())
				.append(") and STAT_END_TIME IS NULL").toString();
			rset = stmt.executeQuery(strQuery);
			while ((rset != null) && rset.next()) {
				iID = rset.getInt("STAT_ID");
			}
		} finally {
			if (rset != null) {
				try {
					rset.close();
				} catch (Exception e) {
					// Ignore, not critical if closed anyway...
				}
			}
		}

		// No open session, create a new one
		if (iID == -1)
			iID = openSession(stmt);

		strQuery = null;
		rset = null;

		return iID;
	}

	@Override
	protected String getGeneratedColumn()
	{
		return "STAT_ID";
	}

	/**
	 * Gets the sessions for a certain date.
	 * 
	 * @param stmt to use.
	 * @param date to get day for.
	 * 
	 * @return all found sessions for the specified date.
	 * 
	 * @throws SQLException if a error occurs.
	 */
	public DayStatisticModel getDayStatistics(FTStatement stmt, Date date)
	  throws SQLException
	{
		String strQuery = null;
		ResultSet rset = null;
		DayStatisticModel modStat = null;
		SessionStatisticModel modSession = null;

		// The date is formatted as yyyy-MM-dd and compared as text with STAT_DATE.
		strQuery = new StringBuilder("SELECT * FROM ")
			.append(getSchemaAndTable())
			.append(" WHERE STAT_DATE='")
			.append(LUtil.getTime(date, "yyyy-MM-dd"))
			.append("'").toString();

		try {
			rset = stmt.executeQuery(strQuery);
			// The day model is created from the first row, so null is returned when the date has
			// no sessions.
			while ((rset != null) && rset.next()) {
				// Create the model...
				if (modStat == null)
					modStat = new DayStatisticModel(rset.getString("STAT_DATE"));

				// ..and add the session...
				modSession = new SessionStatisticModel(rset.getInt("STAT_ID"));
				modSession.setProperty("startTime", parseTime(rset.getString("STAT_START_TIME")));
				modSession.setProperty("endTime", parseTime(rset.getString("STAT_END_TIME")));
				modSession.setProperty("handledOkCount", rset.getInt("STAT_HANDLED_OK_COUNT"));
				modSession.setProperty("handledFailedCount", rset.getInt("STAT_HANDLED_FAILED_COUNT"));
				modSession.setProperty("handledIgnoredCount", rset.getInt("STAT_HANDLED_IGNORED_COUNT"));
				modSession.setProperty("handledByteCount", rset.getLong("STAT_HANDLED_BYTECOUNT"));
				modStat.addSession(modSession);
			}
		} finally {
			if (rset != null) {
				try {
					rset.close();
				} catch (Exception e) {
					// Ignore, not critical if closed anyway...
				}
			}
			strQuery = null;
			rset = null;
			modSession = null;
		}

		return modStat;
	}

	@Override
	public String getTableName()
	{
		return "CORBIT_SESSION";
	}

	/**
	 * Gets all summaries for all sessions.
	 * 
	 * @param logger that handles logging.
	 * 
	 * @return all sessions summary.
	 */
	public SessionStatisticModel getTotalSummary(LogListener logger)
	{
		FTStatement stmt = null;
		String strQuery = null;
		ResultSet rset = null;
		// ID -1 marks this as a summary rather than a stored session.
		SessionStatisticModel modSession = new SessionStatisticModel(-1);
		long lTotalTime = 0;

		try {
			// TIMESTAMPDIFF is a JDBC escape that gives each session's length in seconds. An open
			// session has a NULL end, which getLong reads as 0, so it adds no runtime.
			strQuery = new StringBuilder("SELECT STAT_START_TIME, STAT_END_TIME, ")
			  .append("STAT_HANDLED_OK_COUNT, STAT_HANDLED_FAILED_COUNT, STAT_HANDLED_IGNORED_COUNT, ")
			  .append("STAT_HANDLED_BYTECOUNT, {fn TIMESTAMPDIFF(SQL_TSI_SECOND, STAT_START_TIME,")
			  .append("STAT_END_TIME)} as TS_DIFF FROM ")
			  .append(getSchemaAndTable())
			  .append(" ORDER BY STAT_START_TIME").toString();

			stmt = CorbitServer.getDBServer().getStatement((logger == null) ? null : logger, true);
			stmt.executeQuery(strQuery);
			// Every result set the statement yields is summed, not only the first.
			do {
				rset = stmt.getResultSet();
				// Rows arrive ordered by start time. The first row sets startTime, and the last
				// row read leaves its end time in endTime.
				while ((rset != null) && rset.next()) {
					// First start time of all session...
					if (modSession.getStartTime() == null)
						modSession.setProperty("startTime", parseTime(rset.getString("STAT_START_TIME")));

					// Add session runtime...
					lTotalTime += rset.getLong("TS_DIFF");

					// Latest end time..
					modSession.setProperty("endTime", parseTime(rset.getString("STAT_END_TIME")));
					modSession.setProperty("handledOkCount", modSession.getHandledOkCount() +
					  rset.getInt("STAT_HANDLED_OK_COUNT"));
					modSession.setProperty("handledFailedCount", modSession.getHandledFailedCount() +
					  rset.getInt("STAT_HANDLED_FAILED_COUNT"));
					modSession.setProperty("handledIgnoredCount", modSession.getHandledIgnoredCount() +
					  rset.getInt("STAT_HANDLED_IGNORED_COUNT"));
					modSession.setProperty("handledByteCount", modSession.getHandledByteCount() +
					  rset.getLong("STAT_HANDLED_BYTECOUNT"));
				}
			} while (stmt.getMoreResults());
			// This is set only when all rows were read. On an SQLException the partly summed model
			// is returned without it.
			modSession.setProperty("totalRuntime_s", lTotalTime);
		} catch (SQLException e) {
			if (LUtil.isLogging(Level.SEVERE))
				LUtil.log(Level.SEVERE, "Error when getting total statistics", e);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					// Ignore
				}
			}

			stmt = null;
			strQuery = null;
			rset = null;
		}

		return modSession;
	}

	/**
	 * Opens a new session by adding a start time.
	 * 
	 * @param stmt to use.
	 * 
	 * @return the id of the new session.
	 * 
	 * @throws SQLException if a error occurs.
	 */
	public int openSession(FTStatement stmt)
	  throws SQLException
	{
		ResultSet rset = null;
		int iID = -1;

		// STAT_END_TIME is NULL, so this row is the open session getCurrentSession finds, as long
		// as it holds the highest STAT_ID.
		stmt.executeUpdate(new StringBuilder("INSERT INTO ")
		  .append(getSchemaAndTable())
		  .append(" (")
		  .append("STAT_DATE")
		  .append(", STAT_START_TIME")
		  .append(" , STAT_END_TIME")
		  .append(" , STAT_HANDLED_OK_COUNT")
		  .append(" , STAT_HANDLED_FAILED_COUNT")
		  .append(" , STAT_HANDLED_IGNORED_COUNT")
		  .append(" , STAT_HANDLED_BYTECOUNT")
		  .append(") VALUES (")
		  .append("'")
		  .append(getCurrentDate())
		  .append("'")
		  .append(", '")
		  .append(getCurrentTime())
		  .append("'")
		  .append(", NULL")
		  .append(", 0")
		  .append(", 0")
		  .append(", 0")
		  .append(", 0")
		  .append(")").toString());

		// Retrieve ID...
		rset = stmt.getGeneratedKeys();
		// Stays -1 if the driver returns no generated key.
		try {
			while ((rset != null) && rset.next())
				iID = rset.getInt(1);
		} finally {
			if (rset != null) {
				try {
					rset.close();
				} catch (Exception e) {
					// Ignore, not critical if closed anyway...
				}
			}
		}

		return iID;
	}

	/**
	 * Updates the running status.
	 * 
	 * @param fRunning the new status.
	 */
	public void setRunning(boolean fRunning)
	{
		DayStatisticModel modStat = null;

		// The statement is closed even when an update fails. Failures are logged, not thrown.
		try (FTStatement stmt = CorbitServer.getDBServer().getStatement(
		  new StringBuilder("Sets session running - ").append(fRunning)
		  .toString(), true)) {
			// Only today's sessions are looked at, so an open session from an earlier date is not
			// closed here.
			modStat = getDayStatistics(stmt, new Date());

			if (fRunning) {
				// Closing first keeps at most one open session for today before the new one is
				// opened.
				if ((modStat != null) && (modStat.getLastSession() != null) && modStat.getLastSession().isOpen())
					closeSession(stmt, modStat.getLastSession().getID());
				openSession(stmt);
			} else {
				if ((modStat != null) && (modStat.getLastSession() != null) && modStat.getLastSession().isOpen()) {
					LUtil.log(Level.INFO, "Closes last session");
					closeSession(stmt, modStat.getLastSession().getID());
				} else {
					LUtil.log(Level.INFO, "Creates open session and closes");
					// The ID -1 matches a row only if a session has that ID. Otherwise
					// closeSession inserts a session for today that is already closed.
					closeSession(stmt, -1);
				}
			}
		} catch (Exception e) {
			if (LUtil.isLogging(Level.SEVERE))
				LUtil.log(Level.SEVERE, "Error when updating the statistics", e);
		}
		modStat = null;
	}

	/**
	 * There are no migration steps; any stored version is reported as current.
	 */
	@Override
	protected int updateTableFromVersion(int iVersion, FTStatement statement)
	{
		// Latest version...
		return getCurrentVersion();
	}
}

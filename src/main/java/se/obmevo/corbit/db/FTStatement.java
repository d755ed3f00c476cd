/*
 * Wraps one JDBC connection so that each SQL call is run and also recorded as an HTML fragment in
 * a temporary buffer, holding the query text, bound parameters, a preview of the result rows and
 * the return value. One plain Statement is created lazily and reused, while getPreparedStatement
 * replaces the single PreparedStatement and must be called before the setPrepared* methods and
 * executePreparedStatementUpdate, which otherwise do nothing or fail. Successful calls only append
 * to the buffer; it is written to the loggers by finalizeTempLog, which runs on any execution
 * error and in close. A SEVERE message sets a flag that makes every later logged message render as
 * an error block.
 */
package se.obmevo.corbit.db;

import com.bravea.log.ILogDecorator;
import com.bravea.util.LogUtil;
import com.bravea.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.obmevo.LogListener;
import se.obmevo.corbit.common.FTLogger;
import se.obmevo.corbit.core.CorbitServer;
import se.obmevo.core.LUtil;

public class FTStatement implements ILogDecorator {
	/**
	 * Only the statements are closed by close(); this connection is left open for the caller.
	 */
	private Connection mconn;
	/**
	 * Replaced, with the previous one closed, on every call to getPreparedStatement.
	 */
	protected PreparedStatement mstatementPrepared;
	/**
	 * Kept so the prepared update can log its SQL, since executeUpdate() on a prepared statement
	 * receives no query text.
	 */
	private String mstrPreparedQuery;
	protected Statement mstatement;
	/**
	 * Either logger, both or neither may be set; doLog writes to whichever is non-null.
	 */
	protected LogListener mlogger1;
	protected Logger mlogger2;
	protected String mstrLogID2;
	/**
	 * Start time for the duration shown in finalizeTempLog, so that figure covers the life of this
	 * object, not a single query.
	 */
	protected long mlCreated;
	private boolean mfAutoCloseLogger;
	/**
	 * Parameter index to display value, filled by the setPrepared* methods and cleared for each
	 * new prepared statement; used only for logging.
	 */
	private Map<Integer, Object> mmapPreparedParameter;
	/**
	 * Set by any SEVERE message and never reset here, so once set it turns all later output into
	 * error blocks.
	 */
	private boolean mfError;
	/**
	 * Escaped, shortened text of the most recent query, shown in the heading of each flushed log
	 * entry.
	 */
	private String mstrTitle;
	private StringBuffer mstrTempLog;
	/**
	 * Set by failed executions and never cleared, so it is attached to every later flush.
	 */
	private Throwable merror;

	public FTStatement() {

	}

	/**
	 * Shared by both public constructors; the public no-argument constructor skips it, so that
	 * instance has no connection or start time.
	 */
	private FTStatement(Connection conn, boolean fAutoCloseLogger)
			throws SQLException {
		mfAutoCloseLogger = fAutoCloseLogger;
		mlCreated = System.currentTimeMillis();
		mconn = conn;
	}

	public FTStatement(Connection conn, LogListener logger,
			boolean fAutoCloseLogger) throws SQLException {
		this(conn, fAutoCloseLogger);
		mlogger1 = logger;
	}

	public FTStatement(Connection conn, Logger logger, String strLogID,
			boolean fAutoCloseLogger) throws SQLException {
		this(conn, fAutoCloseLogger);
		mlogger2 = logger;
		mstrLogID2 = strLogID;
	}

	/**
	 * If closing the plain statement throws, the error is logged, the buffer flushed and the
	 * exception rethrown, and the finally block then flushes whatever remains.
	 */
	public void close() throws SQLException {

		try {
			if (mstatement != null) {
				mstatement.close();
				log(Level.FINER, "Database statement closed");
			}
			if (mstatementPrepared != null) {
				mstatementPrepared.close();
				log(Level.FINER, "Database prepared statement closed");
			}
		} catch (SQLException e) {
			log(Level.SEVERE, "Error closing database statement", e);
			finalizeTempLog();
			throw e;
		} finally {
			finalizeTempLog();
			// Only when auto-close was requested are the loggers released; clearing mlogger2 stops
			// later doLog calls from writing to a closed logger, while mlogger1 stays set.
			if (mfAutoCloseLogger) {
				if (getLogger1() != null && getLogger1() instanceof FTLogger) {
					((FTLogger) getLogger1()).close();
				}
				if (getLogger2() != null) {
					CorbitServer.getLogManager().closeLogger(getLogger2ID());
				}
				mlogger2 = null;
			}
		}
	}

	@Override
	public void doLog(Level level, String strMessage, Throwable e) {

		if (Level.SEVERE == level) {
			mfError = true;
		}

		if (getLogger1() != null) {
			if (mfError) {
				getLogger1().log(
						level,
						new StringBuilder("<div class=\"danger\">")
								.append(strMessage).append("</div>").toString(),
						e);
			} else {
				getLogger1().log(level, strMessage, e);
			}
		}

		if (getLogger2() != null) {
			if (mfError) {
				getLogger2().log(
						level,
						new StringBuilder("<div class=\"danger\">")
								.append(strMessage).append("</div>").toString(),
						e);
			} else {
				getLogger2().log(level, strMessage, e);
			}
		}
	}

	/**
	 * RETURN_GENERATED_KEYS lets getGeneratedKeys read keys afterwards; any Throwable, not only
	 * SQLException, is logged, flushed and rethrown.
	 */
	public void execute(String strQuery) throws SQLException {
		long lStart = System.currentTimeMillis();
		boolean fRes = false;
		setTitle(strQuery);

		try {
			fRes = getStatement().execute(strQuery, Statement.RETURN_GENERATED_KEYS);
			logQuery(getStatement(), strQuery, fRes,
					(System.currentTimeMillis() - lStart));
		} catch (Throwable e) {
			setError(e);
			log(Level.SEVERE, new StringBuilder(
					"Error executing SQL (")
					.append(System.currentTimeMillis() - lStart)
					.append(" ms)<br />")
					.append(LUtil.string2safeXMLLog(strQuery)).toString(), e);
			finalizeTempLog();

			throw e;
		}
	}

	/**
	 * Uses the statement from getPreparedStatement, and logQuery lists the parameters recorded by
	 * the setPrepared* methods; the SQL itself appears through the title set there.
	 */
	public int executePreparedStatementUpdate() throws SQLException {
		int iResult;
		long lStart = System.currentTimeMillis();

		try {
			iResult = mstatementPrepared.executeUpdate();
			logQuery(mstatementPrepared, mstrPreparedQuery, iResult,
					(System.currentTimeMillis() - lStart));
		} catch (SQLException e) {
			setError(e);
			log(Level.SEVERE, new StringBuilder(
					"Error executing prepared update SQL (")
					.append(System.currentTimeMillis() - lStart)
					.append(" ms)<br />").toString(), e);
			finalizeTempLog();
			throw e;
		}

		return iResult;
	}

	/**
	 * logQuery reads the statement's current result set and logResultSet moves its cursor back
	 * before the first row, so the caller can still iterate it from the start; a null result means
	 * no return-value line is logged.
	 */
	public ResultSet executeQuery(String strQuery) throws SQLException {
		long lStart = System.currentTimeMillis();
		ResultSet rset = null;
		setTitle(strQuery);

		try {
			rset = getStatement().executeQuery(strQuery);
			logQuery(getStatement(), strQuery, null,
					(System.currentTimeMillis() - lStart));
		} catch (SQLException e) {
			setError(e);
			log(Level.SEVERE, new StringBuilder(
					"Error executing query SQL (")
					.append(System.currentTimeMillis() - lStart)
					.append(" ms)<br />")
					.append(LUtil.string2safeXMLLog(strQuery)).toString(), e);
			finalizeTempLog();

			throw e;
		}

		return rset;
	}

	public int executeUpdate(String strQuery) throws SQLException {
		long lStart = System.currentTimeMillis();
		int iResult;
		setTitle(strQuery);

		try {
			iResult = getStatement().executeUpdate(strQuery,
					Statement.RETURN_GENERATED_KEYS);
			logQuery(getStatement(), strQuery, iResult,
					(System.currentTimeMillis() - lStart));
		} catch (SQLException e) {
			setError(e);
			log(Level.SEVERE, new StringBuilder(
					"Error executing update SQL (")
					.append(System.currentTimeMillis() - lStart)
					.append(" ms)<br />")
					.append(LUtil.string2safeXMLLog(strQuery)).toString(), e);
			finalizeTempLog();
			throw e;
		}

		return iResult;
	}

	/**
	 * Same as executeUpdate but asks the driver for generated keys from the named columns.
	 */
	public int executeUpdate(String strQuery, String[] rgstrReturn)
			throws SQLException {
		long lStart = System.currentTimeMillis();
		int iRes;
		setTitle(strQuery);

		try {
			iRes = getStatement().executeUpdate(strQuery, rgstrReturn);
			logQuery(getStatement(), strQuery, iRes,
					(System.currentTimeMillis() - lStart));
		} catch (SQLException e) {
			setError(e);
			log(Level.SEVERE, new StringBuilder(
					"Error executing update SQL (")
					.append(System.currentTimeMillis() - lStart)
					.append(" ms)<br />")
					.append(LUtil.string2safeXMLLog(strQuery)).toString(), e);
			finalizeTempLog();
			throw e;
		}

		return iRes;
	}

	/**
	 * Writes the whole buffer as one collapsible entry, whose duration is measured since
	 * construction; logSQL empties the buffer afterwards.
	 */
	public void finalizeTempLog() {
		logSQL(System.currentTimeMillis() - mlCreated,
				new StringBuilder("SQL Query Log (")
						.append((System.currentTimeMillis() - mlCreated))
						.append(" ms)").toString());
	}

	public Connection getConnection() throws SQLException {
		return mconn;
	}

	public Throwable getError() {
		return merror;
	}

	/**
	 * Creates the plain statement if none exists yet, in which case there are no keys to read.
	 */
	public ResultSet getGeneratedKeys() throws SQLException {
		return getStatement().getGeneratedKeys();
	}

	public ResultSet getGeneratedKeysFromPrepared() throws SQLException {
		return mstatementPrepared == null ? null : mstatementPrepared
				.getGeneratedKeys();
	}

	@Override
	public LogListener getLogger1() {
		return mlogger1;
	}

	@Override
	public Logger getLogger2() {
		return mlogger2;
	}

	@Override
	public String getLogger2ID() {
		return mstrLogID2;

	}

	public boolean getMoreResults() throws SQLException {
		boolean fResult = getStatement().getMoreResults();
		return fResult;
	}

	private Map<Integer, Object> getPreparedParameters() {

		if (mmapPreparedParameter == null) {
			mmapPreparedParameter = new HashMap<Integer, Object>();
		}

		return mmapPreparedParameter;
	}

	/**
	 * Clears parameters of the previous statement so the log does not mix values from two queries;
	 * timeout 0 removes the driver's time limit.
	 */
	public PreparedStatement getPreparedStatement(String strQuery)
			throws SQLException {
		mstrPreparedQuery = strQuery;
		setTitle(strQuery);
		getPreparedParameters().clear();
		if (mstatementPrepared != null) {
			mstatementPrepared.close();
		}
		mstatementPrepared = getConnection().prepareStatement(strQuery,
				Statement.RETURN_GENERATED_KEYS);
		mstatementPrepared.setQueryTimeout(0); // set to wait indefinitely

		return mstatementPrepared;
	}

	public ResultSet getResultSet() throws SQLException {
		ResultSet rset = getStatement().getResultSet();
		return rset;
	}

	/**
	 * The scroll-insensitive type is required because logResultSet only previews scrollable
	 * results, using first, last and beforeFirst.
	 */
	private Statement getStatement() throws SQLException {

		if (mstatement == null) {
			mstatement = getConnection().createStatement(
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			mstatement.setQueryTimeout(0); // set to wait indefinitely
		}

		return mstatement;
	}

	private StringBuffer getTempLog() {
		if (mstrTempLog == null) {
			mstrTempLog = new StringBuffer();
		}

		return mstrTempLog;
	}

	private void log(Level level, String strMessage) {
		log(level, strMessage, null);
	}

	/**
	 * Messages go to the temporary buffer, not straight to the loggers; they reach them only when
	 * the buffer is flushed.
	 */
	private void log(Level level, String strMessage, Throwable e) {

		if (Level.SEVERE == level) {
			mfError = true;
		}

		getTempLog().append(LogUtil.wrapDiv(level, strMessage, e));
	}

	/**
	 * Builds the log section for one execution; any failure while building it is logged as a meta
	 * error and never reaches the caller.
	 */
	private void logQuery(Statement stmt, String strQuery, Object iResult,
			long lDuration) {
		StringBuffer strLog = new StringBuffer();
		try {
			getTempLog()
					.append("<h5>").append("Summary of database query (")
					.append(lDuration).append(" ms)").append("</h5>");

			getTempLog().append(
					LogUtil.wrapCollapsible("Query",
							LUtil.string2safeXMLLog(strQuery)));

			// Parameters are placed by index into a list padded with "?", so any key order works;
			// for example keys 1 and 3 give [value1, ?, value3].
			if (stmt instanceof PreparedStatement) {
				List<Object> lstParam = new ArrayList<Object>();
				for (int iParamIndex : getPreparedParameters().keySet()) {

					while (lstParam.size() < iParamIndex) {
						lstParam.add("?");
					}

					lstParam.set(iParamIndex - 1,
							getPreparedParameters().get(iParamIndex));

				}

				if (lstParam.size() > 0) {
					strLog.setLength(0);
					strLog.append("<ol>");

					// Values longer than 50 characters go into a collapsible block labelled with
					// their length.
					for (Object obj : lstParam) {
						strLog.append("<li>")
								.append(obj.toString().length() > 50 ? LogUtil
										.wrapCollapsible("Long value " + obj.toString().length()+ " characters",
												StringUtil.htmlEscape(obj
														.toString()))
										: StringUtil.htmlEscape(obj.toString()))
								.append("</li>");
					}
					strLog.append("</ol>");

					getTempLog().append(
							LogUtil.wrapCollapsible("Parameters",
									strLog.toString()));

				}

				lstParam = null;
			}

			// For updates on a plain statement getResultSet usually yields null, so the "No Result
			// found" warning below is the normal case there.
			String strRes = null;
			try {
				strRes = logResultSet(stmt.getResultSet());
			} catch (Exception e) {
				LUtil.log(Level.SEVERE,
						"Could not get result set from database query", e);
				getTempLog()
						.append(LogUtil
								.wrapDiv(Level.SEVERE,
										"Could not get result set from database query",
										e));
			}

			if (strRes != null && !strRes.isEmpty()) {
				getTempLog().append(LogUtil.wrapCollapsible("Result", strRes));
			} else {
				getTempLog().append(
						LogUtil.wrapDiv(Level.WARNING,
								"No Result found in statement", null));
			}

			if (iResult != null) {
				getTempLog().append(
						new StringBuilder(" Return value: <b>").append(iResult)
								.append("</b>").toString());
			}
		} catch (Exception e) {
			log(Level.SEVERE, "Meta error while creating log", e);
		}

		strLog = null;
	}

	/**
	 * Renders a result set as an HTML table, returning an empty string for null or forward-only
	 * results, or when there are no warnings and no first row. Rows 1 to 30 are shown, and if more
	 * exist a "..." row and the last row with its real number follow; with 100 rows that is rows 1
	 * to 30, "...", then row 100.
	 */
	public static String logResultSet(ResultSet rset) throws SQLException {
		ResultSetMetaData rsetMeta = null;
		SQLWarning warning = null;
		StringBuffer strLog = new StringBuffer();
		String strValueTmp = null;
		int iIndex = 1;

		if (rset != null) {
			rsetMeta = rset == null ? null : rset.getMetaData();
			warning = rset == null ? null : rset.getWarnings();

			if (rset != null) {

				if (rset.getType() == ResultSet.TYPE_SCROLL_INSENSITIVE
						|| rset.getType() == ResultSet.TYPE_SCROLL_SENSITIVE) {

					try {

						// Warnings alone are enough to produce output, which then states that no
						// first row could be reached.
						if (warning != null || rset.first()) {
							strLog.setLength(0);
							while (warning != null) {
								strLog.append(
										"<div class=\"warning\"><strong>Warning:</strong><br />")
										.append(warning.getMessage())
										.append("</div>");
								warning = warning.getNextWarning();
							}

							strLog.append("<table class=\"table table-sm\"><thead><tr>");

							strLog.append("<th>").append("#").append("</th>");
							for (int i = 0, iM = rsetMeta.getColumnCount(); i < iM; i++) {
								strLog.append("<th>")
										.append(rsetMeta.getColumnName(i + 1))
										.append("</th>");
							}

							strLog.append("</tr></thead>");
							rset.beforeFirst();

							strLog.append("<tbody>");

							if (rset.next()) {

								do {
									strLog.append("<tr>").append("<td>")
											.append(iIndex).append("</td>");

									for (int i = 0, iM = rsetMeta
											.getColumnCount(); i < iM; i++) {
										strValueTmp = rset.getString(i + 1);

										if (strValueTmp == null) {
											strValueTmp = "[NULL]";
										}

										// Cells over 64 characters become collapsible blocks, and
										// null cells show as [NULL].
										strValueTmp = strValueTmp.length() > 64 ? LogUtil
												.wrapCollapsible(
														"Long value ["
																+ strValueTmp
																		.length()
																+ " characters]",
														StringUtil
																.htmlEscape(strValueTmp))
												: StringUtil
														.htmlEscape(strValueTmp);

										strLog.append("<td>")
												.append(strValueTmp)
												.append("</td>");
									}

									strLog.append("</tr>");

								} while (++iIndex < 31 && rset.next());
							} else {
								strLog.append("<tr><td colspan=\"")
										.append(rsetMeta.getColumnCount() + 1)
										.append("\">")
										.append("Could not get to first row")
										.append("</td></tr>");
							}

							if (rset.next()) {
								rset.last();
								strLog.append("<tr><td colspan=\"")
										.append(rsetMeta.getColumnCount() + 1)
										.append("\">").append("...")
										.append("</td></tr>");
								strLog.append("<tr>").append("<td>")
										.append(rset.getRow()).append("</td>");

								for (int i = 0, iM = rsetMeta.getColumnCount(); i < iM; i++) {
									strValueTmp = rset.getString(i + 1);

									if (strValueTmp == null) {
										strValueTmp = "[NULL]";
									}
									strValueTmp = strValueTmp.length() > 64 ? LogUtil
											.wrapCollapsible("Long value ["
													+ strValueTmp.length()
													+ " characters]",
													StringUtil
															.htmlEscape(strValueTmp))
											: StringUtil
													.htmlEscape(strValueTmp);

									strLog.append("<td>").append(strValueTmp)
											.append("</td>");
								}
								strLog.append("</tr>");
							}

							strLog.append("</tbody></table>");
						}
					} finally {

						try {
							// Always returns the cursor before the first row so callers get the
							// whole result; errors here are ignored.
							rset.beforeFirst();
						} catch (Throwable e) {
						}
					}
				}
			}
		}

		rsetMeta = null;
		warning = null;
		strValueTmp = null;
		return strLog.toString();
	}

	/**
	 * Logged at FINER, but once mfError is set doLog still renders it as an error block; clearing
	 * the buffer afterwards prevents the same text from being logged twice.
	 */
	private void logSQL(long lDuration, String strTitle) {
		doLog(Level.FINER,
				LogUtil.wrapCollapsible(
						new StringBuilder(strTitle)
								.append(mstrTitle != null ? new StringBuilder(
										"<br />").append(mstrTitle).toString()
										: "").toString(), getTempLog()
								.toString(), getError()), null);
		getTempLog().setLength(0);
	}

	public void setError(Throwable e) {
		merror = e;
	}

	/**
	 * Applies only to the plain statement, not to the prepared one.
	 */
	public void setFetchSize(int iSize) throws SQLException {
		getStatement().setFetchSize(iSize);
	}

	public void setMaxRows(int iRows) throws SQLException {
		getStatement().setMaxRows(iRows);
	}

	/**
	 * Reads up to 10240 characters for the log, then resets the reader so the driver gets the
	 * whole stream; readers without mark support are wrapped in a buffer large enough for that
	 * mark. Read or reset errors are ignored, so the logged text may be shorter or empty.
	 */
	public void setPreparedCharacterStream(int iIndex, Reader reader)
			throws SQLException {

		if (mstatementPrepared != null) {
			char[] rgcLog = new char[10240];
			int iRead = 0;

			if (!reader.markSupported()) {
				reader = new BufferedReader(reader, rgcLog.length);
			}
			try {
				reader.mark(rgcLog.length);
				iRead = reader.read(rgcLog);
			} catch (IOException e) {

			}
			try {
				reader.reset();
			} catch (IOException e) {

			}

			// read() returns -1 for an empty stream
			getPreparedParameters().put(iIndex, new String(rgcLog, 0, Math.max(iRead, 0)));

			mstatementPrepared.setCharacterStream(iIndex, reader);
		}
	}

	public void setPreparedInt(int iIndex, int iValue) throws SQLException {

		if (mstatementPrepared != null) {
			mstatementPrepared.setInt(iIndex, iValue);
			getPreparedParameters().put(iIndex, iValue);
		}

	}

	/**
	 * The "<NULL>" marker is HTML-escaped when logQuery lists the parameters.
	 */
	public void setPreparedNull(int iIndex, int iSQLType) throws SQLException {

		if (mstatementPrepared != null) {
			mstatementPrepared.setNull(iIndex, iSQLType);
			getPreparedParameters().put(iIndex, "<NULL>");
		}
	}

	public void setPreparedString(int iIndex, String strValue)
			throws SQLException {

		if (mstatementPrepared != null) {
			mstatementPrepared.setString(iIndex, strValue);
			getPreparedParameters().put(iIndex, strValue == null ? "<NULL>" : strValue);
		}
	}

	/**
	 * Queries over 50 characters are cut to 50 plus "..."; an 80-character query thus shows its
	 * first 50 characters.
	 */
	private void setTitle(String str) {
		mstrTitle = StringUtil
				.htmlEscape(str.length() > 50 ? str.substring(0, 50) + "..."
						: str);
	}
}

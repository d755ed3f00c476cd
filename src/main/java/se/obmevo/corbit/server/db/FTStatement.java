/*
 * Runs SQL through a JDBC connection, using one lazily created scrollable statement and at most
 * one prepared statement, and builds an HTML log of each query. Each execute method times its
 * call. On success, logQuery appends the query, the recorded prepared parameters, a table of
 * result rows and the return value to a shared buffer. On failure, the error is logged at SEVERE,
 * the buffer is flushed and the exception is rethrown. finalizeTempLog wraps the buffer in a
 * collapsible block, sends it through doLog to the LogListener and/or Logger, and empties it.
 * close releases the statements and the connection, flushes the buffer, and can also close the
 * logger.
 */
package se.obmevo.corbit.server.db;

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
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.core.LUtil;
import se.obmevo.log.ILogDecorator;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

/** Log enabled Statement */
public class FTStatement implements ILogDecorator, AutoCloseable {
  /**
   * Connection owned by this object and closed in close().
   */
  private Connection mconn;
  protected PreparedStatement mstatementPrepared;
  private String mstrPreparedQuery;
  protected Statement mstatement;
  protected LogListener mloglistener;
  protected Logger mlogger;
  protected String mstrLoggerID;
  /**
   * Construction time; finalizeTempLog reports the time elapsed since this moment rather than per
   * query.
   */
  protected long mlCreated;
  private boolean mfAutoCloseLogger;
  /**
   * Maps each 1-based parameter index to the value shown in the log; it is cleared whenever a new
   * prepared statement is created.
   */
  private Map<Integer, Object> mmapPreparedParameter;
  /**
   * Sticky flag: once any SEVERE message is logged it is never reset, so every later doLog message
   * is wrapped in a danger div, even FINER ones.
   */
  private boolean mfError;
  private String mstrTitle;
  /**
   * HTML accumulated since the last flush; logSQL empties it.
   */
  private StringBuffer mstrTempLog;
  private Throwable merror;

  /**
   * Leaves mconn and mlCreated unset, so a subclass must assign the statement fields itself, as
   * FTStreamedStatement does; close then has no connection to close.
   */
  public FTStatement() {}
  
  private FTStatement(Connection conn, boolean fAutoCloseLogger) throws SQLException {
    mfAutoCloseLogger = fAutoCloseLogger;
    mlCreated = System.currentTimeMillis();
    mconn = conn;
  }

  public FTStatement(Connection conn, LogListener logger, boolean fAutoCloseLogger) throws SQLException {
    this(conn, fAutoCloseLogger);
    mloglistener = logger;
  }

  public FTStatement(Connection conn, Logger logger, String strLogID, boolean fAutoCloseLogger) throws SQLException {
    this(conn, fAutoCloseLogger);
    mlogger = logger;
    mstrLoggerID = strLogID;
  }

  /**
   * The connection is closed in finally, so it is released even when closing a statement throws;
   * the pending query log is flushed afterwards.
   */
  public void close() {
    try {
      if (mstatement != null) 
        mstatement.close();
      if (mstatementPrepared != null) 
        mstatementPrepared.close();
    } catch (SQLException e) {
      log(Level.SEVERE, "Error closing database statement", e);
    } finally {
      if (mconn != null) {
        try {
          mconn.close();
        } catch (SQLException e) {
          log(Level.SEVERE, "Error closing database connection", e);
        }
      }
      finalizeTempLog();
      // Only with auto-close is an FTLogger listener closed and the Logger closed through the log
      // manager by its ID; mloglistener itself is kept.
      if (mfAutoCloseLogger) {
        if (getLogListener() != null && getLogListener() instanceof FTLogger)
          ((FTLogger)getLogListener()).close();
        if (getLogger() != null)
          CorbitServer.getLogManager().closeLogger(getLoggerID());
        mlogger = null;
      }
    } 
  }

  /**
   * Sends to both the listener and the Logger when both are set. A SEVERE level here also sets the
   * sticky error flag.
   */
  public void doLog(Level level, String strMessage, Throwable e) {
    if (Level.SEVERE == level)
      mfError = true;
    if (getLogListener() != null) {
      if (mfError)
        getLogListener().log(level, new StringBuilder("<div class=\"danger\">").append(strMessage).append("</div>").toString(), e);
      else
        getLogListener().log(level, strMessage, e);
    }
    if (getLogger() != null) {
      if (mfError)
        getLogger().log(level, new StringBuilder("<div class=\"danger\">").append(strMessage).append("</div>").toString(), e);
      else
        getLogger().log(level, strMessage, e);
    }
  }

  /**
   * RETURN_GENERATED_KEYS lets getGeneratedKeys work afterwards. fRes is true when the first
   * result is a ResultSet, and it is logged as the return value. On success nothing is flushed, so
   * the log waits for finalizeTempLog or close.
   */
  public void execute(String strQuery) throws SQLException {
    long lStart = System.currentTimeMillis();
    boolean fRes = false;
    setTitle(strQuery);
    try {
      fRes = getStatement().execute(strQuery, Statement.RETURN_GENERATED_KEYS);
      logQuery(getStatement(), strQuery, fRes, System.currentTimeMillis() - lStart);
    } catch (Throwable e) {
      setError(e);
      log(Level.SEVERE, new StringBuilder("Error executing SQL (").append(System.currentTimeMillis() - lStart).append(" ms)<br />").append(LUtil.string2safeXMLLog(strQuery)).toString(), e);
      finalizeTempLog();
      throw e;
    }
  }

  /**
   * Requires getPreparedStatement first; the query text logged is the one stored there. The error
   * message leaves out the query text.
   */
  public int executePreparedStatementUpdate() throws SQLException {
    long lStart = System.currentTimeMillis();
    try {
      int iResult = mstatementPrepared.executeUpdate();
      logQuery(mstatementPrepared, mstrPreparedQuery, iResult, System.currentTimeMillis() - lStart);
      return iResult;
    } catch (SQLException e) {
      setError(e);
      log(Level.SEVERE, new StringBuilder("Error executing prepared update SQL (").append(System.currentTimeMillis() - lStart).append(" ms)<br />").toString(), e);
      finalizeTempLog();
      throw e;
    }
  }
  
  /**
   * Passing null as the result omits the return-value line. logQuery walks the statement's current
   * result set and moves its cursor back before the first row, which is why the statement is
   * scrollable.
   */
  public ResultSet executeQuery(String strQuery) throws SQLException {
    long lStart = System.currentTimeMillis();
    ResultSet rset = null;
    setTitle(strQuery);
    try {
      rset = getStatement().executeQuery(strQuery);
      logQuery(getStatement(), strQuery, null, System.currentTimeMillis() - lStart);
    } catch (SQLException e) {
      setError(e);
      log(Level.SEVERE, new StringBuilder("Error executing query SQL (").append(System.currentTimeMillis() - lStart).append(" ms)<br />").append(LUtil.string2safeXMLLog(strQuery)).toString(), e);
      finalizeTempLog();
      throw e;
    }
    return rset;
  }

  public int executeUpdate(String strQuery) throws SQLException {
    long lStart = System.currentTimeMillis();
    setTitle(strQuery);
    try {
      final int iResult  = getStatement().executeUpdate(strQuery, Statement.RETURN_GENERATED_KEYS);
      logQuery(getStatement(), strQuery, iResult, System.currentTimeMillis() - lStart);
      return iResult;
    } catch (SQLException e) {
      setError(e);
      log(Level.SEVERE, new StringBuilder("Error executing update SQL (").append(System.currentTimeMillis() - lStart).append(" ms)<br />").append(LUtil.string2safeXMLLog(strQuery)).toString(), e);
      finalizeTempLog();
      throw e;
    }
  }

  /**
   * rgstrReturn names the columns whose generated values getGeneratedKeys returns afterwards.
   */
  public int executeUpdate(String strQuery, String[] rgstrReturn) throws SQLException {
    long lStart = System.currentTimeMillis();
    setTitle(strQuery);
    try {
      final int iRes = getStatement().executeUpdate(strQuery, rgstrReturn);
      logQuery(getStatement(), strQuery, iRes, System.currentTimeMillis() - lStart);
      return iRes;
    } catch (SQLException e) {
      setError(e);
      log(Level.SEVERE, new StringBuilder("Error executing update SQL (").append(System.currentTimeMillis() - lStart).append(" ms)<br />").append(LUtil.string2safeXMLLog(strQuery)).toString(), e);
      finalizeTempLog();
      throw e;
    }
  }

  /**
   * The duration is measured from construction; for example, a call 1200 ms after creation logs
   * "SQL Query Log (1200 ms)". It logs even when the buffer is empty, such as on a second call.
   */
  public void finalizeTempLog() {
    logSQL(System.currentTimeMillis() - mlCreated, new StringBuilder("SQL Query Log (").append(System.currentTimeMillis() - mlCreated).append(" ms)").toString()); 
  }

  public Connection getConnection() throws SQLException { return mconn; }

  public Throwable getError() { return merror; }

  public ResultSet getGeneratedKeys() throws SQLException { return getStatement().getGeneratedKeys(); }

  /**
   * Returns null instead of throwing when no prepared statement has been created yet.
   */
  public ResultSet getGeneratedKeysFromPrepared() throws SQLException { 
    return mstatementPrepared == null ? null : mstatementPrepared.getGeneratedKeys();
  }

  public LogListener getLogListener() { return mloglistener; }
  
  public Logger getLogger() { return mlogger; }

  public String getLoggerID() { return mstrLoggerID; }

  public boolean getMoreResults() throws SQLException {
    return getStatement().getMoreResults();
  }

  private Map<Integer, Object> getPreparedParameters() {
    if (mmapPreparedParameter == null) 
      mmapPreparedParameter = new HashMap<>();
    return mmapPreparedParameter;
  }
  
  /**
   * Closes any earlier prepared statement, so only one exists at a time. It also clears the
   * recorded parameters so the log of the new query holds only its own values. A timeout of 0
   * means no limit.
   */
  public PreparedStatement getPreparedStatement(String strQuery) throws SQLException {
    mstrPreparedQuery = strQuery;
    setTitle(strQuery);
    getPreparedParameters().clear();
    if (mstatementPrepared != null)
      mstatementPrepared.close();
    mstatementPrepared = getConnection().prepareStatement(strQuery, Statement.RETURN_GENERATED_KEYS);
    mstatementPrepared.setQueryTimeout(0);
    return mstatementPrepared;
  }

  public ResultSet getResultSet() throws SQLException {
    return getStatement().getResultSet();
  }

  /**
   * Scroll-insensitive because logResultSet needs first(), beforeFirst() and last(); forward-only
   * result sets are not tabulated.
   */
  private Statement getStatement() throws SQLException { 
    if (mstatement == null) {
      mstatement = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE /* Indicates that the cursor can scroll forwards and backwards, and is not sensitive to changes made by others. */,
        ResultSet.CONCUR_READ_ONLY /* Indicates the ResultSet cannot be updated */);
      mstatement.setQueryTimeout(0);
    }
    return mstatement;
  }
  
  private StringBuffer getTempLog() {
    if (mstrTempLog == null)
      mstrTempLog = new StringBuffer();
    return mstrTempLog;
  }
  
  private void log(Level level, String strMessage) {
    log(level, strMessage, null);
  }
  /**
   * Appends to the buffer for the grouped summary and also logs at once through LUtil; the
   * listener and Logger see it only when the buffer is flushed.
   */
  private void log(Level level, String strMessage, Throwable e) {
    if (Level.SEVERE == level)
      mfError = true;
    getTempLog().append(LogUtil.wrapDiv(level, strMessage, e));
    LUtil.log(level, strMessage, e);
  }

  private void logQuery(Statement stmt, String strQuery, Object objResult, final long lDuration) {
    StringBuffer strLog = new StringBuffer();
    try {
      getTempLog().append("<h5>Summary of database query (").append(lDuration).append(" ms)</h5>");
      getTempLog().append(LogUtil.wrapCollapsible("Query", LUtil.string2safeXMLLog(strQuery)));
      // Parameters are listed only for prepared statements.
      if (stmt instanceof PreparedStatement) {
        List<Object> lstParam = new ArrayList<>();
        // Slot i-1 holds parameter i and gaps are filled with "?", which works in any key order.
        // For example, keys {1,3} give [v1, "?", v3].
        for (int iParamIndex : getPreparedParameters().keySet()) {
          while(lstParam.size() < iParamIndex) {
            lstParam.add("?");
          }
          lstParam.set(iParamIndex-1, getPreparedParameters().get(iParamIndex));
        }
        if (lstParam.size() > 0) {
          strLog.setLength(0);
          strLog.append("<ol>");
          for (Object obj : lstParam) {
            // A null shows as italic [NULL]. Values over 50 characters collapse behind a length
            // label, and every value is HTML-escaped.
            strLog.append("<li>")
                  .append(obj == null ? "<i>[NULL]</i>" : 
                          obj.toString().length() > 50 ? LogUtil.wrapCollapsible(new StringBuilder("Long value ").append(obj.toString().length()).append(" characters").toString(), StringUtil.htmlEscape(obj.toString())) : StringUtil.htmlEscape(obj.toString()))
                  .append("</li>");
          }
          strLog.append("</ol>");
          getTempLog().append(LogUtil.wrapCollapsible("Parameters", strLog.toString()));
        }
        lstParam = null;
      }
      String strRes = null;
      try {
        // An update leaves no result set, so the result is empty and the warning below is logged
        // instead.
        strRes = logResultSet(stmt.getResultSet());
      } catch(Exception e) {
        LUtil.log(Level.SEVERE, "Could not get result set from database query", e);
        getTempLog().append(LogUtil.wrapDiv(Level.SEVERE, "Could not get result set from database query", e));
      }
      if (strRes == null || strRes.isEmpty())
        getTempLog().append(LogUtil.wrapDiv(Level.WARNING, "No Result found in statement", null));
      else 
        getTempLog().append(LogUtil.wrapCollapsible("Result", strRes));
      if (objResult != null)
        getTempLog().append(new StringBuilder(" Return value: <b>").append(objResult).append("</b>").toString());
    } catch (Exception e) {
      log(Level.SEVERE, "Meta error while creating log", e);
    }
    strLog = null;
  }

  /** Log layout of a result set: a table of its first 30 rows and its last row
   * @param rset to log */
	public static String logResultSet(ResultSet rset) throws SQLException {
		ResultSetMetaData rsetMeta = null;
		SQLWarning warning = null;
		StringBuffer strLog = new StringBuffer();
		String strValueTmp = null;
		int iIndex = 1;

		// A null result set or a forward-only one yields an empty string.
		if (rset != null) {
			rsetMeta = rset == null ? null : rset.getMetaData();
			warning = rset == null ? null : rset.getWarnings();

			if (rset != null) {

				if (rset.getType() == ResultSet.TYPE_SCROLL_INSENSITIVE
						|| rset.getType() == ResultSet.TYPE_SCROLL_SENSITIVE) {

					try {

						// A table is built only if there are warnings or at least one row, so an
						// empty result without warnings returns "".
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
							// Rewinds after first() was used to probe for a row.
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

										// Cell values longer than 64 characters collapse behind a
										// label giving their length.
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
								// Reached only when warnings existed but there were no rows.
								strLog.append("<tr><td colspan=\"")
										.append(rsetMeta.getColumnCount() + 1)
										.append("\">")
										.append("Could not get to first row")
										.append("</td></tr>");
							}

							// If a row exists beyond those shown, a "..." row and then the last
							// row, numbered by getRow, are added. With 100 rows the extra line
							// shows row 100; with exactly 31 rows it shows row 31.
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

						// Always puts the cursor back before the first row so the caller can
						// iterate from the start; failures are ignored.
						try {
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
   * Logs at FINER with the latest query title appended to the heading and the stored error
   * attached. Clearing the buffer makes the next flush start fresh, but merror is kept.
   */
  private void logSQL(long lDuration, String strTitle) {
    doLog(Level.FINER, 
          LogUtil.wrapCollapsible(
            new StringBuilder(strTitle)
              .append(mstrTitle != null ? new StringBuilder("<br />").append(mstrTitle).toString() : "")
              .toString(), 
            getTempLog().toString(), 
            getError()), 
          null);
    getTempLog().setLength(0);
  }
  
  public void setError(Throwable e) { merror = e; }

  /**
   * Applies to the plain statement only, not to the prepared one.
   */
  public void setFetchSize(int iSize) throws SQLException {
    getStatement().setFetchSize(iSize);
  }
  
  public void setMaxRows(final int iRows) throws SQLException {
    getStatement().setMaxRows(iRows);
  }

  /**
   * Each setPrepared method does nothing until getPreparedStatement has run; otherwise it binds
   * the value and records it for the log.
   */
  public void setPreparedBigInt(int iIndex, long lValue) throws SQLException {
    if (mstatementPrepared != null) {
      mstatementPrepared.setLong(iIndex, lValue);
      getPreparedParameters().put(iIndex, lValue);
    }
  }

  /**
   * A reader without mark support is buffered, and the reader is marked before the characters for
   * logging are read, so reset() returns to that point. A single read may also
   * return fewer than 10240 characters.
   */
  public void setPreparedCharacterStream(int iIndex, Reader reader) throws SQLException {
    if (mstatementPrepared != null) {
      final char [] rgcLog = new char[10240]; // take first 10240 characters for logging
      int iRead = 0;
      if (!reader.markSupported())
        reader = new BufferedReader(reader);
      try {
        // The mark limit equals the buffer size, so reset() stays valid after reading that many
        // characters.
        reader.mark(rgcLog.length);
        iRead = reader.read(rgcLog);
      } catch (IOException e) { /* ignored */ }
      try {
        reader.reset(); // rewind reader so the statement reads it from the start
      } catch (IOException e) { /* ignored */ }
      // Up to 10240 characters are kept for the log. An empty stream, where read returns -1, or a
      // failed read stores "".
      getPreparedParameters().put(iIndex, iRead > 0 ? new String(rgcLog, 0, iRead) : "");
      mstatementPrepared.setCharacterStream(iIndex, reader);
    }
  }

  public void setPreparedInt(int iIndex, int iValue) throws SQLException {
    if (mstatementPrepared != null) {
      mstatementPrepared.setInt(iIndex, iValue);
      getPreparedParameters().put(iIndex, iValue);
    }
  }
  
  public void setPreparedNull(int iIndex, int iSQLType) throws SQLException {
    if (mstatementPrepared != null) {
      mstatementPrepared.setNull(iIndex, iSQLType);
      // Records the text "<NULL>", which is escaped and shown literally, unlike a null string,
      // which shows as italic [NULL].
      getPreparedParameters().put(iIndex, "<NULL>");
    }
  }

  public void setPreparedString(int iIndex, String strValue) throws SQLException {
    if (mstatementPrepared != null) {
      mstatementPrepared.setString(iIndex, strValue);
      getPreparedParameters().put(iIndex, strValue);
    }
  }

  /**
   * Keeps the first 50 characters plus "..." and then escapes them; an 80-character query becomes
   * 53 characters before escaping.
   */
  private void setTitle(String str) {
    mstrTitle = StringUtil.htmlEscape(str.length() > 50 
      ? new StringBuilder(str.substring(0, 50)).append("...").toString()
      : str);
  }
}

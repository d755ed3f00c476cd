/*
 * Stores handling records in one table and reads them back. Reads use the column list from
 * getBaseFetchQuery and go through fetchItems, which turns each row into a ServerHandlingModel.
 * The public listing methods wrap those models in HandlingTransferModel JSON under "handlers",
 * together with "fetchedCount" and "totalCount". Writes go through handlerChanged, which runs an
 * UPDATE keyed on HANDLING_ID and falls back to insertHandling when the handler has no ID yet or
 * no row was changed. isStatusArchived maps a status to the HANDLING_ARCHIVED flag that both the
 * queries and the cleanup filter on. The methods that open a statement close it when done and
 * ignore any error from closing.
 */
package se.obmevo.corbit.server.db.impl;

import java.io.IOException;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;

import org.json.JSONArray;
import org.json.JSONObject;

import se.obmevo.LogListener;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.HandlingStatus;
import se.obmevo.corbit.common.HandlingTransferModel;
import se.obmevo.corbit.common.ItemWrapperUtil;
import se.obmevo.corbit.common.util.FTUtil;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerHandlingModel;
import se.obmevo.corbit.server.db.ACorbitDBTable;
import se.obmevo.corbit.server.db.DBColVaue;
import se.obmevo.corbit.server.db.FTStatement;
import se.obmevo.corbit.server.service.ACorbitDBServerThread;
import se.obmevo.corbit.server.util.LogLogger;
import se.obmevo.core.LUtil;
import se.obmevo.util.StringUtil;

/**
 * Database interface for HandlingModel objects
 *
 */
public abstract class ADBHandling extends ACorbitDBTable<HandlingModel> {

  /**
   * Passes the owning server thread on to the base table class.
   */
  public ADBHandling(ACorbitDBServerThread thrParent) {
    super(thrParent);
  }

  /**
   * Removes handled objects older than specified time, together with
   * manually removed and abrupted ones.
   * 
   * @param lTimelap - timelap in millis
   * @return number of removed rows
   * @throws SQLException
   */
  public int deleteHandledObjects(long lTimelap, LogListener logger)
      throws SQLException {

    // prep is set but never read; the statement object runs the prepared SQL itself.
    FTStatement stmt = null;
    PreparedStatement prep = null;
    int iRemoved = 0;

    try {
      // Cutoff instant in epoch millis. For example, with lTimelap 86,400,000 (one day) the cutoff
      // is exactly one day before now, and rows that ended at or before that moment are deleted.
      final long lTime =
          System.currentTimeMillis() - lTimelap;

      // With no listener, the statement is labelled with this task. With a listener, it is tied to
      // that listener so its output goes there.
      stmt =
          logger == null
          ? CorbitServer.getDBServer()
              .getStatement("Delete handled items", true)
          : CorbitServer.getDBServer().getStatement(logger, false);
     
      // The OR removes manually removed and abrupted rows whatever their end time. A row with a
      // NULL end time and any other status never matches the time test. The cutoff is inlined as a
      // quoted literal produced by getTime.
      prep =
          stmt.getPreparedStatement(
              new StringBuilder()
              .append("DELETE FROM ")
              .append(getSchemaAndTable())

              .append(" WHERE HANDLING_END_TIME<='")
              .append(getTime(lTime))

              .append("' OR ")

              .append("HANDLING_STATUS IN (")
              .append(
                  HandlingStatus.MANUALLY_REMOVED.getDBValue())
              .append(", ")
              .append(
                  HandlingStatus.HANDLED_ABRUPTED.getDBValue())
              .append(")")

              .toString());

      // The affected-row count from the prepared DELETE becomes the return value.
      iRemoved = stmt.executePreparedStatementUpdate();

    } finally {
      // Only errors from close are swallowed. An SQLException from the DELETE has no catch, so it
      // still reaches the caller.
      if (stmt != null)
        try {
          stmt.close();
        } catch (Exception e) {
        }
    }

    prep = null;

    return iRemoved;
  }

  /**
   * Removes the specified handlers.
   * 
   * @param lstHandlingID - ID of handlers to removed according to HANDLING_ID in backend
   * @param logger
   * @throws SQLException
   */
  public void deleteHandlers(List<Integer> lstHandlingID,
      LogListener logger) throws SQLException {

    FTStatement stmt = null;
    PreparedStatement prep = null;

    try {
      // The statement label includes how many IDs were passed, not the IDs themselves.
      stmt =
          logger == null
          ?
          CorbitServer.getDBServer()
          .getStatement("Delete handler #" + lstHandlingID.size(),
              true)
          : CorbitServer.getDBServer().getStatement(logger, false);

      // The IDs are joined with a comma separator by LUtil.join and inlined into the IN list
      // instead of being bound as parameters.
      stmt.executeUpdate(
          new StringBuilder()
          .append("DELETE FROM ")
          .append(getSchemaAndTable())

          .append(" WHERE HANDLING_ID").append(" IN (")
          .append(LUtil.join(lstHandlingID, ","))
          .append(")").toString());

    } finally {
      if (stmt != null)
        try {
          stmt.close();
        } catch (Exception e) {
        }
    }

    prep = null;
  }

  /**
   * Fetches handlers with the specified query.
   * @param strQuery
   * @param fFullObject - if true the source object is also read
   * @param logger
   * @return list of server handling models
   */
  private final List<ServerHandlingModel> fetchItems(String strQuery, boolean fFullObject,
      Logger logger) {

    // rset and dataTmp are reused across every row and every result set.
    FTStatement stmt = null;
    ResultSet rset = null;
    final List<ServerHandlingModel> lstData =
        new ArrayList<>();
    ServerHandlingModel dataTmp = null;

    try {

      // The Logger may be null; the statement is labelled "Fetch Items" either way.
      stmt =
          CorbitServer.getDBServer().getStatement(logger,
              "Fetch Items", true);

      // The query runs once. The do/while below then walks every result set the statement reports
      // through getMoreResults.
      stmt.executeQuery(strQuery);

      do {

        // Each pass of the outer loop picks up the current result set.
        rset = stmt.getResultSet();

        // A closed set is only logged, with the query HTML-escaped. The row loop's own condition
        // then skips it.
        if (rset.isClosed())
          LUtil.log(Level.WARNING, "Statement is closed for<br />"
              + LUtil.htmlEscape(strQuery));

        while (rset != null && !rset.isClosed() && rset.next()) {

          // A fresh model per row, so a row that fails half way never leaks fields into the next
          // one.
          dataTmp = new ServerHandlingModel();
          // Both silent flags are switched on while the fields are filled and switched off in the
          // finally. This way they are reset even when reading a column throws.
          dataTmp.setSilent(true);
          dataTmp.setLogSilent(true);

          try {

            // The row ID from HANDLING_ID is what handlerChanged later uses to decide between
            // UPDATE and INSERT.
            dataTmp
                .setDatabaseID(rset.getInt("HANDLING_ID"));
            dataTmp.setHandlerObjectID(rset
                .getString("HANDLING_OBJECT_ID"));

            dataTmp.setName(rset.getString("HANDLING_OBJECT_NAME"));
            dataTmp.setLength(rset.getLong("HANDLING_OBJECT_SIZE"));

            // The source object XML is parsed only when fFullObject is true. getItemsImpl asks for
            // it; both JSON listings skip it to avoid the parse.
            if (fFullObject)
              dataTmp.setSourceObject(
                  ItemWrapperUtil.getItem(
                      StringUtil.getXMLRootElement(
                          getClobText(
                              rset.getClob(
                                  "HANDLING_SOURCE_OBJECT_XML")))));

            dataTmp.setActionCount(rset.getInt("HANDLING_ACTION_COUNT"));

            // A NULL timestamp leaves the model's time at whatever it already holds. This mirrors
            // the writers, which store NULL for times that are zero or less.
            if (rset.getTimestamp("HANDLING_DETECTED_TIME") != null)
              dataTmp.setDetectedTime(
                  rset.getTimestamp(
                      "HANDLING_DETECTED_TIME").getTime());

            if (rset.getTimestamp("HANDLING_START_TIME") != null)
              dataTmp.setHandlingStartTime(
                  rset.getTimestamp("HANDLING_START_TIME")
                  .getTime());

            if (rset.getTimestamp("HANDLING_END_TIME") != null)
              dataTmp.setHandlingEndTime(
                  rset.getTimestamp("HANDLING_END_TIME")
                  .getTime());


            if (rset.getTimestamp("HANDLING_SUSPENSION_END_TIME") != null)
              dataTmp.setSuspensionEndTime(
                  rset.getTimestamp(
                      "HANDLING_SUSPENSION_END_TIME")
                  .getTime());

            dataTmp.setSuspensionCount(
                rset.getInt("HANDLING_SUSPENSION_COUNT"));

            dataTmp.setWorkflowVCID(
                rset.getString("HANDLING_WORKFLOW_VCID"));

            dataTmp.setSourceVCID(
                rset.getString("HANDLING_SOURCE_VCID"));

            // The status is read as a string and parsed, although the writers bind it as an int DB
            // value.
            dataTmp.setStatus(HandlingStatus.parse(
                rset.getString("HANDLING_STATUS")));

            dataTmp.setStrongBucketXML(
                getClobText(rset
                    .getClob("HANDLING_BUCKET_XML")));

            // The queue XML is handed over as text through the lazy setter.
            dataTmp.setHandlingQueueLazily(getClobText(
                rset.getClob("HANDLING_QUEUE_XML")));

            // Only a flag of exactly 1 marks an error, and it carries the HANDLING_ERROR text. Any
            // other value leaves the model unmarked.
            if (rset.getInt("HANDLING_ERROR_FLAG") == 1)
              dataTmp.markError(rset
                  .getString("HANDLING_ERROR"));

            if (rset.getTimestamp("HANDLING_ERROR_RESET_TIME") != null)
              dataTmp.setResetErrorTime(
                  rset
                  .getTimestamp("HANDLING_ERROR_RESET_TIME")
                  .getTime());


            // A model is added only after every column has been read, so a failing row is left out
            // of the list entirely.
            lstData.add(dataTmp);

          } catch (Throwable e) {
            // A failure in one row is logged to the global log and to the caller's Logger, and
            // reading continues with the next row.
            LUtil.log(Level.SEVERE,
                "Error when getting handling model", e);
            if (logger != null)
              logger.log(Level.SEVERE,
                  "Error when getting handling model", e);

          } finally {
            dataTmp.setLogSilent(false);
            dataTmp.setSilent(false);
          }

        }

      } while (stmt.getMoreResults());

    } catch (SQLException e) {
      // An SQL failure stops the read. The models gathered up to that point are still returned.
      LUtil.log(Level.SEVERE,
          "Error when getting handling models", e);
      if (logger != null)
        logger.log(Level.SEVERE,
            "Error when getting handling models", e);

    } finally {
      // Closing the statement also releases its result sets; errors from close are ignored.
      if (stmt != null)
        try {
          stmt.close();
        } catch (Exception e) {
        }
    }

    stmt = null;
    strQuery = null;
    rset = null;

    // The list is never null; it is empty when nothing matched or the query failed early.
    return lstData;

  }

  /**
   * Returns the base query for fetching items.
   * 
   * @param fFrom - if true the "FROM (table)" clause will be included in query, else excluded 
   * @return the select query
   */
  private final String getBaseFetchQuery(boolean fFrom) {
    // Shared SELECT for all reads. Every column that fetchItems reads by name must appear here,
    // and callers append WHERE, ORDER BY and limit text after it, so fFrom must be true for them.
    return new StringBuilder()
        .append("SELECT")

        .append(" HANDLING_ID")
        .append(", HANDLING_OBJECT_ID")
        .append(", HANDLING_SOURCE_DETECTED_ITEM_UID")
        .append(", HANDLING_WORKFLOW_VCID")
        .append(", HANDLING_SOURCE_VCID")

        .append(", HANDLING_START_TIME")
        .append(", HANDLING_END_TIME")
        .append(", HANDLING_DETECTED_TIME")
        .append(", HANDLING_SUSPENSION_END_TIME")
        .append(", HANDLING_SUSPENSION_COUNT")

        .append(", HANDLING_ARCHIVED")
        .append(", HANDLING_STATUS")
        .append(", HANDLING_BUCKET_XML")

        .append(", HANDLING_SOURCE_OBJECT_XML")
        .append(", HANDLING_QUEUE_XML")
        .append(", HANDLING_SETUP_XML")
        .append(", HANDLING_EVENT_XML")
        .append(" , HANDLING_ACTION_COUNT ")
        .append(" , HANDLING_ERROR_FLAG ")
        .append(" , HANDLING_ERROR ")
        .append(" , HANDLING_ERROR_RESET_TIME ")
        
        .append(" , HANDLING_OBJECT_NAME ")
        .append(" , HANDLING_OBJECT_SIZE ")

        .append(fFrom
            ?
            new StringBuilder()
            .append(" FROM ")
            .append(getSchemaAndTable())
            .toString()
            :
              "")

        .toString();

  }

  /**
   * Subclasses return a database-specific SQL fragment for the given column name.
   */
  protected abstract String getBigIntToTimeConversion(
      String strColumn);

  /**
   * Returns the current items for specified workflow.
   * 
   * @param json
   * @param strWorkflowVCID
   * @param logger
   */
  public synchronized void getCurrentItemsForWorkflow(
      JSONObject json, String strWorkflowVCID,
      Logger logger) {

    // Lists the rows that are not yet archived (queued, suspended or in progress) for one
    // workflow.
    String strQuery = null;

    strQuery = getBaseFetchQuery(true);

    // Single quotes in the ID are doubled before inlining, so a'b becomes 'a''b'. String.valueOf
    // turns a null ID into the text null, which is then compared literally.
    strQuery += " WHERE HANDLING_ARCHIVED=0 "
        + "AND HANDLING_WORKFLOW_VCID='"
        + String.valueOf(strWorkflowVCID).replace("'", "''")
        + "'";

    // The oldest detection comes first.
    strQuery +=
        " ORDER BY HANDLING_DETECTED_TIME";

    // false skips parsing the source object XML for every row.
    List<ServerHandlingModel> lstData =
        fetchItems(strQuery, false, logger);

    final JSONArray rgHandler = new JSONArray();
    // The array is put into the JSON before it is filled. JSONObject keeps the reference, so the
    // transfer models added below appear under "handlers".
    json.put("handlers", rgHandler);

    if (logger != null)
      logger.log(Level.FINER,
          "Found " + lstData.size() + " items");

    json.put("fetchedCount", lstData.size());

    // No limit is applied here, so the total count equals the fetched count.
    json.put("totalCount", lstData.size());

    for (HandlingModel mod : lstData) {

      // Each model is turned into its transfer form and serialized to JSON.
      rgHandler
      .put((new HandlingTransferModel(mod))
          .toJSON());

    }

    lstData = null;

  }

  @Override
  protected String getGeneratedColumn() {
    // Names the database-generated key column that the base table class works with.
    return "HANDLING_ID";
  }

  /**
   * Returns the handled items for a specified workflow.
   * If workflow is not specified, items for all workflows are returned.
   * If neither dateFrom nor dateTo is specified, only items detected or
   * ended today are returned.
   * 
   * @param json
   * @param strWorkflowVCID
   * @param dateFrom
   * @param dateTo
   * @param iLimit
   * @param logger
   */
  public synchronized void getHandledItemsForWorkflow(
      JSONObject json, String strWorkflowVCID, Date dateFrom,
      Date dateTo, int iLimit,
      Logger logger) {

    String strQuery = null;

    // Each condition is prefixed with " AND" only when text already precedes it. The first two
    // conditions are always added, so strWhere is never empty after them.
    final StringBuffer strWhere = new StringBuffer();

    // Only archived rows, meaning rows whose status isStatusArchived treats as finished.
    strWhere.append(strWhere.length() > 0
        ? " AND"
            : "")
    .append(" HANDLING_ARCHIVED=1");

    // Don't show removed and abrupted items
    strWhere.append(strWhere.length() > 0
        ? " AND"
            : "").append(
                new StringBuilder()
                .append(" HANDLING_STATUS NOT IN (")
                .append(
                    HandlingStatus.MANUALLY_REMOVED
                    .getDBValue())
                .append(", ")
                .append(
                    HandlingStatus.HANDLED_ABRUPTED
                    .getDBValue())
                .append(")")
                .toString());

    // The workflow filter is skipped for a null or empty ID, which gives rows from all workflows.
    if (strWorkflowVCID != null && strWorkflowVCID.length() >
        0)
      strWhere.append(strWhere.length() > 0
          ? " AND"
              : "")
      .append(" HANDLING_WORKFLOW_VCID='")
      .append(strWorkflowVCID.replace("'", "''"))
      .append("'");

    // The lower bound matches a row that was either detected or ended at or after dateFrom.
    if (dateFrom != null)
      strWhere
      .append(strWhere.length() > 0
          ? " AND"
              : "")

      .append(" (HANDLING_DETECTED_TIME>='")
      .append(getTime(dateFrom.getTime()))
      .append("'")

      .append(" OR HANDLING_END_TIME>='")
      .append(getTime(dateFrom.getTime()))
      .append("')");

    // The upper bound tests only the detected time.
    if (dateTo != null)

      strWhere.append(strWhere.length() > 0
          ? " AND"
              : "")

      .append(" HANDLING_DETECTED_TIME<='")
      .append(getTime(dateTo.getTime()))
      .append("'");


    // With no dates given, the window is today in the JVM's local time zone.
    if (dateFrom == null && dateTo == null) {
      final java.text.SimpleDateFormat sdf =
          new java.text.SimpleDateFormat(
              "yyyy-MM-dd HH:mm:ss");

      // Today 00.00 00
      Date dateTodayStart = null;

      // Today 23.59.59
      Date dateTodayEnd = null;

      // Formats today's start and end, then parses them back with the same pattern, giving Date
      // objects for 00:00:00 and 23:59:59 today. The ParseException is ignored.
      try {
        dateTodayStart =
            sdf.parse(LocalDate.now().atStartOfDay().format(
                java.time.format.DateTimeFormatter
                .ofPattern("yyyy-MM-dd HH:mm:ss")));

        dateTodayEnd =
            sdf.parse(
                LocalDate.now().atTime(23, 59, 59).format(
                    java.time.format.DateTimeFormatter
                    .ofPattern("yyyy-MM-dd HH:mm:ss")));

      } catch (ParseException e) {
      }

      // A row matches if it was detected today or ended today. For example, a row detected
      // yesterday at 23:00 and ended today at 01:00 is included through its end time.
      strWhere
      .append(strWhere.length() > 0
          ? " AND"
              : "")

      .append(" ((HANDLING_DETECTED_TIME>='")
      .append(getTime(dateTodayStart.getTime()))
      .append("' AND HANDLING_DETECTED_TIME<='")
      .append(getTime(dateTodayEnd.getTime()))
      .append("' ) OR ")

      .append(" (HANDLING_END_TIME>='")
      .append(getTime(dateTodayStart.getTime()))
      .append("' AND HANDLING_END_TIME<='")
      .append(getTime(dateTodayEnd.getTime()))
      .append("' )) ");

    }

    // The listing query reuses the WHERE text built above and the column list from
    // getBaseFetchQuery.
    strQuery = getBaseFetchQuery(true);

    if (strWhere.length() > 0)
      strQuery +=
      " WHERE " + strWhere.toString();

    // Rows come back ordered by end time.
    strQuery +=
        " ORDER BY HANDLING_END_TIME";

    // The limit clause comes from the parent thread and is appended after ORDER BY, only for
    // positive limits.
    if (iLimit > 0)
      strQuery +=
      " "
          + getParent().getSQLLimit(iLimit);

    // Get full count of result
    final String strQCount =
        new StringBuilder()
    .append("SELECT COUNT(*) ")
    .append(" as totalcount")
    .append(" FROM ")
    .append(getSchemaAndTable())
    .append(strWhere.isEmpty()
        ? ""
            : new StringBuilder()
            .append(" WHERE ").append(strWhere.toString()).toString())
    .toString();

    // The count query built above uses the same WHERE text but no limit. totalCount is therefore
    // the full match count, and it can exceed fetchedCount.
    FTStatement stmt = null;
    ResultSet rset = null;

    try {

      // The Logger is wrapped in a LogLogger for the statement; a null Logger stays null.
      stmt =
          CorbitServer.getDBServer().getStatement(logger==null?null:new LogLogger(logger), true);

      stmt.executeQuery(strQCount);

      rset = stmt.getResultSet();
      // "totalcount" is the alias given to COUNT(*). If the count query fails, "totalCount" is not
      // put into the JSON at all.
      while (rset != null && rset.next()) {

        json.put("totalCount",
            rset.getInt("totalcount"));

      }

    } catch (SQLException e) {
      LUtil.log(Level.SEVERE,
          "Error when getting count of handling models", e);
      if (logger != null)
        logger.log(Level.SEVERE,
            "Error when getting count of handling models", e);
    } finally {
      if (stmt != null)
        try {
          stmt.close();
        } catch (Exception e) {
        }
    }


    // lT times the whole fetch and conversion for the FINER log lines below.
    final long lT =
        System.currentTimeMillis();

    // false skips the source object XML, as in the current-items listing.
    List<ServerHandlingModel> lstData =
        fetchItems(strQuery, false, logger);


    final JSONArray rgHandler = new JSONArray();
    json.put("handlers", rgHandler);

    json.put("fetchedCount", lstData.size());

    if (logger != null)
      logger.log(Level.FINER,
          "Found " + lstData.size() + " items ("
              + (System.currentTimeMillis() - lT) + " ms)");

    HandlingTransferModel transfer = null;

    // Only the first transfer model gets the Logger, so its construction is logged once instead of
    // once per row.
    boolean fFirst = true;

    for (HandlingModel mod : lstData) {

      // lT2 is taken at the start of each item. The second log line therefore shows the time for
      // construction and JSON together.
      final long lT2 =
          System.currentTimeMillis();
      transfer =
          new HandlingTransferModel(mod,fFirst?logger:null);
      fFirst = false;

      if (logger != null)
        logger.log(Level.FINER,
            "Created transfer model ("
                + (System.currentTimeMillis() - lT2) + " ms)");

      rgHandler.put(transfer.toJSON());

      if (logger != null)
        logger.log(Level.FINER,
            "Created transfer model JSON ("
                + (System.currentTimeMillis() - lT2) + " ms)");

    }



    if (logger != null)
      logger.log(Level.FINER,
          "Has result JSON ("
              + (System.currentTimeMillis() - lT) + " ms)");

    lstData = null;

  }

  /**
   * strWhere is raw SQL appended as is and must not be null. An empty string means no filter.
   */
  public List<ServerHandlingModel> getItemsImpl(
      String strWhere, int iLimitResult, Logger logger) {

    String strQuery = null;

    strQuery = getBaseFetchQuery(true);

    if (strWhere.length() > 0)
      strQuery +=
      " WHERE " + strWhere.toString();

    // A limit of 0 or less fetches every matching row.
    if (iLimitResult > 0)
      strQuery += " "
          + getParent().getSQLLimit(iLimitResult);

    // true also parses each row's source object XML into the model.
    return fetchItems(strQuery, true, logger);

  }

  @Override
  public String getTableName() {
    // Table name combined with the schema by getSchemaAndTable in every statement here.
    return "CORBIT_HANDLING";
  }

  /**
   * Subclasses return a database-specific SQL fragment for the given column name.
   */
  protected abstract String getTimestampToBigintConversion(
      String strColumn);

  /**
   * Adds or updates a handler in database.
   * 
   * @param handler
   * @param logger
   * @return the database ID of the handler
   * @throws SQLException
   */
  public int handlerChanged(ServerHandlingModel handler, LogListener logger)
      throws SQLException {

    FTStatement stmt = null;
    PreparedStatement prep = null;


    // Temporary handlers never reach the database; their current ID is returned unchanged.
    if (handler.isHandlerTemporary()) {
      // Temporary handlers are not stored
      return handler.getDatabaseID();
    }

    try {

      // The label shows which path is expected. An ID below 0 gives "Handler insert ", while ID 42
      // gives "Handler 42 update".
      stmt =
          logger == null ? CorbitServer.getDBServer().getStatement(
              "Handler "
                  + (handler.getDatabaseID() < 0
                  ? "insert "
                      : handler.getDatabaseID() + " update"),
                      true) : CorbitServer
                      .getDBServer().getStatement(logger, false);
                      
                      // Each call logs at INFO with the calling thread's stack.
                      stmt.doLog(Level.INFO, "Updates handler with database ID " + handler.getDatabaseID() + LUtil.getThreadStack(), null);

      // A negative ID means the row was never saved. The insert path returns the generated key,
      // and the finally still closes the statement.
      if (handler.getDatabaseID() < 0) {
        // Insert handling, not yet saved
        if (handler!=null)handler.log(Level.FINER,"Handler is not yet saved to backend, inserts");
        return insertHandling(stmt, handler, logger);
      }

      // There are 20 placeholders, and the numbered comments below must keep the same order. The
      // ID is inlined in the WHERE clause. Workflow and source VCIDs are not in the UPDATE, so
      // they keep the values written at insert. Times of zero or less are bound as SQL NULL, and
      // other times as getTime strings. Setup and event XML are always overwritten with empty
      // text.
      prep = stmt.getPreparedStatement(new StringBuilder()
      .append("UPDATE ")
      .append(getSchemaAndTable())
      .append(" SET")

      .append(" HANDLING_OBJECT_ID").append("=?")
      .append(", HANDLING_START_TIME").append("=?")
      .append(", HANDLING_END_TIME").append("=?")
      .append(", HANDLING_DETECTED_TIME").append("=?")
      .append(", HANDLING_SUSPENSION_END_TIME").append("=?")
      .append(", HANDLING_SUSPENSION_COUNT").append("=?")
      .append(", HANDLING_ARCHIVED").append("=?")
      .append(", HANDLING_STATUS").append("=?")
      .append(", HANDLING_BUCKET_XML").append("=?")
      .append(", HANDLING_SOURCE_OBJECT_XML").append("=?")
      .append(", HANDLING_QUEUE_XML").append("=?")

      .append(", HANDLING_SOURCE_DETECTED_ITEM_UID").append("=?")
      .append(", HANDLING_SETUP_XML").append("=?")
      .append(" , HANDLING_ACTION_COUNT").append("=?")
      .append(" , HANDLING_ERROR_FLAG").append("=?")
      .append(" , HANDLING_ERROR").append("=?")
      .append(", HANDLING_ERROR_RESET_TIME").append("=?")
      .append(", HANDLING_EVENT_XML").append("=?")

      .append(", HANDLING_OBJECT_NAME").append("=?")
      .append(", HANDLING_OBJECT_SIZE").append("=?")    

      .append(" WHERE HANDLING_ID=")
      .append(handler.getDatabaseID())
      .toString());

      // 1 HANDLING_OBJECT_ID,
      stmt.setPreparedString(1,
          handler.getObjectID());

      // 2 HANDLING_START_TIME,
      if (handler.getHandlingStartTime() > 0)
        stmt.setPreparedString(2,
            getTime(new Date(
                handler.getHandlingStartTime())));
      else
        stmt.setPreparedNull(2, java.sql.Types.TIMESTAMP);

      // 3 HANDLING_END_TIME,
      if (handler.getHandlingEndTime() > 0)
        stmt.setPreparedString(3,
            getTime(new Date(
                handler.getHandlingEndTime())));
      else
        stmt.setPreparedNull(3, java.sql.Types.TIMESTAMP);

      // 4 HANDLING_DETECTED_TIME,
      if (handler.getDetectedTime() > 0)
        stmt.setPreparedString(4,
            getTime(new Date(
                handler.getDetectedTime())));
      else
        stmt.setPreparedNull(4, java.sql.Types.TIMESTAMP);

      // 5 HANDLING_SUSPENSION_END_TIME,
      if (handler.getSuspensionEndTime() > 0)
        stmt.setPreparedString(5,
            getTime(new Date(
                handler.getSuspensionEndTime())));
      else
        stmt.setPreparedNull(5, java.sql.Types.TIMESTAMP);

      // 6 HANDLING_SUSPENSION_COUNT,
      stmt.setPreparedInt(6,
          handler.getSuspensionCount());

      // 7 HANDLING_ARCHIVED,
      stmt.setPreparedInt(7,
          isStatusArchived(handler.getStatus()) ? 1 : 0);

      // 8 HANDLING_STATUS,
      stmt.setPreparedInt(8,
          handler.getStatus().getDBValue());

      // 9 HANDLING_BUCKET_XML,
      stmt.setPreparedCharacterStream(9,
          new StringReader(StringUtil
              .formatXML(handler.getStrongBucketXML())));

      // 10 HANDLING_SOURCE_OBJECT_XML,
      stmt.setPreparedCharacterStream(10,
          new StringReader(
              handler.getSourceObject() == null ? "" : StringUtil
              .formatXML(handler.getSourceObject()
                  .toXML())));

      // 11 HANDLING_QUEUE_XML,
      stmt.setPreparedCharacterStream(11,
          new StringReader(
              LUtil.formatXML(FTUtil
                  .getItemQueueList(handler.getAllQueue()))));

      // 12 HANDLING_SOURCE_DETECTED_ITEM_UID,
      stmt.setPreparedString(12,
          handler.getSourceDetectedItemUID());

      // 13 HANDLING_SETUP_XML,
      stmt.setPreparedCharacterStream(13,
          new StringReader(""));

      // 14 HANDLING_ACTION_COUNT,
      stmt.setPreparedInt(14,
          handler.getActionCount());

      // 15 HANDLING_ERROR_FLAG,
      stmt.setPreparedInt(15, handler.isErrorMarked() ? 1 : 0);

      // 16 HANDLING_ERROR
      stmt.setPreparedString(16,
          handler.getErrorMark());

      // 17 HANDLING_ERROR_RESET_TIME
      if (handler.getResetErrorTime() > 0)
        stmt.setPreparedString(17,
            getTime(new Date(handler.getResetErrorTime())));
      else
        stmt.setPreparedNull(17, java.sql.Types.TIMESTAMP);

      // 18 HANDLING_EVENT_XML
      stmt.setPreparedCharacterStream(18,
          new StringReader(""));
      
      //19 HANDLING_OBJECT_NAME
      stmt.setPreparedString(19,
          handler.getName());
      
      //20 HANDLING_OBJECT_SIZE
      stmt.setPreparedBigInt(20,
          handler.getLength());
      

      // A count of zero means no row has this ID, for example when it was deleted meanwhile. The
      // same statement then prepares and runs the INSERT, and the caller gets the new key.
      if (stmt.executePreparedStatementUpdate() == 0){
        // Update did not update anything,
        // none was saved, insert
        if (handler!=null)handler.log(Level.FINER,"Handler "
            +"was not present in backend, inserts");
        return insertHandling(stmt, handler, logger);
      }

    } catch (SQLException|TransformerException|IOException e) {
      // SQL, XML and IO errors are logged on the handler and not rethrown. Execution falls through
      // to return the handler's current ID, which stays negative when an insert failed.
      if (LUtil.isLogging(Level.SEVERE))
        handler.log(Level.SEVERE, 
            LUtil.logWrapCollapsible("Error when updating handler",
            handler.getObjectInfoHTML()), e);

    } finally {
      if (stmt != null)
        try {
          stmt.close();
        } catch (Exception e) {
        }
    }

    stmt = null;

    // Reached after a successful update, so the ID is unchanged.
    return handler.getDatabaseID();
  }

  @Override
  public void importAll(List<List<DBColVaue>> lstData)
      throws SQLException {
  }

  @Override
  public void initiate() {

    FTStatement stmt = null;

    try {
      // Runs once at start-up, before any handler is processed.
      stmt =
          CorbitServer.getDBServer()
          .getStatement(
              "Initiate - Remove queued handlers", true);

      // Every unarchived row is left over from the previous run. It is marked abrupted and
      // archived, so the listings hide it and deleteHandledObjects later removes it whatever its
      // end time.
      stmt.executeUpdate(
          new StringBuilder()
          .append("UPDATE ")
          .append(getSchemaAndTable())
          .append(" SET HANDLING_STATUS=")
          .append(
              HandlingStatus.HANDLED_ABRUPTED
              .getDBValue())
              .append(", HANDLING_ARCHIVED=1 WHERE ")
              .append("HANDLING_ARCHIVED=0")
              .toString());

    } catch (SQLException e) {
      // A failure is only logged, and initialisation goes on.
      LUtil.log(Level.SEVERE,
          "Error updating table " + getTableName(), e);
    }

    // Any exception from closing is ignored.
    try {
      stmt.close();
    } catch (Exception e) {
    }

    stmt = null;

  }

  private int insertHandling(FTStatement stmt,
      ServerHandlingModel handler, LogListener logger)
          throws SQLException, TransformerException, IOException {

    ResultSet rset = null;

    PreparedStatement prep = null;

    // The archived flag is derived from the status, not stored on the handler separately.
    final boolean fArchived =
        isStatusArchived(handler.getStatus());

    // Same guard as in handlerChanged.
    if (handler.isHandlerTemporary()) {
      // Temporary handlers are not stored
      return handler.getDatabaseID();
    }

    // There are 22 columns and 22 placeholders, and the numbered binds below must follow this
    // order. Unlike the UPDATE, this also writes the workflow and source VCIDs. The same
    // NULL-for-nonpositive-time rule applies.
    prep = stmt.getPreparedStatement(new StringBuilder()
    .append("INSERT INTO ")
    .append(getSchemaAndTable())
    .append(" (")

    .append("HANDLING_OBJECT_ID")
    .append(", HANDLING_WORKFLOW_VCID")
    .append(", HANDLING_SOURCE_VCID")

    .append(" , HANDLING_START_TIME")
    .append(" , HANDLING_END_TIME")
    .append(" , HANDLING_DETECTED_TIME")
    .append(", HANDLING_SUSPENSION_END_TIME")
    .append(", HANDLING_SUSPENSION_COUNT")

    .append(" , HANDLING_ARCHIVED")
    .append(" , HANDLING_STATUS")
    .append(", HANDLING_BUCKET_XML")

    .append(", HANDLING_SOURCE_OBJECT_XML")
    .append(", HANDLING_QUEUE_XML")
    .append(", HANDLING_SOURCE_DETECTED_ITEM_UID")
    .append(", HANDLING_SETUP_XML")
    .append(" , HANDLING_ACTION_COUNT")
    .append(" , HANDLING_ERROR_FLAG")
    .append(" , HANDLING_ERROR")
    .append(", HANDLING_ERROR_RESET_TIME")
    .append(",HANDLING_EVENT_XML")
    
    .append(",HANDLING_OBJECT_NAME")
    .append(",HANDLING_OBJECT_SIZE")
    

    .append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?, ?, ?)")

    .toString());

    // 1 HANDLING_OBJECT_ID,
    stmt.setPreparedString(1, handler.getObjectID());

    // 2 HANDLING_WORKFLOW_VCID
    stmt.setPreparedString(2,
        handler.getWorkflowVCID());

    // 3 HANDLING_SOURCE_VCID
    stmt.setPreparedString(3,
        handler.getSourceVCID());

    // 4 HANDLING_START_TIME,
    if (handler.getHandlingStartTime() > 0)
      stmt.setPreparedString(4, getTime(
          new Date(handler.getHandlingStartTime())));
    else
      stmt.setPreparedNull(4, java.sql.Types.TIMESTAMP);

    // 5 HANDLING_END_TIME,
    if (handler.getHandlingEndTime() > 0)
      stmt.setPreparedString(5,
          getTime(new Date(
              handler.getHandlingEndTime())));
    else
      stmt.setPreparedNull(5, java.sql.Types.TIMESTAMP);

    // 6 HANDLING_DETECTED_TIME,
    if (handler.getDetectedTime() > 0)
      stmt.setPreparedString(6,
          getTime(new Date(
              handler.getDetectedTime())));
    else
      stmt.setPreparedNull(6, java.sql.Types.TIMESTAMP);

    // 7 HANDLING_SUSPENSION_END_TIME,
    if (handler.getSuspensionEndTime() > 0)
      stmt.setPreparedString(7,
          getTime(new Date(
              handler.getSuspensionEndTime())));
    else
      stmt.setPreparedNull(7, java.sql.Types.TIMESTAMP);

    // 8 HANDLING_SUSPENSION_COUNT,
    stmt.setPreparedInt(8,
        handler.getSuspensionCount());

    // 9 HANDLING_ARCHIVED,
    stmt.setPreparedInt(9, fArchived ? 1 : 0);

    // 10 HANDLING_STATUS,
    stmt.setPreparedInt(10,
        handler.getStatus().getDBValue());

    // 11 HANDLING_BUCKET_XML,
    stmt.setPreparedCharacterStream(11,
        new StringReader(StringUtil
            .formatXML(handler.getStrongBucketXML())));

    // 12 HANDLING_SOURCE_OBJECT_XML,
    stmt.setPreparedCharacterStream(12,
        new StringReader(
            handler.getSourceObject() == null ? "" : StringUtil
            .formatXML(handler.getSourceObject()
                .toXML())));

    // 13 HANDLING_QUEUE_XML,
    stmt.setPreparedCharacterStream(13,
        new StringReader(LUtil.formatXML(
            FTUtil.getItemQueueList(handler.getAllQueue()))));

    // 14 HANDLING_SOURCE_DETECTED_ITEM_UID,
    stmt.setPreparedString(14,
        handler.getSourceDetectedItemUID());

    // 15 HANDLING_SETUP_XML,
    stmt.setPreparedCharacterStream(15,
        new StringReader(""));

    // 16 HANDLING_ACTION_COUNT,
    stmt.setPreparedInt(16,
        handler.getActionCount());

    // 17 HANDLING_ERROR_FLAG,
    stmt.setPreparedInt(17, handler.isErrorMarked() ? 1 : 0);

    // 18 HANDLING_ERROR
    stmt.setPreparedString(18,
        handler.getErrorMark());

    // 19 HANDLING_ERROR_RESET_TIME
    if (handler.getResetErrorTime() > 0)
      stmt.setPreparedString(19,
          getTime(new Date(handler.getResetErrorTime())));
    else
      stmt.setPreparedNull(19, java.sql.Types.TIMESTAMP);

    // 20 HANDLING_EVENT_XML
    stmt.setPreparedCharacterStream(20,
        new StringReader(""));

    
    //21 HANDLING_OBJECT_NAME
    stmt.setPreparedString(21,
        handler.getName());
    
    //22 HANDLING_OBJECT_SIZE
    stmt.setPreparedBigInt(22,
        handler.getLength());
  
    
    // Runs the INSERT prepared above on the caller's statement. The caller closes that statement.
    stmt.executePreparedStatementUpdate();

    // Reads the key that the database generated for HANDLING_ID.
    rset = stmt.getGeneratedKeysFromPrepared();

    // -1 stays the result if no key row comes back. If several rows come back, the last one wins.
    int iResultID = -1;

    while (rset != null && rset.next()) {
      iResultID = rset.getInt(1);
    }

    rset = null;

    prep = null;

    // The new ID is only returned, not set on the handler here.
    return iResultID;

  }

  /**
   * Finished statuses count as archived, and queued, suspended or in-progress ones do not. Any
   * status not listed also gives false. A null status throws NullPointerException from the enum
   * switch.
   */
  public static boolean isStatusArchived(HandlingStatus status) {
    switch (status) {
    case MANUALLY_REMOVED:
    case HANDLED_OK:
    case HANDLED_IGNORED:
    case HANDLED_FAILED:
    case HANDLED_ABRUPTED:
      return true;
    case QUEUED:
    case SUSPENDED:
    case HANDLING:
      return false;
    default:
      return false;
    }
  }

  @Override
  protected int updateTableFromVersion(int iVersion,
      FTStatement statement) {

    // Runs only for version 1, unlike the blocks below, which apply to every older version too.
    if (iVersion == 1)
      try {
        // Each block has its own try. A failing statement skips the rest of its block, while later
        // blocks still run.
        statement.executeUpdate("ALTER TABLE " + getSchemaAndTable()
            + " ADD HANDLING_SETUP_XML CLOB");
      } catch (SQLException e) {
        LUtil.log(Level.SEVERE,
            "Error updating table " + getTableName(), e);
      }

    // The blocks are cumulative. A table at version 4, for example, runs the blocks for 4, 5, 7
    // and 8 in that order.
    if (iVersion <= 2)
      try {
        // Recreate the source object column as CLOB
        statement.executeUpdate("ALTER TABLE " + getSchemaAndTable()
            + " ADD COLUMN NC CLOB");
        // The data is copied into the temporary NC column before the old column is dropped;
        // swapping these steps would lose every source object.
        statement.executeUpdate("UPDATE " + getSchemaAndTable()
            + " SET NC=HANDLING_SOURCE_OBJECT_XML");
        statement.executeUpdate("ALTER TABLE " + getSchemaAndTable()
            + " DROP COLUMN HANDLING_SOURCE_OBJECT_XML");
        // The copy takes the old column's name so that every query here keeps working.
        statement.executeUpdate("RENAME COLUMN " + getSchemaAndTable()
            + ".NC TO HANDLING_SOURCE_OBJECT_XML");
      } catch (SQLException e) {
        LUtil.log(Level.SEVERE,
            "Error updating table " + getTableName(), e);
      }

    // A new queue column is added; the old list column is dropped without copying its data.
    if (iVersion <= 3)
      try {
        statement.executeUpdate("ALTER TABLE " + getSchemaAndTable()
            + " ADD COLUMN HANDLING_QUEUE_XML CLOB");
        statement.executeUpdate("ALTER TABLE " + getSchemaAndTable()
            + " DROP COLUMN HANDLING_HANDLE_OBJECT_LIST_XML");
      } catch (SQLException e) {
        LUtil.log(Level.SEVERE,
            "Error updating table " + getTableName(), e);
      }

    if (iVersion <= 4)
      try {
        // These three columns back the action count and error fields that the reads and writes
        // use.
        statement.executeUpdate("ALTER TABLE " + getSchemaAndTable()
            + " ADD COLUMN HANDLING_ACTION_COUNT INT");
        statement.executeUpdate("ALTER TABLE " + getSchemaAndTable()
            + " ADD COLUMN HANDLING_ERROR_FLAG SMALLINT");
        statement.executeUpdate("ALTER TABLE " + getSchemaAndTable()
            + " ADD COLUMN HANDLING_ERROR VARCHAR(128)");
      } catch (SQLException e) {
        LUtil.log(Level.SEVERE,
            "Error updating table " + getTableName(), e);
      }

    if (iVersion <= 5)
      try {
        // NULL until an error reset time is stored.
        statement.executeUpdate("ALTER TABLE " + getSchemaAndTable()
            + " ADD COLUMN HANDLING_ERROR_RESET_TIME TIMESTAMP");
      } catch (SQLException e) {
        LUtil.log(Level.SEVERE,
            "Error updating table " + getTableName(), e);
      }

    if (iVersion <= 7)
      try {
        // Widens the error text to 512 characters.
        statement.executeUpdate("ALTER TABLE " + getSchemaAndTable()
            + " MODIFY COLUMN HANDLING_ERROR VARCHAR(512)");
      } catch (SQLException e) {
        LUtil.log(Level.SEVERE,
            "Error updating table " + getTableName(), e);
      }

    if (iVersion <= 8)
      try {
        // These indexes serve the end-time and detected-time filters and ORDER BY clauses in the
        // listings and in deleteHandledObjects.
        statement.executeUpdate("CREATE INDEX CI_HANDLING_END_TIME ON "
            + getSchemaAndTable() + " (HANDLING_END_TIME)");
        statement.executeUpdate("CREATE INDEX CI_HANDLING_DETECTED_TIME ON "
            + getSchemaAndTable() + " (HANDLING_DETECTED_TIME)");
      } catch (SQLException e) {
        LUtil.log(Level.SEVERE,
            "Error updating table " + getTableName(), e);
      }

    // Reports the current version whether or not any block above logged an error.
    return getCurrentVersion();
  }

}

package se.obmevo.corbit.server.db.impl;

import java.io.IOException;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.WorkflowMapHolder;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerWorkflowSetupModel;
import se.obmevo.corbit.server.db.ACorbitDBTable;
import se.obmevo.corbit.server.db.FTStatement;
import se.obmevo.corbit.server.service.ACorbitDBServerThread;
import se.obmevo.core.LUtil;
import se.obmevo.util.StringUtil;

/**
 * The database table storing versioned workflows. Each save inserts a new row, and only the newest
 * row per W_VCID keeps W_VERSION_FLAG=1.
 */
public abstract class ADBWorkflow extends ACorbitDBTable {

  /**
   * Construct database table object
   *
   * @param thrParent Owner thread
   */
  public ADBWorkflow(ACorbitDBServerThread thrParent) {
    super(thrParent);
  }

  /**
   * Mark an item as deleted.
   *
   * @param strVCID ID of the item to mark as deleted
   * @param strUserVCID User ID performing the deletion
   * @return TRUE if the call was successful
   * @throws SQLException If the item can't be marked as deleted
   * @throws TransformerException If the XML of item can't be transformed
   * @throws IOException If the XML can't be loaded from file
   */
  public boolean deleteItem(String strVCID, String strUserVCID) throws SQLException, TransformerException, IOException {

    String strQuery = null;
    FTStatement stmt = null;
    int iUpdateCount = 0;

    try {

      stmt = CorbitServer.getDBServer().getStatement("Deletes workflow " + strVCID, true);

      // Marks every stored version of the workflow as deleted. saveItem always writes its new row
      // as not deleted, so a later save brings the workflow back.
      strQuery = "UPDATE " + getSchemaAndTable() + " SET W_DELETED=1, W_CHANGE_USER_VCID=? WHERE W_VCID=?";

      PreparedStatement prep = stmt.getPreparedStatement(strQuery);
      prep.setString(1, strUserVCID);
      prep.setString(2, strVCID);

      // Counts every row with this VCID, one per version. Zero means no workflow with this ID is
      // stored.
      iUpdateCount = prep.executeUpdate();

    } catch (SQLException e) {

      if (LUtil.isLogging(Level.SEVERE)) {
        LUtil.log(Level.SEVERE, "Could not delete workflow<br />" + LUtil.string2safeXMLLog(strQuery), e);
      }

      // Logged and rethrown. The logged query is null when getting the statement itself failed.
      throw e;

    } finally {
      // Close errors are swallowed so they can't replace the result or the exception already on
      // its way out.
      if (stmt != null) try { stmt.close(); } catch (Exception ex) { }
    }

    stmt 			= null;
    strQuery	= null;

    if (iUpdateCount > 0) {
      return true;
    } else {
      return false;
    }

  }

  /**
   * The column which will generate unique IDs
   *
   * @return The generated column
   */
  @Override
  protected String getGeneratedColumn() {
    return "W_ID";
  }

  /**
   * The table name in this schema used to store data.
   *
   * @return The table name
   */
  @Override
  public String getTableName() {
    return "CORBIT_WORKFLOW";
  }

  /**
   * Get items from database.
   *
   * @param strVCID   		VCID of items to fetch
   * @param strVIID   		VIID of items to fetch
   * @param fIgnoreDeleted Set to TRUE to ignore all items tagged as deleted
   * @return A list of ServerWorkflowSetupModel objects, or an empty list (never null)
   * @throws IOException If the setup XML for the workflow can't be loaded from file
   * @see se.obmevo.corbit.server.ServerWorkflowSetupModel
   */
  public List<ServerWorkflowSetupModel> getItems(String strVCID, String strVIID, boolean fIgnoreDeleted) throws IOException {

    StringBuffer strQuery 	= null;
    FTStatement statement 	= null;
    ResultSet rset 			 	= null;

    ServerWorkflowSetupModel data = null;
    List<ServerWorkflowSetupModel> lstData = new ArrayList<ServerWorkflowSetupModel>();
    List<String> lstParams = new ArrayList<String>();

    // Only rows with W_VERSION_FLAG=1 are read, which is the latest version of each workflow.
    strQuery = new StringBuffer() .append("SELECT ")
        .append(" W_ID")
        .append(", W_DELETED")
        .append(", W_VIID")
        .append(", W_VCID")
        .append(", W_TIME_CHANGE")
        .append(", W_CHANGE_USER_VCID")
        .append(", W_VERSION")
        .append(", W_VERSION_FLAG")
        .append(", W_SETUP_XML")
        .append(" FROM ").append(getSchemaAndTable())
        .append(" WHERE W_VERSION_FLAG=1");

    // With fIgnoreDeleted false, deleted workflows are returned too. saveItem relies on this so a
    // deleted workflow still gets the next version number.
    if (fIgnoreDeleted) {
      strQuery.append(" and W_DELETED=0");
    }

    // Null or empty filters are left out. Parameters are collected in placeholder order: VCID,
    // then VIID.
    if (strVCID != null && strVCID.length() > 0) {
      strQuery.append(" and W_VCID=?");
      lstParams.add(strVCID);
    }

    if (strVIID != null && strVIID.length() > 0) {
      strQuery.append(" and W_VIID=?");
      lstParams.add(strVIID);
    }

    try {

      statement = CorbitServer.getDBServer().getStatement("Get workflow"
          + (strVCID != null && strVCID.length() > 0 ? " VCID-" + strVCID : "")
          + (strVIID != null && strVIID.length() > 0 ? " VIID-" + strVIID : ""),
          true);

      PreparedStatement prep = statement.getPreparedStatement(strQuery.toString());
      for (int i = 0; i < lstParams.size(); i++) {
        prep.setString(i + 1, lstParams.get(i));
      }

      rset = prep.executeQuery();

      // Create data container
      while (rset != null && rset.next()) {

        // A row that fails to load is logged and skipped, so the remaining rows are still
        // returned.
        try {

          // Create container
          data = new ServerWorkflowSetupModel();

          // Deserialize the XML
          data.setXML(StringUtil.getXMLRootElement(getClobText(rset.getClob("W_SETUP_XML"))));
          data.setDatabaseID(rset.getInt("W_ID"));
          data.setDatabaseDeleted(rset.getInt("W_DELETED") == 1);

          lstData.add(data);

        } catch (Exception e) {
          if (getParent().isLogging(Level.SEVERE)) {
            // If reading the ID here throws, the outer handler takes it and no further rows are
            // read.
            getParent().log(Level.SEVERE, "Could not get single workflow: " + rset.getString("W_ID"), e);
          }
        }
      }

    } catch (Exception e) {
      // Any failure is logged and rethrown as an IOException, so a failed read is never mistaken
      // for an empty result.
      if (getParent().isLogging(Level.SEVERE)) {
        getParent().log(Level.SEVERE, "Could not get workflow", e);
      }
      if (e instanceof IOException) {
        throw (IOException) e;
      }
      throw new IOException("Could not get workflow", e);
    } finally {
      if (statement != null) try { statement.close(); } catch (Exception ex) { }
    }

    strQuery 		= null;
    statement 	= null;
    rset        = null;
    data        = null;

    return lstData;
  }

  /**
   * Save a ServerWorkflowModel (workflow) object into corbit database.
   *
   * @param data 				The workflow to save
   * @param strUserVCID User ID performing the save
   * @return The instance of the saved workflow
   * @throws SQLException If the workflow can't be saved
   * @throws TransformerException If the workflow XML can't be transformed
   * @throws IOException If the setup of the workflow can't be saved on file system
   * @see se.obmevo.corbit.server.ServerWorkflowSetupModel
   */
  public ServerWorkflowSetupModel saveItem(ServerWorkflowSetupModel data, String strUserVCID) throws SQLException, TransformerException, IOException {

    String strQuery = null;
    FTStatement stmt = null;
    PreparedStatement prep = null;
    ResultSet rset = null;
    // Taken once so the stored change time and the model's modification time are the same instant.
    Date dateSave = new Date();
    List<ServerWorkflowSetupModel> lstLatest = null;
    int iVersion = data.getVersion();
    boolean fDeleted = false;


    // Clean up workflow map to make sure all components linked to the workflow is removed.
    if (data instanceof WorkflowMapHolder) {
      ((WorkflowMapHolder)data).getWorkflowMap().setModelProperty("xmllist-workflowComponentList", null, true);
    }

    try {

      stmt = CorbitServer.getDBServer().getStatement("Saves workflow " + data.getName(), true);

      // Get latest version
      lstLatest = getItems(data.getVCID(), null, false);

      // Set the components current version
      iVersion = lstLatest.size() == 0 ?                     1 : lstLatest.get(0).getVersion() + 1;
      // Overwritten just below. A saved workflow is always stored as not deleted, unlike
      // components, which keep their flag.
      fDeleted = lstLatest.size() == 0 ? false  : lstLatest.get(0).isDatabaseDeleted();

      // Force non delete
      fDeleted = false;

      // Set this version on object
      data.setVersion(iVersion);

      ///////////////////////////////////////////////////////////////////////////////////////////
      // Mark previous version with version flag = 0
      ///////////////////////////////////////////////////////////////////////////////////////////
      strQuery = "UPDATE " + getSchemaAndTable() +  " SET W_VERSION_FLAG=0, "
          + " W_CHANGE_USER_VCID=? "
          + "WHERE W_VCID=?";

      // Clears the current flag on every version of this VCID. This must run before the insert,
      // otherwise the new row would be cleared too.
      prep = stmt.getPreparedStatement(strQuery);
      prep.setString(1, strUserVCID);
      prep.setString(2, data.getVCID());
      prep.executeUpdate();
      // Closed before the same statement object prepares the insert.
      try { prep.close(); } catch(Exception ex) {}

      ///////////////////////////////////////////////////////////////////////////////////////////
      // Save new version of this component
      ///////////////////////////////////////////////////////////////////////////////////////////
      prep = stmt.getPreparedStatement("INSERT INTO " + getSchemaAndTable()
          + "(W_DELETED"
          + ", W_VIID"
          + ", W_VCID"
          + ", W_TIME_CHANGE"
          + ", W_CHANGE_USER_VCID"
          + ", W_VERSION"
          + ", W_VERSION_FLAG"
          + ", W_SETUP_XML)"
          + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)");


      // Set value parameters
      stmt.setPreparedInt(1, fDeleted ? 1 : 0);        // We just saved a version so this component can't be "marked as deleted" yet, use update component for that
      // Indexes follow the column order of the INSERT above, and all eight must be set.
      stmt.setPreparedString(2, data.getVIID());
      stmt.setPreparedString(3, data.getVCID());
      stmt.setPreparedString(4, getTime(dateSave));
      stmt.setPreparedString(5, strUserVCID);
      stmt.setPreparedInt(6, data.getVersion());
      stmt.setPreparedInt(7, 1);        // Set current version

      // Set the XML string
      stmt.setPreparedCharacterStream(8, new StringReader(LUtil.filterDBValue(StringUtil.formatXML(data.toXML()), false, true)));       // Serialize the XML


      stmt.executePreparedStatementUpdate();

      // Get database generated keys
      rset = stmt.getGeneratedKeysFromPrepared();

      // Stores the generated W_ID. If no key is returned, the model keeps its previous database ID
      // and modification time.
      while (rset != null && rset.next()) {

        // Set the returned database ID
        data.setDatabaseID(rset.getInt(1));

        // Update modification time to the save time
        data.setModificationTime(dateSave.getTime() );
      }

      // A null result set makes close throw, which is swallowed here.
      try { rset.close(); } catch(Exception ex) {}


    } catch (SQLException e) {

      if (LUtil.isLogging(Level.SEVERE)) {
        LUtil.log(Level.SEVERE, "Could not save workflow<br />" + LUtil.string2safeXMLLog(strQuery), e);
      }
      
      // Only SQL errors are logged. Transform and I/O errors from serializing pass straight
      // through, and the statement is still closed below.
      throw e;

    } finally {
      if (stmt != null) try { stmt.close(); } catch (Exception ex) { }
    }

    stmt 				= null;
    strQuery 		= null;
    rset        = null;
    dateSave    = null;
    lstLatest   = null;
    prep        = null;

    // The same instance is returned, now carrying the new version, database ID and save time.
    return data;
  }

  /**
   * Update the database table between class versions. This method should be overridden if table changes
   * a table should be updated with SQL.<br /><br />
   *
   * <b>Note:</b> Don't do this if you don't know what you're doing...
   *
   * @param iVersion   Current database version
   * @param statement The connected statement to use
   * @return Current version
   */
  @Override
  protected int updateTableFromVersion(int iVersion, FTStatement statement) {

    /////////////////////////////////////////////////////////////////////////////
    // No update needed currently, base version is ok
    /////////////////////////////////////////////////////////////////////////////

    return getCurrentVersion();
  }
}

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
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.WorkflowMapHolder;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.db.ACorbitDBTable;
import se.obmevo.corbit.server.db.FTStatement;
import se.obmevo.corbit.server.service.ACorbitDBServerThread;
import se.obmevo.core.LUtil;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

/**
 * The database table storing versioned workflow components.
 */
public abstract class ADBWComponent extends ACorbitDBTable {

  /**
   * Construct object and set the database server thread.
   *
   * @param thrParent Managing database thread
   */
  public ADBWComponent(ACorbitDBServerThread thrParent) {
    super(thrParent);
  }

  /**
   * Mark a component as deleted.
   *
   * @param strVCID     The unique component ID
   * @param strUserVCID The user ID performing the delete
   * @return TRUE if successful
   * @throws SQLException         If the component can't be marked as deleted
   * @throws TransformerException If the component XML can't be fetched
   * @throws IOException          If the component type can't be fetched
   */
  public boolean deleteComponent(String strVCID, String strUserVCID) throws SQLException, TransformerException, IOException {

    String strQuery = null;
    FTStatement stmt = null;
    int iUpdateCount = 0;

    try {

      stmt = CorbitServer.getDBServer().getStatement("Deletes component " + strVCID, true);

      // Marks every stored version of the component, not only the current one, so a later save
      // carries the deleted flag forward. The version flag is left as it is.
      strQuery = "UPDATE " + getSchemaAndTable() + " SET WC_DELETED=1, WC_CHANGE_USER_VCID=? WHERE WC_VCID=?";

      PreparedStatement prep = stmt.getPreparedStatement(strQuery);
      prep.setString(1, strUserVCID);
      prep.setString(2, strVCID);

      // Counts every row with this VCID, one per version. Zero means no component with this ID is
      // stored.
      iUpdateCount = prep.executeUpdate();
      
    } catch (SQLException e) {

      if (LUtil.isLogging(Level.SEVERE)) {
        LUtil.log(Level.SEVERE, "Could not delete component<br />" + LUtil.string2safeXMLLog(strQuery), e);
      }
      
      // Logged and rethrown so the caller sees the failure. The logged query is null when getting
      // the statement itself failed.
      throw e;
      
    } finally {
      // Close errors are swallowed so they can't replace the result or the exception already on
      // its way out.
      if (stmt != null) try { stmt.close(); } catch (Exception ex) { }
    }

    stmt 			= null;
    strQuery	= null;

    // True when at least one version row was updated, even if it was already marked deleted.
    if (iUpdateCount > 0) {
      return true;
    } else {
      return false;
    }

  }

  /**
   * Get workflow components.
   *
   * @param strVCID       The component ID, use this if you wan't to fetch a specific component
   * @param strVIID       The workflow component group ID, use this if you wan't to fetch all components for a specific worklow
   * @param lstClassID 		A list of class IDs to fetch components for
   * @param fIgnoreDeleted Set to TRUE to ignore any component where the deleted flag is set
   * @return A list of IWComponentModels, or an empty list (NEVER null)
   * @see se.obmevo.corbit.common.IWComponentModel
   */
  public List<IWComponentModel> getComponents(String strVCID, String strVIID, List<String> lstClassID, boolean fIgnoreDeleted) throws IOException {

    StringBuffer strQuery 	= null;
    FTStatement statement 	= null;
    ResultSet rset 			 	= null;

    IWComponentModel data = null;
    List<IWComponentModel> lstData = new ArrayList<IWComponentModel>();
    List<String> lstParams = new ArrayList<String>();

    // Only rows with WC_VERSION_FLAG=1 are read, which is the latest version of each component.
    strQuery = new StringBuffer() .append("SELECT ")
        .append(" WC_ID")
        .append(", WC_DELETED")
        .append(", WC_VIID")
        .append(", WC_VCID")
        .append(", WC_TIME_CHANGE")
        .append(", WC_CHANGE_USER_VCID")
        .append(", WC_VERSION")
        .append(", WC_VERSION_FLAG")
        .append(", WC_CLASS")
        .append(", WC_SETUP_XML")
        .append(" FROM ").append(getSchemaAndTable())
        .append(" WHERE WC_VERSION_FLAG=1");

    // With fIgnoreDeleted false, deleted components are returned too. saveComponent depends on
    // this to find the latest version of a deleted component.
    if (fIgnoreDeleted) {
      strQuery.append(" and WC_DELETED=0");
    }

    // Null or empty filters are left out. With no filters at all, the latest version of every
    // component is returned.
    if (strVCID != null && strVCID.length() > 0) {
      strQuery.append(" and WC_VCID=?");
      lstParams.add(strVCID);
    }

    if (strVIID != null && strVIID.length() > 0) {
      strQuery.append(" and WC_VIID=?");
      lstParams.add(strVIID);
    }

    // One placeholder per class ID, e.g. three IDs give "in (?, ?, ?)". Parameters are collected
    // in the order the placeholders are appended: VCID, VIID, then class IDs.
    if (lstClassID != null && lstClassID .size() > 0) {
      strQuery.append(" and WC_CLASS in (");
      for (int i = 0; i < lstClassID.size(); i++) {
        strQuery.append(i == 0 ? "?" : ", ?");
        lstParams.add(lstClassID.get(i));
      }
      strQuery.append(")");
    }

    try {

      statement = CorbitServer.getDBServer().getStatement("Get components"
          + (strVCID != null && strVCID.length() > 0 ? " VCID-" + strVCID : "")
          + (strVIID != null && strVIID.length() > 0 ? " VIID-" + strVIID : "")
          + (lstClassID != null && lstClassID .size() > 0 ? " class-" + StringUtil.join(lstClassID, "#") : ""),

          true);

      PreparedStatement prep = statement.getPreparedStatement(strQuery.toString());
      // JDBC parameter indexes start at 1.
      for (int i = 0; i < lstParams.size(); i++) {
        prep.setString(i + 1, lstParams.get(i));
      }

      rset = prep.executeQuery();

      // Create data container
      while (rset != null && rset.next()) {

        // A row that fails to load is logged and skipped, so the remaining rows are still
        // returned.
        try {

          // Create container and add basic fields
          data = CorbitServer.getWComponentManager().createWComponent(rset.getString("WC_CLASS"));
          data.setDatabaseID(rset.getInt("WC_ID"));
          data.setDatabaseDeleted(rset.getInt("WC_DELETED") == 1);

          // Deserialize the XML
          data.setXML(StringUtil.getXMLRootElement(getClobText(rset.getClob("WC_SETUP_XML"))));

          lstData.add(data);

        } catch (Exception e) {
          if (getParent().isLogging(Level.SEVERE)) {
            // If reading the ID here throws, the outer handler takes it and no further rows are
            // read.
            getParent().log(Level.SEVERE, "Could not get single workflow component: " + rset.getString("WC_ID"), e);
          }
        }
      }

    } catch (Exception e) {
      // Any failure is logged and rethrown as an IOException, so callers can tell a failed lookup
      // from an empty result.
      if (getParent().isLogging(Level.SEVERE)) {
        getParent().log(Level.SEVERE, "Could not get workflow components", e);
      }
      throw new IOException("Could not get workflow components", e);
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
   * The column which will generate unique IDs
   *
   * @return The generated column
   */
  @Override
  protected String getGeneratedColumn() {
    return "WC_ID";
  }

  /**
   * The table name in this schema used to store data.
   *
   * @return The table name
   */
  @Override
  public String getTableName() {
    return "CORBIT_WCOMPONENT";
  }

  /**
   * Save an IWComponentModel. Children components, such as property model structures and terminal descriptions
   * should already be added to the XML structure of the component. The component will be versioned and stored
   * in the database.
   *
   * @param data        Current component model to save
   * @param strUserVCID Current user ID
   * @param logger Optional logger
   * @param strLogID Optional log ID
   * @return The new, saved IWComponentModel object (with updated time stamp and id)
   * @throws SQLException         If the call fails
   * @throws TransformerException If transformation fails
   * @throws IOException          If file storage fails
   */
  public IWComponentModel saveComponent(IWComponentModel data, String strUserVCID, Logger logger, String strLogID) throws SQLException,
      TransformerException, IOException {

    String strQuery 		= null;
    FTStatement stmt 		= null;
    PreparedStatement prep 	= null;
    ResultSet rset 			= null;
    // Taken once so the stored change time and the model's modification time are the same instant.
    Date dateSave 			= new Date();
    List<IWComponentModel> lstLatest = null;
    int iVersion = data.getVersion();
    boolean fDeleted = false;

    // Clean up a workflow map before save by removing its internal workflow components
    if (data instanceof WorkflowMapHolder) {

      log(Level.FINE, "Cleans up workflow component '" + data.getName() + "' before save, will remove internal workflow components");

      // Remove the workflow component list in workflow
      ((WorkflowMapHolder)data).getWorkflowMap().setModelProperty("xmllist-workflowComponentList", null, false);

      log(Level.FINE, LogUtil.wrapCollapsible("Final workflow map", StringUtil.htmlEscape(StringUtil.formatXML(((WorkflowMapHolder)data).getWorkflowMap().toXML()))));
      log(Level.FINE, LogUtil.wrapCollapsible("Final workflow component", StringUtil.htmlEscape(StringUtil.formatXML(data.toXML()))));
    }


    try {

      if (logger != null) {
          stmt = CorbitServer.getDBServer().getStatement(logger, strLogID, true);
      } else {
          stmt = CorbitServer.getDBServer().getStatement("Saves component " + data.getName(), true);
      }

      // Get latest version
      lstLatest 	= getComponents(data.getVCID(), null, null, false);

      // Set the components current version
      iVersion = lstLatest.size() == 0 ? 1 : lstLatest.get(0).getVersion() + 1;
      // The deleted flag of the latest version is kept, so saving a deleted component leaves it
      // deleted.
      fDeleted = (lstLatest.size() == 0 ? false : lstLatest.get(0).isDatabaseDeleted());

      // Set this version on object
      data.setVersion(iVersion);

      ///////////////////////////////////////////////////////////////////////////////////////////
      // Mark previous version with version flag = 0
      ///////////////////////////////////////////////////////////////////////////////////////////
      strQuery = "UPDATE " + getSchemaAndTable() +  " SET WC_VERSION_FLAG=0, WC_CHANGE_USER_VCID=? WHERE WC_VCID=?";

      // Clears the current flag on every version of this VCID. This must run before the insert
      // below, otherwise the new row would be cleared too. Afterwards only the new row has the
      // flag set.
      prep = stmt.getPreparedStatement(strQuery);
      prep.setString(1, strUserVCID);
      prep.setString(2, data.getVCID());
      prep.executeUpdate();
      // Closed before the same statement object prepares the insert.
      try { prep.close(); } catch(Exception ex) {}

      ///////////////////////////////////////////////////////////////////////////////////////////
      // Save new version of this component
      ///////////////////////////////////////////////////////////////////////////////////////////
      strQuery = "INSERT INTO " + getSchemaAndTable() 
          + "(WC_DELETED" 
          + ", WC_VIID" 
          + ", WC_VCID" 
          + ", WC_TIME_CHANGE" 
          + ", WC_CHANGE_USER_VCID" 
          + ", WC_VERSION" 
          + ", WC_VERSION_FLAG"
          + ", WC_CLASS" 
          + ", WC_SETUP_XML)" 
          + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

      // Get prepared statement, since we're storing a setup XML
      prep = stmt.getPreparedStatement(strQuery);

      // Set value parameters
      stmt.setPreparedInt(1,                fDeleted ? 1 : 0);         // Keep the deleted flag of the latest version
      // Indexes follow the column order of the INSERT above, and all nine must be set.
      stmt.setPreparedString(2,             data.getVIID());
      stmt.setPreparedString(3,             data.getVCID());
      stmt.setPreparedString(4,             getTime(dateSave));
      stmt.setPreparedString(5,             strUserVCID);
      stmt.setPreparedInt(6,                data.getVersion());
      stmt.setPreparedInt(7,                1);        // Set current version, a newly saved version is always the latest
      stmt.setPreparedString(8,             data.getClassID());

      // Set the XML string
      stmt.setPreparedCharacterStream(9, new StringReader(LUtil.filterDBValue(StringUtil.formatXML(data.toXML()), false, true)));       // Serialize the XML

      stmt.executePreparedStatementUpdate();

      // Get database generated keys
      rset = stmt.getGeneratedKeysFromPrepared();

      // Stores the generated WC_ID. If no key is returned, the model keeps its previous database
      // ID and modification time.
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
        LUtil.log(Level.SEVERE, "Could not save workflow component<br />" + LUtil.string2safeXMLLog(strQuery), e);
      }
      
      // Only SQL errors are logged here. Transform and I/O errors from serializing pass straight
      // through. In every case the statement is closed below.
      throw e;

    } finally {
      if (stmt != null) try { stmt.close(); } catch (Exception ex) { }
    }

    stmt 			= null;
    strQuery	= null;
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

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

import se.obmevo.corbit.common.xmp.XMPModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.db.ACorbitDBTable;
import se.obmevo.corbit.server.db.FTStatement;
import se.obmevo.corbit.server.service.ACorbitDBServerThread;
import se.obmevo.core.LUtil;
import se.obmevo.util.StringUtil;

/**
 * Table of versioned XMP models. Each save adds a row, and the latest version of a VCID is the one
 * with XMP_VERSION_FLAG=1, which is the only kind of row getItems reads.
 */
public abstract class ADBCustomizedXMP extends ACorbitDBTable {

	/**
	 * Constructor
	 * 
	 * @param thrParent Parent database server thread
	 */
	public ADBCustomizedXMP(ACorbitDBServerThread thrParent) {
		super(thrParent);
	}

	@Override
	public String getTableName() {
		return "CORBIT_CUSTOMIZED_XMP";
	}

	@Override
	protected String getGeneratedColumn() {
		return "XMP_ID";
	}

	// Database methods
	/**
	 * Saves a given XMP model as a new version. Earlier versions of the same
	 * VCID lose their latest-version flag and the new row gets the next
	 * version number and the deletion state of the latest stored version.
	 * 
	 * @param data XMPModel to save
	 * @param strUserVCID VCID of the user who makes the change
	 * @return The saved XMPModel
	 * @throws SQLException If XML could not be saved
	 * @throws TransformerException If XML could not be saved
	 * @throws IOException If XML could not be saved
	 */
	public XMPModel saveItem(XMPModel data, String strUserVCID)
			throws SQLException, TransformerException, IOException {
		String strQuery = null;
		FTStatement stmt = null;
		PreparedStatement prep = null;
		ResultSet rset = null;
		Date dateSave = new Date();
		List<XMPModel> lstLatest = null;
		int iVersion = data.getVersion();
		boolean fDeleted = false;
		
		try {
			stmt = CorbitServer.getDBServer().getStatement(
					"Saves custom XMP " + data.getName(), true);
			
			// If other version exists on database, we must find out its version
			lstLatest = getItems(data.getVCID(), null, false, true);
			// Deleted rows are included here so a deleted item keeps counting up. Example: latest
			// stored version 3 gives 4, and no stored row gives 1. The version already on data is
			// always overwritten.
			iVersion = (lstLatest.size() == 0 ?
							1 :
							lstLatest.get(0).getVersion()+1);
			// The new row inherits the deletion state, so saving a deleted item does not bring it
			// back.
			fDeleted = (lstLatest.size() == 0 ?
					false :
					lstLatest.get(0).isDatabaseDeleted());
			
			data.setVersion(iVersion);
			
			// (earlier versions - clear their latest-version flag)
			strQuery = "UPDATE " + getSchemaAndTable() + " SET " +
				"XMP_VERSION_FLAG=0"+
				", XMP_CHANGE_USER_VCID=?" +
				" WHERE XMP_VCID=?";
			// This must run before the INSERT. Run after it, it would also clear the flag on the
			// new row and leave the VCID with no latest version.
			prep = stmt.getPreparedStatement(strQuery);
			stmt.setPreparedString(1, strUserVCID);
			stmt.setPreparedString(2, data.getVCID());
			stmt.executePreparedStatementUpdate();
			
			prep = stmt.getPreparedStatement(
					"INSERT INTO " + getSchemaAndTable() +
					"(XMP_DELETED" +
					", XMP_VIID" +
					", XMP_VCID" +
					", XMP_TIME_CHANGE" +
					", XMP_CHANGE_USER_VCID" +
					", XMP_VERSION" +
					", XMP_VERSION_FLAG" +
					", XMP_SETUP_XML)" +
					" VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
			stmt.setPreparedInt(1, (fDeleted ? 1 : 0));
			stmt.setPreparedString(2, data.getVIID());
			stmt.setPreparedString(3, data.getVCID());
			stmt.setPreparedString(4, getTime(dateSave));
			stmt.setPreparedString(5, strUserVCID);
			stmt.setPreparedInt(6,  data.getVersion());
			// The new row is the only flagged row for this VCID once the UPDATE above has run.
			stmt.setPreparedInt(7,  1);
			// The XML is formatted and passed through filterDBValue before being streamed into the
			// XML column.
			stmt.setPreparedCharacterStream(8, new StringReader(
					LUtil.filterDBValue(StringUtil.formatXML(data.toXML()), 
							false, true)));
			stmt.executePreparedStatementUpdate();
			
			// Set database ID
			rset = stmt.getGeneratedKeysFromPrepared();
			// If no generated key comes back, data keeps its old database ID and modification
			// time.
			while (rset != null && rset.next()) {
				data.setDatabaseID(rset.getInt(1));
				// Set modification time on data
				data.setModificationTime(dateSave.getTime());
			}
			try { rset.close(); } catch (Exception e) { }
		} catch (SQLException e) {
			if (LUtil.isLogging(Level.SEVERE)) {
				LUtil.log(Level.SEVERE, "Could not save item<br />"+
					LUtil.string2safeXMLLog(strQuery), e);
			}
			// The logged query is the UPDATE text, or null if the failure came before it was
			// built, because the INSERT text is never stored in strQuery.
			throw e;
		} finally {
			if (stmt != null) try { stmt.close(); } catch (Exception e) { }
		}
		stmt = null;
		strQuery = null;
		rset = null;
		dateSave = null;
		lstLatest = null;
		prep = null;
		
		return data;
	}

	/**
	 * Deletes from database. It only sets the deletion flag.
	 * 
	 * @param strVCID VCID of the item
	 * @param strUserVCID VCID of the modifying user
	 * @return True if delete went OK
	 * @throws SQLException on error to update
	 */
	public boolean deleteItem(String strVCID, String strUserVCID)
			throws SQLException, TransformerException, IOException {
		String strQuery = null;
		FTStatement stmt = null;
		PreparedStatement prep = null;
		int iUpdateCount = 0;
		
		try {
			stmt = CorbitServer.getDBServer().getStatement(
					"Deletes custom XMP "+
							strVCID, true);
			// Sets the deletion flag on every version of the VCID, not just the latest. No rows
			// are removed.
			strQuery = "UPDATE "+getSchemaAndTable()+" SET "+
					"XMP_DELETED=1"+
					", XMP_CHANGE_USER_VCID=?"+
					" WHERE XMP_VCID=?";
			
			prep = stmt.getPreparedStatement(strQuery);
			prep.setString(1, strUserVCID);
			prep.setString(2, strVCID);
			iUpdateCount = prep.executeUpdate();
		} catch (SQLException e) {
			if (LUtil.isLogging(Level.SEVERE)) {
				LUtil.log(Level.SEVERE, "Could not delete item<br />"+
					LUtil.string2safeXMLLog(strQuery), e);
			}
			throw e;
		} finally {
			if (stmt != null) try { stmt.close(); } catch (Exception e) { }
		}
		stmt = null;
		strQuery = null;
		prep = null;
		
		// An unknown VCID matches no rows and gives false.
		if (iUpdateCount > 0)
			return true;
		
		return false;
	}

	/**
	 * Gets a List of XMPModel objects from database, only the latest version
	 * of each.<br /><br />
	 * 
	 * The returned List can be empty. It cannot be null.
	 * 
	 * @param strVCID VCID of CustomizedXMP to get. If null, all CustomizedXMP
	 * 			are returned
	 * @param strVIID VIID of the custom XMP (can be null)
	 * @param fIgnoreDeleted If true, deleted CustomizedXMPes are ignored
	 * @return List of CustomizedXMP objects
	 */
	public List<XMPModel> getItems(String strVCID, String strVIID,
				boolean fIgnoreDeleted) throws IOException {
		return getItems(strVCID, strVIID, fIgnoreDeleted, false);
	}

	/**
	 * Same as getItems, but if fThrow is true, read errors are thrown as
	 * IOException instead of only being logged.
	 */
	private List<XMPModel> getItems(String strVCID, String strVIID,
				boolean fIgnoreDeleted, boolean fThrow) throws IOException {
		StringBuffer strQuery = null;
		FTStatement statement = null;
		PreparedStatement prep = null;
		ResultSet rset = null;
		XMPModel data = null;
		List<XMPModel> lstData = new ArrayList<>();
		List<String> lstParams = new ArrayList<>();
		
		strQuery = new StringBuffer("SELECT ")
				.append(" XMP_ID")
				.append(", XMP_DELETED")
				.append(", XMP_VIID")
				.append(", XMP_VCID")
				.append(", XMP_TIME_CHANGE")
				.append(", XMP_CHANGE_USER_VCID")
				.append(", XMP_VERSION")
				.append(", XMP_VERSION_FLAG")
				.append(", XMP_SETUP_XML")
				.append(" FROM ")
					.append(getSchemaAndTable())
				.append(" WHERE XMP_VERSION_FLAG=1");
		if (fIgnoreDeleted)
			strQuery.append(" and XMP_DELETED=0");
		// Empty strings count as no filter, the same as null.
		if (strVCID != null && strVCID.length() > 0) {
			strQuery.append(" and XMP_VCID=?");
			lstParams.add(strVCID);
		}
		if (strVIID != null && strVIID.length() > 0) {
			strQuery.append(" and XMP_VIID=?");
			lstParams.add(strVIID);
		}
		
		// Errors are logged, and thrown only if fThrow is set. Otherwise the caller gets whatever
		// rows were read before the failure, possibly none.
		try {
			statement = CorbitServer.getDBServer().getStatement(
					"Get custom XMP" +
					(strVCID != null && strVCID.length() > 0 ?
					" VCID-"+strVCID  :  "") +
					(strVIID != null && strVIID.length() > 0 ?
					" VIID-"+strVIID  :  ""), true);
			
			prep = statement.getPreparedStatement(strQuery.toString());
			// Parameters are bound in the order they were appended, VCID before VIID.
			for (int i = 0; i < lstParams.size(); i++)
				prep.setString(i + 1, lstParams.get(i));
			rset = prep.executeQuery();
			while (rset != null && rset.next()) { 
				// Unless fThrow is set, a row that fails to read is logged and skipped, and the
				// other rows are still returned.
				try {
					data = new XMPModel();
					// Only the ID and the deletion state come from columns. Everything else on the
					// model comes from the stored XML.
					data.setDatabaseID(rset.getInt("XMP_ID"));
					data.setDatabaseDeleted(rset.getInt("XMP_DELETED") == 1);
					
					// finally, we can parse XML
					data.setXML(StringUtil.getXMLRootElement(
							getClobText(rset.getClob("XMP_SETUP_XML"))));
					
					lstData.add(data);
				} catch (Exception e) { 
					// Could not get single item
					if (getParent().isLogging(Level.SEVERE))
						getParent().log(Level.SEVERE, 
								"Could not get single item: "+
								rset.getString("XMP_ID"), e);
					if (fThrow) throw new IOException("Could not get single item", e);
				} 
			} 
		} catch (Exception e) {
			// Could not get items
			if (getParent().isLogging(Level.SEVERE))
				getParent().log(Level.SEVERE, "Could not get items", e);
			LUtil.log(Level.SEVERE, "Could not get items", e);			
			if (fThrow) throw new IOException("Could not get items", e);
		} finally { 
			if (statement != null) try { statement.close(); } 
				catch (Exception e) { } 
		} 
		strQuery = null;
		statement = null;
		prep = null;
		rset = null;
		data = null;
		
		return lstData;
	}
	
	/**
	 * No migration steps. Any stored version reports the current version.
	 */
	@Override
	protected int updateTableFromVersion(int iVersion, FTStatement statement) {
		return getCurrentVersion();
	}

}

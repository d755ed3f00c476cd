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

import se.obmevo.corbit.common.SMTPModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.db.ACorbitDBTable;
import se.obmevo.corbit.server.db.FTStatement;
import se.obmevo.corbit.server.service.ACorbitDBServerThread;
import se.obmevo.core.LUtil;
import se.obmevo.util.StringUtil;

/**
 * Abstract DB layer to handle SMTP content objects.
 *
 */
public abstract class ADBSMTP extends ACorbitDBTable
{
	/**
	 * Creates a new database handler.
	 * 
	 * @param thrParent who is the parent.
	 */
	public ADBSMTP(ACorbitDBServerThread thrParent)
	{
		super(thrParent);
	}

	/**
	 * Marks an item as deleted in the SMTP table.
	 * 
	 * @param strVCID of item.
	 * @param strUserVCID that deletes the content item.
	 * 
	 * @return true if it was deleted.
	 * 
	 * @throws SQLException if a error occurs.
	 * @throws TransformerException if a error occurs.
	 * @throws IOException if a error occurs.
	 */
	public boolean deleteItem(String strVCID, String strUserVCID)
	  throws SQLException, TransformerException, IOException
	{
		String strQuery = null;
		FTStatement stmt = null;
		PreparedStatement prep = null;
		int iUpdateCount = 0;

		try {
			stmt = CorbitServer.getDBServer().getStatement(
			  new StringBuilder("Deletes SMTP ").append(strVCID).toString(), true);

			// Soft delete: every stored version of the VCID is flagged, not just the current one,
			// so the item reads as deleted whichever row is fetched later.
			strQuery = new StringBuilder("UPDATE ").append(getSchemaAndTable())
				.append(" SET SMTP_DELETED=1, SMTP_CHANGE_USER_VCID=?")
				.append(" WHERE SMTP_VCID=?").toString();
			prep = stmt.getPreparedStatement(strQuery);
			prep.setString(1, strUserVCID);
			prep.setString(2, strVCID);
			iUpdateCount = prep.executeUpdate();
		} catch (SQLException e) {
			if (LUtil.isLogging(Level.SEVERE))
				LUtil.log(Level.SEVERE, new StringBuilder(
					"Could not delete item<br />").append(LUtil.string2safeXMLLog(
					strQuery)).toString(), e);

			throw e;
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
			prep = null;
		}

		// The count covers all versions, so an item saved three times gives 3. Any value above
		// zero means the VCID existed.
		if (iUpdateCount > 0) {
			return true;
		}
		
		return false;
	}

	@Override
	protected String getGeneratedColumn()
	{
		// Key column whose generated value saveItem reads back after its insert.
		return "SMTP_ID";
	}

	/**
	 * Gets the latest versions of all setup items.
	 * 
	 * @param strVCID if not null only items with the specified VCID will be retrieved.
	 * @param strVIID if not null only items with the specified VIID will be retrieved.
	 * @param fIgnoreDeleted should deleted items be ignored.
	 * 
	 * @return list of all items.
	 * 
	 * @throws IOException if a error occurs.
	 */
	public List<SMTPModel> getItems(String strVCID, String strVIID, boolean fIgnoreDeleted)
	  throws IOException
	{
		StringBuffer strQuery = null;
		FTStatement statement = null;
		ResultSet rset = null;
		SMTPModel data = null;
		List<SMTPModel> lstData = new ArrayList<SMTPModel>();

		strQuery = new StringBuffer("SELECT ")
			.append(" SMTP_ID")
			.append(", SMTP_DELETED")
			.append(", SMTP_VIID")
			.append(", SMTP_VCID")
			.append(", SMTP_TIME_CHANGE")
			.append(", SMTP_CHANGE_USER_VCID")
			.append(", SMTP_VERSION")
			.append(", SMTP_VERSION_FLAG")
			.append(", SMTP_SETUP_XML")
			.append(" FROM ")
			.append(getSchemaAndTable())
			.append(" WHERE SMTP_VERSION_FLAG=1");

		// Only rows flagged as the current version are returned. While saveItem keeps the flags in
		// order, each VCID yields at most one row.
		if (fIgnoreDeleted)
			strQuery.append(" and SMTP_DELETED=0");

		// Add parameters...
		if ((strVCID != null) && (strVCID.length() > 0))
			strQuery.append(" and SMTP_VCID=?");
		// Null and empty strings both mean no filter. The same test is repeated when binding, so
		// placeholders and values stay in step.
		if ((strVIID != null) && (strVIID.length() > 0))
			strQuery.append(" and SMTP_VIID=?");

		try {
			statement = CorbitServer.getDBServer().getStatement(
			  new StringBuilder("Get SMTP")
			    .append((strVCID != null) && (strVCID.length() > 0) ? new StringBuilder(" VCID-").append(strVCID).toString() : "")
			    .append((strVIID != null) && (strVIID.length() > 0) ? new StringBuilder(" VIID-").append(strVIID).toString() : "").toString(), true);

			PreparedStatement prep = statement.getPreparedStatement(strQuery.toString());
			// Values are bound in the order the placeholders were appended, VCID before VIID. When
			// only a VIID is given, it takes index 1.
			int iParam = 1;
			if ((strVCID != null) && (strVCID.length() > 0))
				prep.setString(iParam++, strVCID);
			if ((strVIID != null) && (strVIID.length() > 0))
				prep.setString(iParam++, strVIID);
			rset = prep.executeQuery();

			while ((rset != null) && rset.next()) {
				// A row that fails to convert is logged and skipped, so the list may be shorter
				// than the result set.
				try {
					data = new SMTPModel();
					// Only the ID, the deleted flag and the XML are taken from the row. The other
					// selected columns are not read here.
					data.setDatabaseID(rset.getInt("SMTP_ID"));
					data.setDatabaseDeleted(rset.getInt("SMTP_DELETED") == 1);
					data.setXML(StringUtil.getXMLRootElement(getClobText(rset.getClob("SMTP_SETUP_XML"))));
					lstData.add(data);
				} catch (Exception e) {
					if (getParent().isLogging(Level.SEVERE))
						getParent().log(Level.SEVERE, new StringBuilder(
						  "Could not get single item: ").append(rset.getString("SMTP_ID")).toString(), e);
				}
			}
		} catch (Exception e) {
			// Errors are logged and rethrown, so a failed read is never taken for an empty result.
			if (getParent().isLogging(Level.SEVERE))
				getParent().log(Level.SEVERE, "Could not get items", e);
			throw new IOException("Could not get items", e);
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					// Ignore
				}
			}

			strQuery = null;
			statement = null;
			rset = null;
			data = null;
		}

		return lstData;
	}

	@Override
	public String getTableName()
	{
		return "CORBIT_SMTP";
	}

	/**
	 * Saves the setup data.
	 * 
	 * @param data to save.
	 * @param strUserVCID that saves the content item.
	 * 
	 * @return the modified setup data.
	 * 
	 * @throws SQLException if a error occurs.
	 * @throws TransformerException if a error occurs.
	 * @throws IOException if a error occurs.
	 */
	public SMTPModel saveItem(SMTPModel data, String strUserVCID)
	  throws SQLException, TransformerException, IOException
	{
		String strQuery = null;
		FTStatement stmt = null;
		PreparedStatement prep = null;
		ResultSet rset = null;
		Date dateSave = new Date();
		List<SMTPModel> lstLatest = null;
		int iVersion = data.getVersion();
		boolean fDeleted = false;

		try {
			stmt = CorbitServer.getDBServer().getStatement(
			  new StringBuilder("Saves SMTP ").append(data.getName()).toString(), true);
			// Deleted rows are included, so a deleted item keeps counting versions and keeps its
			// deleted state.
			lstLatest = getItems(data.getVCID(), null, false);
			// The next version follows the current one. A stored version 3 gives 4, and no row at
			// all gives 1.
			iVersion = (lstLatest.size() == 0) ? 1 : lstLatest.get(0).getVersion() + 1;
			// A save carries the deleted flag forward and never undeletes an item.
			fDeleted = (lstLatest.size() == 0) ? false : lstLatest.get(0).isDatabaseDeleted();
			data.setVersion(iVersion);

			// Reset any old versions...
			strQuery = new StringBuilder("UPDATE ").append(getSchemaAndTable())
			  .append(" SET SMTP_VERSION_FLAG=0, SMTP_CHANGE_USER_VCID=?")
			  .append(" WHERE SMTP_VCID=?").toString();
			// This must run before the insert. Afterwards only the row inserted next has
			// SMTP_VERSION_FLAG=1 for this VCID.
			prep = stmt.getPreparedStatement(strQuery);
			prep.setString(1, strUserVCID);
			prep.setString(2, data.getVCID());
			prep.executeUpdate();

			// Add the current entry as new...
			prep = stmt.getPreparedStatement(new StringBuilder(
			  "INSERT INTO ").append(getSchemaAndTable())
			  .append("(SMTP_DELETED")
			  .append(", SMTP_VIID")
			  .append(", SMTP_VCID")
			  .append(", SMTP_TIME_CHANGE")
			  .append(", SMTP_CHANGE_USER_VCID")
			  .append(", SMTP_VERSION")
			  .append(", SMTP_VERSION_FLAG")
			  .append(", SMTP_SETUP_XML)")
			  .append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?)").toString());

			// Values for the table...
			stmt.setPreparedInt(1, (fDeleted) ? 1 : 0);
			stmt.setPreparedString(2, data.getVIID());
			stmt.setPreparedString(3, data.getVCID());
			stmt.setPreparedString(4, getTime(dateSave));
			stmt.setPreparedString(5, strUserVCID);
			stmt.setPreparedInt(6, data.getVersion());
			stmt.setPreparedInt(7, 1);
			// The XML is formatted and filtered before storing, then streamed into SMTP_SETUP_XML.
			stmt.setPreparedCharacterStream(8, new StringReader(LUtil
			  .filterDBValue(StringUtil.formatXML(data.toXML()), false, true)));
			stmt.executePreparedStatementUpdate();

			// OK, all done, retrieve it..
			rset = stmt.getGeneratedKeysFromPrepared();
			// The generated SMTP_ID and the save time are written back to data only when the
			// driver returns a key.
			while ((rset != null) && rset.next()) {
				data.setDatabaseID(rset.getInt(1));
				data.setModificationTime(dateSave.getTime());
			}
			try {
				rset.close();
			} catch (Exception e) {
				// Ignore
			}

			return data;
		} catch (SQLException e) {
			if (LUtil.isLogging(Level.SEVERE))
				LUtil.log(Level.SEVERE, new StringBuilder(
					"Could not save item<br />").append(LUtil.string2safeXMLLog(
					strQuery)).toString(), e);

			throw e;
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
			dateSave = null;
			lstLatest = null;
			prep = null;
		}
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

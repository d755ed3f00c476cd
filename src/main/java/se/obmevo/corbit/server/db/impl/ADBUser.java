/*
 * Stores versioned user records in one table: each save appends a new row, and a flag marks which
 * row is the latest for a VCID. getItems reads only flagged rows and turns each into a user model
 * from its stored XML. saveItem reads the latest row through getItems to pick the next version and
 * carry over the deleted state, clears the flag on the older rows, inserts the new row and reads
 * back its generated key. deleteItem sets the deleted flag instead of removing rows. Each method
 * opens its own statement from the server's DB server and closes it in finally.
 */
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

import se.obmevo.corbit.common.CorbitUserModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.db.ACorbitDBTable;
import se.obmevo.corbit.server.db.FTStatement;
import se.obmevo.corbit.server.service.ACorbitDBServerThread;
import se.obmevo.core.LUtil;
import se.obmevo.util.StringUtil;

/**
 * Fixes the USER_ columns, table name and key column on top of the shared table base class.
 */
public abstract class ADBUser extends ACorbitDBTable
{

	public ADBUser(ACorbitDBServerThread thrParent)
	{
		super(thrParent);
	}

	/**
	 * Always a logical deletion is done
	 */
	public boolean deleteItem(String strVCID, String strUserVCID) throws SQLException, TransformerException,
					IOException
	{
		String strQuery = null;
		FTStatement stmt = null;
		PreparedStatement prep = null;
		int iUpdateCount = 0;
		try
		{
			stmt =
							CorbitServer.getDBServer().getStatement("Deletes user " + strVCID,
											true);
			// Every version of the user matches the WHERE clause, so the deleted flag is set on
			// all of that VCID's rows.
			strQuery =
							"UPDATE " + getSchemaAndTable() + " SET " + "USER_DELETED=1"
											+ ", USER_CHANGE_USER_VCID=?"
											+ " WHERE " + "USER_VCID=?";
			prep = stmt.getPreparedStatement(strQuery);
			prep.setString(1, strUserVCID);
			prep.setString(2, strVCID);
			// The update count becomes the result: any matched row gives true, none gives false.
			iUpdateCount = prep.executeUpdate();
		} catch (SQLException exc)
		{
			if (LUtil.isLogging(Level.SEVERE))
				LUtil.log(Level.SEVERE,
								"Could not delete item<br />" + LUtil.string2safeXMLLog(strQuery),
								exc);
			// The failing query is logged in XML-escaped form before the same exception is
			// rethrown.
			throw exc;
		} finally
		{
			// Close errors are ignored so they cannot hide the result or the exception already in
			// flight.
			if (prep != null)
			{
				try
				{
					prep.close();
				} catch (Exception exc)
				{
				}
			}
			if (stmt != null)
			{
				try
				{
					stmt.close();
				} catch (Exception exc)
				{
				}
			}
		}
		stmt = null;
		strQuery = null;

		if (iUpdateCount > 0)
			return true;
		return false;
	}

	@Override
	protected String getGeneratedColumn()
	{
		return "USER_ID";
	}

	/**
	 * Only rows flagged as latest are returned. A null or empty VCID or VIID means no filter on
	 * that column. An unreadable row is logged and left out. A failed query is logged and thrown
	 * as an IOException.
	 */
	public List<CorbitUserModel> getItems(String strVCID, String strVIID, boolean fIgnoreDeleted)
					throws IOException
	{
		StringBuffer strQuery = null;
		FTStatement statement = null;
		PreparedStatement prep = null;
		ResultSet rset = null;
		CorbitUserModel data = null;
		List<CorbitUserModel> lstData = new ArrayList<CorbitUserModel>();

		strQuery = new StringBuffer();
		// Version and change columns are selected, but only the ID, the deleted flag and the setup
		// XML are copied into each model.
		strQuery.append("SELECT ").append(" USER_ID").append(", USER_DELETED").append(", USER_VIID")
						.append(", USER_VCID").append(", USER_TIME_CHANGE")
						.append(", USER_CHANGE_USER_VCID").append(", USER_VERSION")
						.append(", USER_VERSION_FLAG").append(", USER_SETUP_XML")
						.append(" FROM ").append(getSchemaAndTable())
						.append(" WHERE USER_VERSION_FLAG=1");

		if (fIgnoreDeleted)
			strQuery.append(" and USER_DELETED=0");
		// The VCID filter goes before the VIID filter, and the parameter binding below depends on
		// that order.
		if (strVCID != null && strVCID.length() > 0)
			strQuery.append(" and " + "USER_VCID=?");
		if (strVIID != null && strVIID.length() > 0)
			strQuery.append(" and " + "USER_VIID=?");
		
		try
		{
			statement =
							CorbitServer.getDBServer().getStatement(
											"Get user"
															+ (strVCID != null && strVCID.length() > 0 ? " VCID-" + strVCID
																			: "")
															+ (strVIID != null && strVIID.length() > 0 ? " VIID-" + strVIID : ""), true);
			prep = statement.getPreparedStatement(strQuery.toString());
			// The index advances only for filters that were added; with both given, VCID binds to
			// 1 and VIID to 2.
			int iParam = 1;
			if (strVCID != null && strVCID.length() > 0)
				prep.setString(iParam++, strVCID);
			if (strVIID != null && strVIID.length() > 0)
				prep.setString(iParam++, strVIID);
			rset = prep.executeQuery();
			while (rset != null && rset.next())
			{

				try
				{

					data = new CorbitUserModel();
					data.setDatabaseID(rset.getInt("USER_ID"));
					data.setDatabaseDeleted(rset.getInt("USER_DELETED") == 1);
					// The CLOB is read as text and cut to its XML root element; an error here
					// drops only this row from the list.
					data.setXML(StringUtil.getXMLRootElement(getClobText(rset
									.getClob("USER_SETUP_XML"))));

					lstData.add(data);
				} catch (Exception exc)
				{
					// The log call reads USER_ID again from the current row, so if that read also
					// throws, the exception leaves this loop through the outer catch.
					if (getParent().isLogging(Level.SEVERE))
						getParent().log(Level.SEVERE, "Could not get single item: " + rset.getString("USER_ID"), exc);
				}
			}
		} catch (Exception exc)
		{
			if (getParent().isLogging(Level.SEVERE))
				getParent().log(Level.SEVERE, "Could not get items", exc);
			// All failures are rethrown as an IOException with the cause attached.
			throw new IOException("Could not get items", exc);
		} finally
		{
			if (prep != null)
			{
				try
				{
					prep.close();
				} catch (Exception exc)
				{
				}
			}
			if (statement != null)
			{
				try
				{
					statement.close();
				} catch (Exception exc)
				{
				}
			}
		}

		strQuery = null;
		statement = null;
		rset = null;
		data = null;
		return lstData;
	}

	@Override
	public String getTableName()
	{
		return "CORBIT_USER";
	}

	/**
	 * Saves by appending a new version row, and returns the same model with its version, ID and
	 * modification time filled in.
	 */
	public CorbitUserModel saveItem(CorbitUserModel data, String strUserVCID) throws SQLException,
					TransformerException, IOException
	{
		String strQuery = null;
		FTStatement stmt = null;
		PreparedStatement prep = null;
		ResultSet rset = null;
		Date dateSave = new Date();
		List<CorbitUserModel> lstLatest = null;
		int iVersion = data.getVersion();
		boolean fDeleted = false;
		try
		{
			stmt = CorbitServer.getDBServer().getStatement("Saves user " + data.getName(), true);

			// Get latest saved user
			lstLatest = getItems(data.getVCID(), null, false);
			// A first save gets version 1; otherwise one more than the first flagged row returned,
			// so a latest version of 2 gives 3.
			iVersion =  (lstLatest.size() == 0 ? 1 : lstLatest.get(0).getVersion() + 1);
			fDeleted =  (lstLatest.size() == 0 ? false : lstLatest.get(0).isDatabaseDeleted());
			data.setVersion(iVersion);

			// Mark other object as not latest version
			strQuery =
							"UPDATE " + getSchemaAndTable() + " SET "
											+ "USER_VERSION_FLAG=0" + ", USER_CHANGE_USER_VCID=?"
											+ " WHERE "
											+ "USER_VCID=?";
			prep = stmt.getPreparedStatement(strQuery);
			prep.setString(1, strUserVCID);
			prep.setString(2, data.getVCID());
			prep.executeUpdate();
			// Closed before prep is reassigned to the insert statement.
			prep.close();

			// Create user
			prep =
							stmt.getPreparedStatement("INSERT INTO " + getSchemaAndTable()
											+ "(USER_DELETED"
											+ ", USER_VIID" + ", USER_VCID" + ", USER_TIME_CHANGE"
											+ ", USER_CHANGE_USER_VCID" + ", USER_VERSION"
											+ ", USER_VERSION_FLAG" + ", USER_SETUP_XML)"
											+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

			stmt.setPreparedInt(1, (fDeleted ? 1 : 0));
			stmt.setPreparedString(2, data.getVIID());
			stmt.setPreparedString(3, data.getVCID());
			stmt.setPreparedString(4, getTime(dateSave));
			stmt.setPreparedString(5, strUserVCID);
			stmt.setPreparedInt(6, data.getVersion());
			stmt.setPreparedInt(7, 1);
			// The model's XML is formatted and filtered for the database before it is streamed
			// into the CLOB column.
			stmt.setPreparedCharacterStream(8, new StringReader(LUtil.filterDBValue(
							StringUtil.formatXML(data.toXML()), false, true)));

			// Update db
			stmt.executePreparedStatementUpdate();


			// Get generated id
			rset = stmt.getGeneratedKeysFromPrepared();
			// The ID and modification time are set only when the database returns a generated key.
			while (rset != null && rset.next())
			{
				data.setDatabaseID(rset.getInt(1));
				data.setModificationTime(dateSave.getTime());
			}
			// A null key result set makes close throw, which is swallowed here.
			try
			{
				rset.close();
			} catch (Exception exc)
			{
			}
		} catch (SQLException exc)
		{
			if (LUtil.isLogging(Level.SEVERE))
				LUtil.log(Level.SEVERE,
								"Could not save item<br />" + LUtil.string2safeXMLLog(strQuery),
								exc);
			// Only SQLExceptions get this log; TransformerException and IOException propagate
			// without it.
			throw exc;
		} finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				} catch (Exception exc)
				{
				}
			}
		}

		stmt = null;
		strQuery = null;
		rset = null;
		dateSave = null;
		lstLatest = null;
		prep = null;
		return data;
	}

	@Override
	protected int updateTableFromVersion(int iVersion, FTStatement statement) throws SQLException
	{
		// No migration steps run: any stored version is reported as already the current version.
		return getCurrentVersion();
	}
}

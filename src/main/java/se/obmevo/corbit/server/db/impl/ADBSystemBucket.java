/*
 * Keeps versioned system bucket records in one table: each save inserts a new row and clears the
 * latest-version flag on the earlier rows for the same VCID, and reads filter on that flag so they
 * see only current versions. saveItem first calls getItems to get the next version number and the
 * deleted state to carry over, then runs the flag-clearing update and the insert on one statement,
 * and copies the generated key and save time back onto the model. deleteItem sets the deleted flag
 * on the rows instead of removing them. Each method opens its own statement from the server's DB
 * server and closes it in a finally block.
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

import se.obmevo.corbit.common.BucketModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.db.ACorbitDBTable;
import se.obmevo.corbit.server.db.FTStatement;
import se.obmevo.corbit.server.service.ACorbitDBServerThread;
import se.obmevo.core.LUtil;
import se.obmevo.util.StringUtil;

/**
 * Fixes the table name, the generated key column and the SYSBUCKET_ column set on top of the
 * shared table base class.
 */
public abstract class ADBSystemBucket extends ACorbitDBTable
{
	public ADBSystemBucket(ACorbitDBServerThread thrParent)
	{
		super(thrParent);
	}

	/**
	 * Always a logical deletion is done
	 */
	public boolean deleteItem(String strVCID, String strUserVCID) throws SQLException, TransformerException, IOException
	{
		String strQuery = null;
		FTStatement stmt = null;
		PreparedStatement prep = null;
		int iUpdateCount = 0;
		try
		{
			stmt = CorbitServer.getDBServer().getStatement("Deletes system bucket " + strVCID, true);
			// The WHERE clause matches every row for the VCID, not just the latest version, so
			// older versions also read as deleted; the caller's VCID is stored as the last
			// changer.
			strQuery = "UPDATE " + getSchemaAndTable() + " SET " + "SYSBUCKET_DELETED=1" + ", SYSBUCKET_CHANGE_USER_VCID=?"
							+ " WHERE " + "SYSBUCKET_VCID=?";
			prep = stmt.getPreparedStatement(strQuery);
			prep.setString(1, strUserVCID);
			prep.setString(2, strVCID);
			// The row count decides the result: a VCID with three stored versions gives 3 and
			// true, an unknown VCID gives 0 and false.
			iUpdateCount = prep.executeUpdate();
		} catch (SQLException exc)
		{
			if (LUtil.isLogging(Level.SEVERE))
				LUtil.log(Level.SEVERE, "Could not delete item<br />" + LUtil.string2safeXMLLog(strQuery), exc);
			// The query text is escaped for the XML log, and the original SQLException is then
			// rethrown unchanged.
			throw exc;
		} finally
		{
			// Close failures are swallowed so they cannot replace the result or an exception
			// already being thrown.
			if (prep != null)
			{
				try
				{ prep.close();
				} catch (Exception exc)
				{ }
			}
			if (stmt != null)
			{
				try
				{ stmt.close();
				} catch (Exception exc)
				{ }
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
		return "SYSBUCKET_ID";
	}

	/**
	 * Returns only rows flagged as the latest version. A null or empty VCID or VIID adds no
	 * filter. A row that cannot be read is logged and skipped, giving a partial list; any other
	 * failure is logged and thrown as an IOException.
	 */
	public List<BucketModel> getItems(String strVCID, String strVIID, boolean fIgnoreDeleted) throws IOException
	{
		StringBuffer strQuery = null;
		FTStatement statement = null;
		PreparedStatement prep = null;
		ResultSet rset = null;
		BucketModel data = null;
		List<BucketModel> lstData = new ArrayList<BucketModel>();

		strQuery = new StringBuffer();
		// Bookkeeping columns are selected too, but only the ID, the deleted flag and the setup
		// XML are copied into each model below.
		strQuery.append("SELECT ").append(" SYSBUCKET_ID").append(", SYSBUCKET_DELETED").append(", SYSBUCKET_VIID").append(", SYSBUCKET_VCID")
						.append(", SYSBUCKET_TIME_CHANGE").append(", SYSBUCKET_CHANGE_USER_VCID").append(", SYSBUCKET_VERSION")
						.append(", SYSBUCKET_VERSION_FLAG").append(", SYSBUCKET_SETUP_XML").append(" FROM ").append(getSchemaAndTable())
						.append(" WHERE SYSBUCKET_VERSION_FLAG=1");

		// Filters are appended in the fixed order VCID then VIID, and the binding below must
		// follow the same order.
		if (fIgnoreDeleted)
			strQuery.append(" and SYSBUCKET_DELETED=0");
		if (strVCID != null && strVCID.length() > 0)
			strQuery.append(" and " + "SYSBUCKET_VCID=?");
		if (strVIID != null && strVIID.length() > 0)
			strQuery.append(" and " + "SYSBUCKET_VIID=?");

		try
		{
			statement =
							CorbitServer
											.getDBServer()
											.getStatement(
															"Get system bucket" + (strVCID != null && strVCID.length() > 0 ? " VCID-" + strVCID : "")
																			+ (strVIID != null && strVIID.length() > 0 ? " VIID-" + strVIID : ""),
															true);
			prep = statement.getPreparedStatement(strQuery.toString());
			// The index counts up only for filters that were added, so when only a VIID is given
			// it binds to placeholder 1.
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

					data = new BucketModel();
					data.setDatabaseID(rset.getInt("SYSBUCKET_ID"));
					data.setDatabaseDeleted(rset.getInt("SYSBUCKET_DELETED") == 1);
					// The CLOB text is cut down to its XML root element; if this throws for one
					// row, only that row is left out.
					data.setXML(StringUtil.getXMLRootElement(getClobText(rset.getClob("SYSBUCKET_SETUP_XML"))));

					lstData.add(data);
				} catch (Exception exc)
				{
					// The handler reads SYSBUCKET_ID again from the current row, so if that read
					// also throws, the exception reaches the outer catch.
					if (getParent().isLogging(Level.SEVERE))
						getParent().log(Level.SEVERE, "Could not get single item: " + rset.getString("SYSBUCKET_ID"), exc);
				}
			}
		} catch (Exception exc)
		{
			if (getParent().isLogging(Level.SEVERE))
				getParent().log(Level.SEVERE, "Could not get items", exc);
			// Every failure, including SQLException, is logged and rethrown as an IOException with
			// the cause kept.
			throw new IOException("Could not get items", exc);
		} finally
		{
			if (prep != null)
			{
				try
				{ prep.close();
				} catch (Exception exc)
				{ }
			}
			if (statement != null)
			{
				try
				{ statement.close();
				} catch (Exception exc)
				{ }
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
		return "CORBIT_SYSBUCKET";
	}

	/**
	 * Writes a new version instead of updating in place, and returns the same model with its
	 * version, database ID and modification time set.
	 */
	public BucketModel saveItem(BucketModel data, String strUserVCID) throws SQLException, TransformerException, IOException
	{
		String strQuery = null;
		FTStatement stmt = null;
		PreparedStatement prep = null;
		ResultSet rset = null;
		Date dateSave = new Date();
		List<BucketModel> lstLatest = null;
		int iVersion = data.getVersion();
		boolean fDeleted = false;
		try
		{
			stmt = CorbitServer.getDBServer().getStatement("Saves system bucket " + data.getName(), true);

			// Get latest saved bucket
			lstLatest = getItems(data.getVCID(), null, false);
			// The new version is one more than that of the first flagged row returned, or 1 for an
			// unseen VCID: a latest version of 4 gives 5.
			iVersion = (lstLatest.size() == 0 ? 1 : lstLatest.get(0).getVersion() + 1);
			fDeleted = (lstLatest.size() == 0 ? false : lstLatest.get(0).isDatabaseDeleted());
			data.setVersion(iVersion);

			// Mark other object as not latest version
			strQuery = "UPDATE " + getSchemaAndTable() + " SET " + "SYSBUCKET_VERSION_FLAG=0" + ", SYSBUCKET_CHANGE_USER_VCID=?"
							+ " WHERE " + "SYSBUCKET_VCID=?";
			prep = stmt.getPreparedStatement(strQuery);
			prep.setString(1, strUserVCID);
			prep.setString(2, data.getVCID());
			prep.executeUpdate();
			// Closed right away because prep is reassigned to the insert below.
			prep.close();

			// Create bucket
			prep =
							stmt.getPreparedStatement("INSERT INTO " + getSchemaAndTable() + "(SYSBUCKET_DELETED" + ", SYSBUCKET_VIID"
											+ ", SYSBUCKET_VCID" + ", SYSBUCKET_TIME_CHANGE" + ", SYSBUCKET_CHANGE_USER_VCID"
											+ ", SYSBUCKET_VERSION" + ", SYSBUCKET_VERSION_FLAG" + ", SYSBUCKET_SETUP_XML)"
											+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

			stmt.setPreparedInt(1, (fDeleted ? 1 : 0));
			stmt.setPreparedString(2, data.getVIID());
			stmt.setPreparedString(3, data.getVCID());
			stmt.setPreparedString(4, getTime(dateSave));
			stmt.setPreparedString(5, strUserVCID);
			stmt.setPreparedInt(6, data.getVersion());
			stmt.setPreparedInt(7, 1);
			// The model's XML is formatted and passed through filterDBValue before it is streamed
			// into the CLOB column.
			stmt.setPreparedCharacterStream(8, new StringReader(LUtil.filterDBValue(StringUtil.formatXML(data.toXML()), false, true)));

			// Update db
			stmt.executePreparedStatementUpdate();
			// Get generated id
			rset = stmt.getGeneratedKeysFromPrepared();
			// The ID and modification time are set only when the insert returns a generated key.
			while (rset != null && rset.next())
			{
				data.setDatabaseID(rset.getInt(1));
				data.setModificationTime(dateSave.getTime());
			}
			// If no key result set came back, closing null throws, and that is swallowed here.
			try
			{ rset.close();
			} catch (Exception exc)
			{ }
		} catch (SQLException exc)
		{
			if (LUtil.isLogging(Level.SEVERE))
				LUtil.log(Level.SEVERE, "Could not save item<br />" + LUtil.string2safeXMLLog(strQuery), exc);
			// Only SQLExceptions are logged here; TransformerException and IOException pass
			// through without this log.
			throw exc;
		} finally
		{
			if (stmt != null)
			{
				try
				{ stmt.close();
				} catch (Exception exc)
				{ }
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
	protected int updateTableFromVersion(int iVersion, FTStatement statement)
	{
		// No migration steps run: any stored version is reported as already the current version.
		return getCurrentVersion();
	}
}

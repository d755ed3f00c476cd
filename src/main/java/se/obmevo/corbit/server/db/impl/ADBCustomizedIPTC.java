/*
 * Stores customized IPTC setups as versioned XML rows in CORBIT_CUSTOMIZED_IPTC, keeping one row
 * per saved version for each VCID. saveItem reads the current row through getItems and bumps its
 * version. It then clears the current flag on every row with that VCID and inserts the new row as
 * the only current one. getItems builds IPTCModel objects only from rows whose version flag is 1.
 * deleteItem marks every row of a VCID as deleted and leaves them in the table. Each method opens
 * its own statement from the server's DB server and closes it in its finally block.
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

import se.obmevo.corbit.common.IPTCModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.db.ACorbitDBTable;
import se.obmevo.corbit.server.db.FTStatement;
import se.obmevo.corbit.server.service.ACorbitDBServerThread;
import se.obmevo.core.LUtil;
import se.obmevo.util.StringUtil;

public abstract class ADBCustomizedIPTC extends ACorbitDBTable
{
    public ADBCustomizedIPTC(ACorbitDBServerThread thrParent)
    {
        super(thrParent);
    }

    /**
     * Sets IPTC_DELETED=1 and records the user on all versions of the VCID. Returns true when at
     * least one row changed and false when the VCID matched nothing.
     */
    public boolean deleteItem(String strVCID, String strUserVCID) throws SQLException, TransformerException, IOException
    {
        String strQuery = null;
        FTStatement stmt = null;
        int iUpdateCount = 0;
        try
        {
            stmt = CorbitServer.getDBServer().getStatement("Deletes custom IPTC " + strVCID, true);
            strQuery = "UPDATE " + getSchemaAndTable() + " SET IPTC_DELETED=1, IPTC_CHANGE_USER_VCID=?  WHERE IPTC_VCID=?";
            PreparedStatement prep = stmt.getPreparedStatement(strQuery);
            prep.setString(1, strUserVCID);
            prep.setString(2, strVCID);
            iUpdateCount = prep.executeUpdate();
        }
        catch (SQLException e)
        {
            if (LUtil.isLogging(Level.SEVERE))
                LUtil.log(Level.SEVERE, "Could not delete item<br />" + LUtil.string2safeXMLLog(strQuery), e);
            // The SQL is logged first and then rethrown, so the caller still sees the failure; the
            // finally block closes the statement either way.
            throw (e);
        }
        finally
        {
            if (stmt != null)
                try
                {
                    // Errors from close are dropped so they cannot hide the result or the
                    // exception already being thrown.
                    stmt.close();
                }
                catch (Exception e)
                {
                }
        }
        stmt = null;
        strQuery = null;
        if (iUpdateCount > 0)
            return (true);
        return (false);
    }

    @Override
    protected String getGeneratedColumn()
    {
        // IPTC_ID is the row ID the database assigns. getItems reads it into setDatabaseID, and
        // saveItem takes the new value from the generated keys.
        return ("IPTC_ID");
    }

    /**
     * Returns the current rows, narrowed by VCID and VIID when those are given; a null or empty
     * filter is ignored. A row that cannot be read is logged and skipped; a failed query is logged
     * and thrown as an IOException.
     */
    public List<IPTCModel> getItems(String strVCID, String strVIID, boolean fIgnoreDeleted) throws IOException
    {
        StringBuffer strQuery = null;
        FTStatement statement = null;
        PreparedStatement prep = null;
        ResultSet rset = null;
        IPTCModel data = null;
        List<IPTCModel> lstData = new ArrayList<IPTCModel>();
        List<String> lstParams = new ArrayList<String>();
        // The WHERE clause always starts with the current-version flag, so each optional filter is
        // appended with " and ".
        strQuery = new StringBuffer("SELECT ").append(" IPTC_ID").append(", IPTC_DELETED").append(", IPTC_VIID").append(", IPTC_VCID").append(", IPTC_TIME_CHANGE").append(", IPTC_CHANGE_USER_VCID").append(", IPTC_VERSION").append(", IPTC_VERSION_FLAG").append(", IPTC_SETUP_XML")
                .append(" FROM ").append(getSchemaAndTable()).append(" WHERE IPTC_VERSION_FLAG=1");
        if (fIgnoreDeleted)
            strQuery.append(" and IPTC_DELETED=0");
        // Example: VCID "x", no VIID and fIgnoreDeleted false give WHERE IPTC_VERSION_FLAG=1 and
        // IPTC_VCID=?, with parameters ["x"].
        if (strVCID != null && strVCID.length() > 0)
        {
            strQuery.append(" and IPTC_VCID=?");
            lstParams.add(strVCID);
        }
        if (strVIID != null && strVIID.length() > 0)
        {
            strQuery.append(" and IPTC_VIID=?");
            lstParams.add(strVIID);
        }
        try
        {
            // The statement label names only the filters that are set; for VCID "x" it reads "Get
            // custom IPTC VCID-x".
            statement = CorbitServer.getDBServer().getStatement("Get custom IPTC" + (strVCID != null && strVCID.length() > 0 ? " VCID-" + strVCID : "") + (strVIID != null && strVIID.length() > 0 ? " VIID-" + strVIID : ""), true);
            prep = statement.getPreparedStatement(strQuery.toString());
            // Placeholders are bound in the order their clauses were appended; JDBC indexes start
            // at 1.
            for (int i = 0; i < lstParams.size(); i++)
                prep.setString(i + 1, lstParams.get(i));
            rset = prep.executeQuery();
            while (rset != null && rset.next())
                try
                {
                    // Only the ID, the deleted flag and the setup XML are read from each row; the
                    // other selected columns are not used here.
                    data = new IPTCModel();
                    data.setDatabaseID(rset.getInt("IPTC_ID"));
                    data.setDatabaseDeleted(rset.getInt("IPTC_DELETED") == 1);
                    data.setXML(StringUtil.getXMLRootElement(getClobText(rset.getClob("IPTC_SETUP_XML"))));
                    lstData.add(data);
                }
                catch (Exception e)
                {
                    // A row that fails to build is logged and left out, and the remaining rows are
                    // still returned.
                    if (getParent().isLogging(Level.SEVERE))
                        getParent().log(Level.SEVERE, "Could not get single item: " + rset.getString("IPTC_ID"), e);
                }
        }
        catch (Exception e)
        {
            if (getParent().isLogging(Level.SEVERE))
                getParent().log(Level.SEVERE, "Could not get custom IPTC", e);
            // Any failure outside a single row, including failure to get the statement, ends up as
            // an IOException.
            throw new IOException("Could not get custom IPTC", e);
        }
        finally
        {
            if (statement != null)
                try
                {
                    statement.close();
                }
                catch (Exception e)
                {
                }
        }
        strQuery = null;
        statement = null;
        rset = null;
        data = null;
        return (lstData);
    }

    @Override
    public String getTableName()
    {
        return ("CORBIT_CUSTOMIZED_IPTC");
    }

    /**
     * Saves data as a new current version and returns the same instance, now carrying its new
     * version, row ID and save time. An IOException from the lookup passes straight through and
     * skips the SQL logging below.
     */
    public IPTCModel saveItem(IPTCModel data, String strUserVCID) throws SQLException, TransformerException, IOException
    {
        String strQuery = null;
        FTStatement stmt = null;
        PreparedStatement prep = null;
        ResultSet rset = null;
        Date dateSave = new Date();
        List<IPTCModel> lstLatest = null;
        int iVersion = data.getVersion();
        boolean fDeleted = false;
        try
        {
            stmt = CorbitServer.getDBServer().getStatement("Saves custom IPTC " + data.getName(), true);
            // Reads the current row for this VCID with deleted rows included, so a deleted setup
            // keeps its deleted state.
            lstLatest = getItems(data.getVCID(), null, false);
            // Example: a current row at version 2 gives version 3; when no current row exists, the
            // version is 1.
            iVersion = lstLatest.size() == 0 ? 1 : lstLatest.get(0).getVersion() + 1;
            fDeleted = lstLatest.size() == 0 ? false : lstLatest.get(0).isDatabaseDeleted();
            data.setVersion(iVersion);
            // Earlier versions stay in the table but are no longer flagged as current
            strQuery = "UPDATE " + getSchemaAndTable() + " SET IPTC_VERSION_FLAG=0, IPTC_CHANGE_USER_VCID=? WHERE IPTC_VCID=?";
            prep = stmt.getPreparedStatement(strQuery);
            prep.setString(1, strUserVCID);
            prep.setString(2, data.getVCID());
            // The old rows are demoted before the insert, so the new row ends up as the only one
            // with flag 1 for this VCID.
            prep.executeUpdate();
            prep = stmt.getPreparedStatement("INSERT INTO " + getSchemaAndTable() + "(IPTC_DELETED" + ", IPTC_VIID" + ", IPTC_VCID" + ", IPTC_TIME_CHANGE" + ", IPTC_CHANGE_USER_VCID" + ", IPTC_VERSION" + ", IPTC_VERSION_FLAG" + ", IPTC_SETUP_XML)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
            // Values are bound through the FTStatement helpers rather than through prep.
            stmt.setPreparedInt(1, fDeleted ? 1 : 0);
            stmt.setPreparedString(2, data.getVIID());
            stmt.setPreparedString(3, data.getVCID());
            stmt.setPreparedString(4, getTime(dateSave));
            stmt.setPreparedString(5, strUserVCID);
            stmt.setPreparedInt(6, data.getVersion());
            stmt.setPreparedInt(7, 1);
            // The XML is formatted and filtered before storage, then passed as a character stream
            // for the CLOB column.
            stmt.setPreparedCharacterStream(8, new StringReader(LUtil.filterDBValue(StringUtil.formatXML(data.toXML()), false, true)));
            stmt.executePreparedStatementUpdate();
            // The generated key becomes the model's new database ID.
            rset = stmt.getGeneratedKeysFromPrepared();
            while (rset != null && rset.next())
            {
                data.setDatabaseID(rset.getInt(1));
                data.setModificationTime(dateSave.getTime());
            }
            try
            {
                rset.close();
            }
            catch (Exception e)
            {
            }
        }
        catch (SQLException e)
        {
            if (LUtil.isLogging(Level.SEVERE))
                LUtil.log(Level.SEVERE, "Could not save custom IPTC<br />" + LUtil.string2safeXMLLog(strQuery), e);
            // The query in the log is the demoting UPDATE. The INSERT text is never assigned to
            // strQuery.
            throw (e);
        }
        finally
        {
            if (stmt != null)
                try
                {
                    stmt.close();
                }
                catch (Exception e)
                {
                }
        }
        stmt = null;
        strQuery = null;
        rset = null;
        dateSave = null;
        lstLatest = null;
        prep = null;
        return (data);
    }

    @Override
    protected int updateTableFromVersion(int iVersion, FTStatement statement)
    {
        // No migration is done for any older version; the current version is simply reported.
        return (getCurrentVersion());
    }
}

/*
 * Stores versioned XML resources in the CORBIT_COMMONRESOURCES table, keeping one row per saved
 * version and telling resources apart by VCID and resource type. itemChanged reads the current row
 * through getItems and bumps its version. It then clears the current flag on every row with that
 * VCID and inserts the new row as the only current one. getItems returns only rows whose version
 * flag is 1. deleteItem marks rows as deleted and leaves them in the table. Each method opens its
 * own statement from the server's DB server and closes it in its finally block.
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
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.ICorbitCommonResource;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.db.ACorbitDBTable;
import se.obmevo.corbit.server.db.FTStatement;
import se.obmevo.corbit.server.service.ACorbitDBServerThread;
import se.obmevo.corbit.server.util.LogLogger;
import se.obmevo.core.LUtil;
import se.obmevo.util.StringUtil;

/**
 * Subclasses fix the concrete resource type T. getItems builds each row from the class of a
 * template instance, so that class needs an accessible no-argument constructor.
 */
public abstract class ADBCommonResources<T extends ICorbitCommonResource> extends ACorbitDBTable<T>
{
    public ADBCommonResources(ACorbitDBServerThread thrParent)
    {
        super(thrParent);
    }

    /**
     * Sets CMNRES_DELETED=1 and records the user on every row with the VCID, current and older
     * versions alike. Returns true when at least one row changed and false when the VCID matched
     * nothing.
     */
    public boolean deleteItem(String strVCID, String strUserVCID) throws SQLException, TransformerException, IOException
    {
        String strQuery = null;
        FTStatement stmt = null;
        int iUpdateCount = 0;
        try
        {
            stmt = CorbitServer.getDBServer().getStatement("Deletes common resource " + strVCID, true);
            strQuery = "UPDATE " + getSchemaAndTable() + " SET CMNRES_DELETED=1, CMNRES_CHANGE_USER_VCID=? WHERE CMNRES_VCID=?";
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
                    // Errors from close are dropped so they cannot hide the update result or the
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
        // CMNRES_ID is the row ID the database assigns. getItems reads it into setDatabaseID, and
        // itemChanged takes the new value from the generated keys.
        return ("CMNRES_ID");
    }

    /**
     * Returns the current rows of the template's resource type, narrowed by VCID and VIID when
     * those are given; a null or empty filter is left out. A row that cannot be read is logged and
     * skipped; a failed query is logged and thrown as an IOException.
     */
    public List<T> getItems(T type, String strVCID, String strVIID, boolean fIgnoreDeleted, Logger logger) throws IOException
    {
        StringBuffer strWhere = new StringBuffer();
        StringBuffer strQuery = null;
        FTStatement stmt = null;
        PreparedStatement prep = null;
        ResultSet rset = null;
        T data = null;
        List<T> lstData = new ArrayList<T>();
        List<String> lstParams = new ArrayList<String>();
        // This clause is always present, so each length check below always adds " AND ".
        strWhere.append("CMNRES_VERSION_FLAG=1");
        // With fIgnoreDeleted false, soft-deleted rows are returned as well; itemChanged relies on
        // this to carry the deleted state forward.
        if (fIgnoreDeleted)
            strWhere.append(strWhere.length() > 0 ? " AND " : "").append("CMNRES_DELETED=0");
        // The type filter always applies and comes from the template, so type must not be null.
        strWhere.append(strWhere.length() > 0 ? " AND " : "").append("CMNRES_TYPE=?");
        lstParams.add(type.getResourceType());
        // Example: VCID "a", no VIID and fIgnoreDeleted true give WHERE CMNRES_VERSION_FLAG=1 AND
        // CMNRES_DELETED=0 AND CMNRES_TYPE=? AND CMNRES_VCID=?, with parameters [type, "a"].
        if (strVCID != null && strVCID.length() > 0)
        {
            strWhere.append(strWhere.length() > 0 ? " AND " : "").append("CMNRES_VCID=?");
            lstParams.add(strVCID);
        }
        if (strVIID != null && strVIID.length() > 0)
        {
            strWhere.append(strWhere.length() > 0 ? " AND " : "").append("CMNRES_VIID=?");
            lstParams.add(strVIID);
        }
        // Every column is selected, but the loop below reads only CMNRES_ID, CMNRES_DELETED and
        // CMNRES_SETUP_XML.
        strQuery = new StringBuffer("SELECT ").append(" CMNRES_ID").append(", CMNRES_DELETED").append(", CMNRES_VIID").append(", CMNRES_VCID").append(", CMNRES_TIME_CHANGE").append(", CMNRES_CHANGE_USER_VCID").append(", CMNRES_VERSION").append(", CMNRES_VERSION_FLAG")
                .append(", CMNRES_TYPE").append(", CMNRES_SETUP_XML").append(" FROM ").append(getSchemaAndTable());
        if (strWhere.length() > 0)
            strQuery.append(" WHERE ").append(strWhere.toString());
        try
        {
            // With no logger, getStatement gets null in place of a log label.
            stmt = CorbitServer.getDBServer().getStatement(logger == null ? null : new LogLogger(logger), true);
            prep = stmt.getPreparedStatement(strQuery.toString());
            // Placeholders are bound in the same order their clauses were appended; JDBC indexes
            // start at 1.
            for (int i = 0; i < lstParams.size(); i++)
                prep.setString(i + 1, lstParams.get(i));
            rset = prep.executeQuery();
            while (rset != null && rset.next())
                try
                {
                    // Each row becomes a new instance of the same concrete class as the given type
                    data = (T) type.getClass().newInstance();
                    data.setDatabaseID(rset.getInt("CMNRES_ID"));
                    data.setDatabaseDeleted(rset.getInt("CMNRES_DELETED") == 1);
                    data.setXML(StringUtil.getXMLRootElement(getClobText(rset.getClob("CMNRES_SETUP_XML"))));
                    lstData.add(data);
                }
                catch (Exception e)
                {
                    // A row that fails to build is logged and left out, and the remaining rows are
                    // still returned.
                    if (getParent().isLogging(Level.SEVERE))
                        getParent().log(Level.SEVERE, "Could not get single item: " + rset.getString("CMNRES_ID"), e);
                }
        }
        catch (Exception e)
        {
            if (getParent().isLogging(Level.SEVERE))
                getParent().log(Level.SEVERE, "Could not get items", e);
            // Any failure outside a single row, including failure to get the statement, ends up as
            // an IOException.
            throw new IOException("Could not get items", e);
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
        strQuery = null;
        stmt = null;
        rset = null;
        data = null;
        return (lstData);
    }

    @Override
    public String getTableName()
    {
        return ("CORBIT_COMMONRESOURCES");
    }

    /**
     * Saves data as a new current version and writes the new row ID and the save time back onto
     * data. An IOException from the getItems lookup passes straight through and skips the SQL
     * logging below.
     */
    public void itemChanged(T data, String strUserVCID) throws SQLException, TransformerException, IOException
    {
        String strQuery = null;
        FTStatement stmt = null;
        PreparedStatement prep = null;
        ResultSet rset = null;
        Date dateSave = new Date();
        List<T> lstLatest = null;
        int iVersion = data.getVersion();
        boolean fDeleted = false;
        try
        {
            stmt = CorbitServer.getDBServer().getStatement("Saves item " + data.getName() + " of type " + data.getResourceType(), true);
            // Looks up the current row for this VCID and type, deleted rows included. getItems
            // uses its own statement.
            lstLatest = getItems(data, data.getVCID(), null, false, null);
            // Example: a current row at version 3 gives version 4; when no current row exists, the
            // version is 1.
            iVersion = lstLatest.size() == 0 ? 1 : lstLatest.get(0).getVersion() + 1;
            // A resource that was deleted stays deleted in the new version.
            fDeleted = lstLatest.size() == 0 ? false : lstLatest.get(0).isDatabaseDeleted();
            data.setVersion(iVersion);
            // Earlier versions stay in the table but are no longer flagged as current
            strQuery = "UPDATE " + getSchemaAndTable() + " SET CMNRES_VERSION_FLAG=0, CMNRES_CHANGE_USER_VCID=? WHERE CMNRES_VCID=?";
            prep = stmt.getPreparedStatement(strQuery);
            prep.setString(1, strUserVCID);
            prep.setString(2, data.getVCID());
            // The old rows are demoted before the insert, so the new row ends up as the only one
            // with flag 1 for this VCID.
            prep.executeUpdate();
            prep = stmt.getPreparedStatement("INSERT INTO " + getSchemaAndTable() + " (CMNRES_DELETED" + ", CMNRES_VIID" + ", CMNRES_VCID" + ", CMNRES_TIME_CHANGE" + ", CMNRES_CHANGE_USER_VCID" + ", CMNRES_VERSION" + ", CMNRES_VERSION_FLAG" + ", CMNRES_TYPE" + ", CMNRES_SETUP_XML)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
            // Values are bound through the FTStatement helpers rather than through prep.
            stmt.setPreparedInt(1, fDeleted ? 1 : 0);
            stmt.setPreparedString(2, data.getVIID());
            stmt.setPreparedString(3, data.getVCID());
            stmt.setPreparedString(4, getTime(dateSave));
            stmt.setPreparedString(5, strUserVCID);
            stmt.setPreparedInt(6, data.getVersion());
            stmt.setPreparedInt(7, 1);
            stmt.setPreparedString(8, data.getResourceType());
            // The XML is formatted and filtered before storage, then passed as a character stream
            // for the CLOB column.
            stmt.setPreparedCharacterStream(9, new StringReader(LUtil.filterDBValue(StringUtil.formatXML(data.toXML()), false, true)));
            stmt.executePreparedStatementUpdate();
            // The generated key is the new CMNRES_ID.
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
                LUtil.log(Level.SEVERE, "Could not save item<br />" + LUtil.string2safeXMLLog(strQuery), e);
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
    }

    @Override
    protected int updateTableFromVersion(int iVersion, FTStatement statement)
    {
        // No migration is done for any older version; the current version is simply reported.
        return (getCurrentVersion());
    }
}

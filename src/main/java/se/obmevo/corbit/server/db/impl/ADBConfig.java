/*
 * Keeps string key–value configuration in the CORBIT_CONFIG table. It can read all pairs or one
 * value with a fallback, and it writes a key by deleting it and then inserting it again.
 * getAllConfig, getConfigValue and the two-argument setConfigValue log SQL errors and swallow
 * them. The three-argument setConfigValue throws them and leaves the statement to its caller.
 * getMajorVersion parses the "version" entry as an int.
 */
package se.obmevo.corbit.server.db.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.db.ACorbitDBTable;
import se.obmevo.corbit.server.db.FTStatement;
import se.obmevo.corbit.server.service.ACorbitDBServerThread;

public abstract class ADBConfig extends ACorbitDBTable
{
    /**
     * Config keys for the major version number and its display name.
     */
    public static final String KEY_MAJOR_VERSION = "version";
    public static final String KEY_VERSION_NAME = "versionName";

    public ADBConfig(ACorbitDBServerThread thrParent)
    {
        super(thrParent);
    }

    /**
     * If the query fails, the pairs read so far are returned, which may be an empty map.
     */
    public Map<String, String> getAllConfig()
    {
        Map<String, String> map = new HashMap<String, String>();
        String strQuery = null;
        FTStatement statement = null;
        ResultSet rset = null;
        strQuery = "SELECT CONFIG_KEY, CONFIG_VALUE FROM " + getSchemaAndTable();
        try
        {
            statement = CorbitServer.getDBServer().getStatement("Get all config", true);
            rset = statement.executeQuery(strQuery);
            while (rset != null && rset.next())
                map.put(rset.getString("CONFIG_KEY"), rset.getString("CONFIG_VALUE"));
        }
        catch (SQLException e)
        {
            if (getParent().isLogging(Level.SEVERE))
                getParent().log(Level.SEVERE, "Could not get the configurations", e);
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
        return (map);
    }

    /**
     * Returns strDefault when no row matches or the query fails. When several rows match, the last
     * one read wins.
     */
    public String getConfigValue(String strKey, String strDefault)
    {
        String strValue = strDefault;
        String strQuery = null;
        FTStatement statement = null;
        ResultSet rset = null;
        strQuery = "SELECT CONFIG_VALUE FROM " + getSchemaAndTable() + " WHERE CONFIG_KEY=?";
        try
        {
            statement = CorbitServer.getDBServer().getStatement("Get config value " + strKey, true);
            PreparedStatement prep = statement.getPreparedStatement(strQuery);
            prep.setString(1, strKey);
            rset = prep.executeQuery();
            while (rset != null && rset.next())
                strValue = rset.getString("CONFIG_VALUE");
        }
        catch (SQLException e)
        {
            if (getParent().isLogging(Level.SEVERE))
                getParent().log(Level.SEVERE, "Could not get the configuration value for key <b>" + strKey + "</b>", e);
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
        return (strValue);
    }

    public int getMajorVersion()
    {
        // A missing key yields -1. A stored value that is not an integer makes parseInt throw
        // NumberFormatException.
        return (Integer.parseInt(getConfigValue(KEY_MAJOR_VERSION, "-1")));
    }

    @Override
    public String getTableName()
    {
        return ("CORBIT_CONFIG");
    }

    /**
     * Uses its own statement and only logs failures, so the caller gets no sign that the write
     * failed.
     */
    public void setConfigValue(String strKey, String strValue)
    {
        FTStatement statement = null;
        try
        {
            statement = CorbitServer.getDBServer().getStatement("Set config value " + strKey, true);
            setConfigValue(strKey, strValue, statement);
        }
        catch (SQLException e)
        {
            if (getParent().isLogging(Level.SEVERE))
                getParent().log(Level.SEVERE, "Could not set the configuration value (" + strValue + ") for key <b>" + strKey + "</b>", e);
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
        statement = null;
    }

    /**
     * Replaces the key by deleting and then inserting, so afterwards this method leaves at most
     * one row for the key. The caller owns stmt and must close it.
     */
    public void setConfigValue(String strKey, String strValue, FTStatement stmt) throws SQLException
    {
        // A null value only removes the key
        PreparedStatement prep = stmt.getPreparedStatement("DELETE FROM " + getSchemaAndTable() + " WHERE CONFIG_KEY=?");
        prep.setString(1, strKey);
        prep.executeUpdate();
        if (strValue != null)
        {
            prep = stmt.getPreparedStatement("INSERT INTO " + getSchemaAndTable() + " (CONFIG_KEY,CONFIG_VALUE) VALUES (?, ?)");
            prep.setString(1, strKey);
            prep.setString(2, strValue);
            prep.executeUpdate();
        }
    }

    @Override
    protected int updateTableFromVersion(int iVersion, FTStatement statement)
    {
        // No migration is done for any older version; the current version is simply reported.
        return (getCurrentVersion());
    }
}

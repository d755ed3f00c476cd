/*
 * Prepares the MySQL database: initialize makes sure the configured schema exists and that it
 * holds a TABLE_INFO table that stores a table name and a version per row. Both checks read JDBC
 * DatabaseMetaData from the statement's connection and issue DDL through the same statement only
 * when the lookup finds nothing. Each step catches its own SQLException and logs it at SEVERE when
 * a listener is set, so a failed schema step still lets the table step run. Only a failure to get
 * the metadata ends the method early.
 */
package se.obmevo.corbit.server.db.impl.mysql;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;

import se.obmevo.LogListener;
import se.obmevo.corbit.server.db.FTStatement;
import se.obmevo.corbit.server.db.impl.ADBGeneral;
import se.obmevo.corbit.server.service.CorbitDBServerThreadMySQL;

/** MySQL statements. */
public class MySQLGeneral extends ADBGeneral
{
    /** Log style. */
    private static final String LOG_STYLE = "color: #3c3a89;";

    /**
     * Creates new instance of MySQLGeneral.
     *
     * @param thrParent parent thread
     */
    public MySQLGeneral(final CorbitDBServerThreadMySQL thrParent)
    {
        super(thrParent);
    }

    /** {@inheritDoc} */
    @Override
    public void initialize(final FTStatement statement, final LogListener listener)
    {
        DatabaseMetaData dbmd = null;
        ResultSet rsetTmp = null;

        try
        {
            // Without metadata neither check can run, so a failure here logs and returns before
            // any DDL is sent.
            dbmd = statement.getConnection().getMetaData();
        }
        catch (SQLException e)
        {
            // The listener may be null; logging happens only when it is set and SEVERE is enabled,
            // the same guard used in the later catch blocks.
            if (listener != null && listener.isLogging(Level.SEVERE))
            {
                listener.log(Level.SEVERE, "Could not get connection metadata", e);
            }

            return;
        }

        // 1. Create schema
        try
        {
            // A null catalog does not narrow the search; the schema name configured on the service
            // is used as the pattern.
            rsetTmp = dbmd.getSchemas(null, getParent().getService().getSchema());

            if (!rsetTmp.next())
            {
                // IF NOT EXISTS keeps this statement harmless when the metadata lookup misses a
                // schema that is already there.
                statement.executeUpdate(new StringBuilder()
                        .append("CREATE SCHEMA IF NOT EXISTS ")
                        .append(getParent().getService().getSchema())
                        .toString());
            }

            rsetTmp.close();
        }
        catch (SQLException e)
        {
            if (listener != null && listener.isLogging(Level.SEVERE))
            {
                listener.log(Level.SEVERE, new StringBuilder("Could not create schema ").append(getParent().getService().getSchema()).toString(), e);
            }
        }

        // 2. Check if the table exists
        try
        {
            // Looks for TABLE_INFO of any table type in the configured schema; an empty result
            // leads to creating it.
            rsetTmp = dbmd.getTables(null, getParent().getService().getSchema(), "TABLE_INFO", null);

            // TABLE_INFO gets an auto-increment id, a table name of up to 64 characters and an int
            // version; IF NOT EXISTS again covers a lookup that missed an existing table.
            if (!rsetTmp.next())
            {
                // @formatter:off
                statement.executeUpdate(new StringBuilder()
                        .append("CREATE TABLE IF NOT EXISTS ")
                        .append(getParent().getService().getSchema())
                        .append(".TABLE_INFO ")
                        .append("(TBLINFO_ID INT NOT NULL AUTO_INCREMENT,")
                        .append(" TBLINFO_TABLE_NAME VARCHAR(64),")
                        .append(" TBLINFO_TABLE_VERSION INT")
                        .append(", primary key (TBLINFO_ID)")
                        .append(")")
                        .toString());
                // @formatter:on
            }

            rsetTmp.close();
        }
        catch (SQLException e)
        {
            if (listener != null && listener.isLogging(Level.SEVERE))
            {
                listener.log(Level.SEVERE, "Could not create database table", e);
            }
        }

        dbmd = null;
        rsetTmp = null;
    }

    /** {@inheritDoc} */
    @Override
    public void logTablesDescription(final FTStatement statement)
    {
    }

}

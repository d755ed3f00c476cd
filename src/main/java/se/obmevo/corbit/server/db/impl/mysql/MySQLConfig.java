/*
 * Gives the MySQL layout of the configuration table: getCurrentVersion reports version 1 and
 * getCreateTableSQL returns a single CREATE TABLE statement for it.
 */
package se.obmevo.corbit.server.db.impl.mysql;

import java.util.ArrayList;
import java.util.List;

import se.obmevo.corbit.server.db.impl.ADBConfig;
import se.obmevo.corbit.server.service.CorbitDBServerThreadMySQL;

/** MySQL config. */
public class MySQLConfig extends ADBConfig
{
    /** Version of table. */
    private static final int VERSION = 1;

    /**
     * Creates instance of MySQL config.
     *
     * @param thrParent DB server thread
     */
    public MySQLConfig(final CorbitDBServerThreadMySQL thrParent)
    {
        super(thrParent);
    }

    /** {@inheritDoc} */
    @Override
    protected int getCurrentVersion()
    {
        return VERSION;
    }

    /** {@inheritDoc} */
    @Override
    protected List<String> getCreateTableSQL()
    {
        // The table holds key/value pairs, with keys up to 128 characters and values in LONGTEXT;
        // it has no primary key, unique index or NOT NULL, so MySQL itself accepts duplicate or
        // null keys.
        final List<String> lstQuery = new ArrayList<String>();

        // @formatter:off
        lstQuery.add(new StringBuilder()
                .append("CREATE TABLE ")
                .append(getSchemaAndTable())
                .append("(CONFIG_KEY VARCHAR(128),")
                .append(" CONFIG_VALUE LONGTEXT")
                .append(")")
                .toString());
        // @formatter:on

        return lstQuery;
    }

}

/*
 * Supplies the MySQL form of the common-resources table: the table version it reports and the DDL
 * that creates it. getCreateTableSQL returns a list whose first entry creates the table, keyed by
 * the auto-increment column named by getGeneratedColumn. The later entries add indexes to that
 * same table, so they only succeed in list order. Every statement targets the table given by
 * getSchemaAndTable.
 */
package se.obmevo.corbit.server.db.impl.mysql;

import java.util.ArrayList;
import java.util.List;

import se.obmevo.corbit.server.db.impl.ADBCommonResources;
import se.obmevo.corbit.server.service.CorbitDBServerThreadMySQL;

/** MySQL common resources. */
public class MySQLCommonResources extends ADBCommonResources
{
    /** Version of table. */
    private static final int VERSION = 1;

    /**
     * Creates instance of MySQL common resources.
     *
     * @param thrParent DB server thread
     */
    public MySQLCommonResources(final CorbitDBServerThreadMySQL thrParent)
    {
        // Only forwards the thread to the base constructor; this class keeps no state of its own.
        super(thrParent);
    }

    /** {@inheritDoc} */
    @Override
    protected int getCurrentVersion()
    {
        // Returns VERSION, 1, as the table version that goes with the layout built in
        // getCreateTableSQL.
        return VERSION;
    }

    /** {@inheritDoc} */
    @Override
    protected List<String> getCreateTableSQL()
    {
        // The first entry creates the table with CMNRES_DELETED set to 0 when an insert leaves it
        // out, identifiers capped at 64 and 128 characters, a type of at most 32 characters and
        // the setup XML in LONGTEXT.
        final List<String> lstQuery = new ArrayList<String>();

        // @formatter:off
        lstQuery.add(new StringBuilder()
                .append("CREATE TABLE ")
                .append(getSchemaAndTable())
                .append("(")
                .append(getGeneratedColumn())
                .append(" INT NOT NULL AUTO_INCREMENT,")
                .append(" CMNRES_DELETED INT DEFAULT 0,")
                .append(" CMNRES_VIID VARCHAR(64),")
                .append(" CMNRES_VCID VARCHAR(128),")
                .append(" CMNRES_TIME_CHANGE TIMESTAMP,")
                .append(" CMNRES_CHANGE_USER_VCID VARCHAR(64),")
                .append(" CMNRES_VERSION INT,")
                .append(" CMNRES_VERSION_FLAG INT,")
                .append(" CMNRES_TYPE VARCHAR(32),")
                .append(" CMNRES_SETUP_XML LONGTEXT")
                .append(", primary key (")
                .append(getGeneratedColumn())
                .append(")")
                .append(")")
                .toString());

        // CMNRES_VERSION_FLAG leads this composite index, so it serves lookups by the flag alone
        // or by the flag and version together, but not by the version alone.
        lstQuery.add(new StringBuilder()
                .append("ALTER TABLE ")
                .append(getSchemaAndTable())
                .append(" ADD INDEX CI_CMNRES_VERSION ")
                .append(" (CMNRES_VERSION_FLAG ASC, CMNRES_VERSION ASC)")
                .toString());

        // Single-column indexes on CMNRES_VCID, CMNRES_VIID and CMNRES_TYPE follow; each ALTER
        // fails if the first statement has not created the table.
        lstQuery.add(new StringBuilder()
                .append("ALTER TABLE ")
                .append(getSchemaAndTable())
                .append(" ADD INDEX CI_CMNRES_VCID (CMNRES_VCID asc)")
                .toString());

        lstQuery.add(new StringBuilder()
                .append("ALTER TABLE ")
                .append(getSchemaAndTable())
                .append(" ADD INDEX CI_CMNRES_VIID (CMNRES_VIID asc)")
                .toString());

        lstQuery.add(new StringBuilder()
                .append("ALTER TABLE ")
                .append(getSchemaAndTable())
                .append(" ADD INDEX CI_CMNRES_TYPE (CMNRES_TYPE asc)")
                .toString());
        // @formatter:on

        return lstQuery;
    }

}

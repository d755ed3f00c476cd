/*
 * Defines the MySQL table whose columns carry the IPTC_ prefix, reported as version 1.
 * getCreateTableSQL returns the CREATE TABLE statement first, then three ALTER TABLE statements
 * that index the table it made, so they only succeed in that order. Each statement names the table
 * through getSchemaAndTable and the key column through getGeneratedColumn.
 */
package se.obmevo.corbit.server.db.impl.mysql;

import java.util.ArrayList;
import java.util.List;

import se.obmevo.corbit.server.db.impl.ADBCustomizedIPTC;
import se.obmevo.corbit.server.service.CorbitDBServerThreadMySQL;

/** MySQL customized IPTC. */
public class MySQLCustomizedIPTC extends ADBCustomizedIPTC
{
    /** Version of table. */
    private static final int VERSION = 1;

    /**
     * Creates instance of MySQL customized IPTC.
     *
     * @param thrParent DB server thread
     */
    public MySQLCustomizedIPTC(final CorbitDBServerThreadMySQL thrParent)
    {
        // Only forwards the thread to the base constructor.
        super(thrParent);
    }

    /** {@inheritDoc} */
    @Override
    protected int getCurrentVersion()
    {
        // Reports 1 as the version of the layout built below.
        return VERSION;
    }

    /** {@inheritDoc} */
    @Override
    protected List<String> getCreateTableSQL()
    {
        // IPTC_DELETED becomes 0 when an insert omits it; identifiers are capped at 64 and 128
        // characters, the setup XML goes in LONGTEXT, and the generated column is the
        // auto-increment primary key.
        final List<String> lstQuery = new ArrayList<String>();

        // @formatter:off
        lstQuery.add(new StringBuilder()
                .append("CREATE TABLE ")
                .append(getSchemaAndTable())
                .append("(")
                .append(getGeneratedColumn())
                .append(" INT NOT NULL AUTO_INCREMENT,")
                .append(" IPTC_DELETED INT DEFAULT 0,")
                .append(" IPTC_VIID VARCHAR(64),")
                .append(" IPTC_VCID VARCHAR(128),")
                .append(" IPTC_TIME_CHANGE TIMESTAMP,")
                .append(" IPTC_CHANGE_USER_VCID VARCHAR(64),")
                .append(" IPTC_VERSION INT,")
                .append(" IPTC_VERSION_FLAG INT,")
                .append(" IPTC_SETUP_XML LONGTEXT")
                .append(", primary key (")
                .append(getGeneratedColumn())
                .append(")")
                .append(")")
                .toString());

        // IPTC_VERSION_FLAG leads the composite index, so it serves filters on the flag alone or
        // on the flag with IPTC_VERSION, not on the version alone.
        lstQuery.add(new StringBuilder()
                .append("ALTER TABLE ")
                .append(getSchemaAndTable())
                .append(" ADD INDEX CI_IPTC_VERSION (IPTC_VERSION_FLAG asc, IPTC_VERSION asc)")
                .toString());

        // Lookups by IPTC_VCID and, in the next statement, by IPTC_VIID get their own
        // single-column indexes.
        lstQuery.add(new StringBuilder()
                .append("ALTER TABLE ")
                .append(getSchemaAndTable())
                .append(" ADD INDEX CI_IPTC_VCID (IPTC_VCID asc)")
                .toString());

        lstQuery.add(new StringBuilder()
                .append("ALTER TABLE ")
                .append(getSchemaAndTable())
                .append(" ADD INDEX CI_IPTC_VIID (IPTC_VIID asc)")
                .toString());
        // @formatter:on

        return lstQuery;
    }

}

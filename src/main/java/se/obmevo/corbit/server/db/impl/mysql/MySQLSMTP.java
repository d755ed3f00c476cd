/*
 * Defines the MySQL table whose columns carry the SMTP_ prefix, reported as version 1.
 * getCreateTableSQL returns a CREATE TABLE statement followed by three index statements on that
 * table. The index statements only succeed once the table exists, so the list order must hold.
 * Names come from getSchemaAndTable and getGeneratedColumn.
 */
package se.obmevo.corbit.server.db.impl.mysql;

import java.util.ArrayList;
import java.util.List;

import se.obmevo.corbit.server.db.impl.ADBSMTP;
import se.obmevo.corbit.server.service.CorbitDBServerThreadMySQL;

/** MySQL SMTP. */
public class MySQLSMTP extends ADBSMTP
{
    /** Version of table. */
    private static final int VERSION = 1;

    /**
     * Creates instance of MySQL SMTP.
     *
     * @param thrParent DB server thread
     */
    public MySQLSMTP(final CorbitDBServerThreadMySQL thrParent)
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
        // SMTP_DELETED is 0 when an insert leaves it out; identifiers are capped at 64 and 128
        // characters and the setup XML goes in LONGTEXT under an auto-increment primary key.
        final List<String> lstQuery = new ArrayList<String>();

        // @formatter:off
        lstQuery.add(new StringBuilder()
                .append("CREATE TABLE ")
                .append(getSchemaAndTable())
                .append("(")
                .append(getGeneratedColumn())
                .append(" INT NOT NULL AUTO_INCREMENT,")
                .append(" SMTP_DELETED INT DEFAULT 0,")
                .append(" SMTP_VIID VARCHAR(64),")
                .append(" SMTP_VCID VARCHAR(128),")
                .append(" SMTP_TIME_CHANGE TIMESTAMP,")
                .append(" SMTP_CHANGE_USER_VCID VARCHAR(64),")
                .append(" SMTP_VERSION INT,")
                .append(" SMTP_VERSION_FLAG INT,")
                .append(" SMTP_SETUP_XML LONGTEXT")
                .append(", primary key (")
                .append(getGeneratedColumn())
                .append(")")
                .append(")")
                .toString());

        // The flag is the leading column, so this index helps filters on SMTP_VERSION_FLAG alone
        // or with SMTP_VERSION, but not on the version alone.
        lstQuery.add(new StringBuilder()
                .append("ALTER TABLE ")
                .append(getSchemaAndTable())
                .append(" ADD INDEX CI_SMTP_VERSION (SMTP_VERSION_FLAG asc, SMTP_VERSION asc)")
                .toString());

        // SMTP_VCID and then SMTP_VIID get single-column indexes for direct lookups.
        lstQuery.add(new StringBuilder()
                .append("ALTER TABLE ")
                .append(getSchemaAndTable())
                .append(" ADD INDEX CI_SMTP_VCID (SMTP_VCID asc)")
                .toString());

        lstQuery.add(new StringBuilder()
                .append("ALTER TABLE ")
                .append(getSchemaAndTable())
                .append(" ADD INDEX CI_SMTP_VIID (SMTP_VIID asc)")
                .toString());
        // @formatter:on

        return lstQuery;
    }

}

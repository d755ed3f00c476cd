/*
 * Defines the MySQL table whose columns carry the XMP_ prefix, reported as version 1.
 * getCreateTableSQL returns the CREATE TABLE statement first and then three ALTER TABLE statements
 * that index it; those need the table to exist, so the order matters. Table and key column names
 * come from getSchemaAndTable and getGeneratedColumn.
 */
package se.obmevo.corbit.server.db.impl.mysql;

import java.util.ArrayList;
import java.util.List;

import se.obmevo.corbit.server.db.impl.ADBCustomizedXMP;
import se.obmevo.corbit.server.service.CorbitDBServerThreadMySQL;

/** MySQL customized XMP. */
public class MySQLCustomizedXMP extends ADBCustomizedXMP
{
    /** Version of table. */
    private static final int VERSION = 1;

    /**
     * Creates instance of MySQL customized XMP.
     *
     * @param thrParent DB server thread
     */
    public MySQLCustomizedXMP(final CorbitDBServerThreadMySQL thrParent)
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
        // XMP_DELETED is 0 unless an insert sets it; identifiers are capped at 64 and 128
        // characters and the setup XML is stored as LONGTEXT under an auto-increment primary key.
        final List<String> lstQuery = new ArrayList<String>();

        // @formatter:off
        lstQuery.add(new StringBuilder()
                .append("CREATE TABLE ")
                .append(getSchemaAndTable())
                .append("(")
                .append(getGeneratedColumn())
                .append(" INT NOT NULL AUTO_INCREMENT,")
                .append(" XMP_DELETED INT DEFAULT 0,")
                .append(" XMP_VIID VARCHAR(64),")
                .append(" XMP_VCID VARCHAR(128),")
                .append(" XMP_TIME_CHANGE TIMESTAMP,")
                .append(" XMP_CHANGE_USER_VCID VARCHAR(64),")
                .append(" XMP_VERSION INT,")
                .append(" XMP_VERSION_FLAG INT,")
                .append(" XMP_SETUP_XML LONGTEXT")
                .append(", primary key (")
                .append(getGeneratedColumn())
                .append(")")
                .append(")")
                .toString());

        // The flag column comes first in this index, so queries on XMP_VERSION_FLAG alone or with
        // XMP_VERSION can use it, while the version alone cannot.
        lstQuery.add(new StringBuilder()
                .append("ALTER TABLE ")
                .append(getSchemaAndTable())
                .append(" ADD INDEX CI_XMP_VERSION (XMP_VERSION_FLAG asc, XMP_VERSION asc)")
                .toString());

        // XMP_VCID and then XMP_VIID each get a single-column index for direct lookups.
        lstQuery.add(new StringBuilder()
                .append("ALTER TABLE ")
                .append(getSchemaAndTable())
                .append(" ADD INDEX CI_XMP_VCID (XMP_VCID asc)")
                .toString());

        lstQuery.add(new StringBuilder()
                .append("ALTER TABLE ")
                .append(getSchemaAndTable())
                .append(" ADD INDEX CI_XMP_VIID (XMP_VIID asc)")
                .toString());
        // @formatter:on

        return lstQuery;
    }

}

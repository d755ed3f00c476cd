/*
 * Gives the MySQL layout of the handling table, reported as version 14, and the SQL fragments that
 * convert between epoch-millisecond numbers and time values. getCreateTableSQL returns the CREATE
 * TABLE statement followed by six ALTER TABLE statements that index it, and those only succeed
 * after the table exists. The two conversion methods wrap a given column name in MySQL functions
 * and return the expression as text for use inside other SQL.
 */
package se.obmevo.corbit.server.db.impl.mysql;

import java.util.ArrayList;
import java.util.List;

import se.obmevo.corbit.server.db.impl.ADBHandling;
import se.obmevo.corbit.server.service.CorbitDBServerThreadMySQL;

/** MySQL handling. */
public class MySQLHandling extends ADBHandling
{
    /** Version of table. */
    private static final int VERSION = 14;

    /**
     * Create MySQL handlings.
     *
     * @param thrParent DB server thread
     */
    public MySQLHandling(final CorbitDBServerThreadMySQL thrParent)
    {
        // Only forwards the thread to the base constructor.
        super(thrParent);
    }

    /** {@inheritDoc} */
    @Override
    protected int getCurrentVersion()
    {
        // Reports 14 as the version that the layout built below stands for.
        return VERSION;
    }

    /** {@inheritDoc} */
    @Override
    protected List<String> getCreateTableSQL()
    {
        // The table keeps object id and detected item uid up to 512 characters, workflow and
        // source ids up to 128, several timestamps, int counters, SMALLINT archived and error
        // flags, an int status, five LONGTEXT XML columns and a BIGINT object size.
        final List<String> lstQuery = new ArrayList<String>();

        // @formatter:off
        lstQuery.add(new StringBuilder()
                .append("CREATE TABLE ")
                .append(getSchemaAndTable())
                .append("(")
                .append(getGeneratedColumn())
                .append(" INT NOT NULL AUTO_INCREMENT")
                .append(", HANDLING_OBJECT_ID VARCHAR(512)")
                .append(", HANDLING_SOURCE_DETECTED_ITEM_UID VARCHAR(512)")
                .append(", HANDLING_WORKFLOW_VCID VARCHAR(128)")
                .append(", HANDLING_SOURCE_VCID VARCHAR(128)")
                .append(", HANDLING_START_TIME TIMESTAMP")
                .append(" , HANDLING_END_TIME TIMESTAMP")
                .append(" , HANDLING_DETECTED_TIME TIMESTAMP")
                .append(" , HANDLING_SUSPENSION_END_TIME TIMESTAMP")
                .append(" , HANDLING_SUSPENSION_COUNT INT")
                .append(" , HANDLING_ARCHIVED SMALLINT")
                .append(" , HANDLING_STATUS INT")
                .append(" , HANDLING_BUCKET_XML LONGTEXT")
                .append(" , HANDLING_SOURCE_OBJECT_XML LONGTEXT")
                .append(" , HANDLING_QUEUE_XML LONGTEXT")
                .append(" , HANDLING_EVENT_XML LONGTEXT")
                .append(" , HANDLING_SETUP_XML LONGTEXT")
                .append(" , HANDLING_ACTION_COUNT INT")
                .append(" , HANDLING_ERROR_FLAG SMALLINT")
                .append(" , HANDLING_ERROR VARCHAR(512)")
                .append(" , HANDLING_ERROR_RESET_TIME TIMESTAMP")
                .append(" , HANDLING_OBJECT_NAME VARCHAR(128)")
                .append(" , HANDLING_OBJECT_SIZE BIGINT")
                .append(", primary key (")
                .append(getGeneratedColumn())
                .append(")")
                .append(")")
                .toString());

        // Single-column indexes on the archived flag and the status come first; each ALTER needs
        // the table from the first statement.
        lstQuery.add(new StringBuilder()
                .append("ALTER TABLE ")
                .append(getSchemaAndTable())
                .append(" ADD INDEX CI_HANDLING_ARCHIVE (HANDLING_ARCHIVED asc)")
                .toString());

        lstQuery.add(new StringBuilder()
                .append("ALTER TABLE ")
                .append(getSchemaAndTable())
                .append(" ADD INDEX CI_HANDLING_STATUS (HANDLING_STATUS asc)")
                .toString());

        // The object, source and workflow ids each get their own index, so a lookup by any one of
        // them alone can use an index.
        lstQuery.add(new StringBuilder()
                .append("ALTER TABLE ")
                .append(getSchemaAndTable())
                .append(" ADD INDEX CI_HANDLING_OBJECT_ID (HANDLING_OBJECT_ID asc)")
                .toString());

        lstQuery.add(new StringBuilder()
                .append("ALTER TABLE ")
                .append(getSchemaAndTable())
                .append(" ADD INDEX CI_HANDLING_SOURCE_VCID (HANDLING_SOURCE_VCID asc)")
                .toString());

        lstQuery.add(new StringBuilder()
                .append("ALTER TABLE ")
                .append(getSchemaAndTable())
                .append(" ADD INDEX CI_HANDLING_WORKFLOW_VCID (HANDLING_WORKFLOW_VCID asc)")
                .toString());

        // Composite index over object id, workflow and source in that order; it serves lookups by
        // object id, by object id and workflow, or by all three.
        lstQuery.add(new StringBuilder()
                .append("ALTER TABLE ")
                .append(getSchemaAndTable())
                .append(" ADD INDEX CI_HANDLING_ID (HANDLING_OBJECT_ID asc,")
                .append("HANDLING_WORKFLOW_VCID asc,")
                .append("HANDLING_SOURCE_VCID asc)")
                .toString());
        // @formatter:on

        return lstQuery;
    }

    /** {@inheritDoc} */
    @Override
    protected String getBigIntToTimeConversion(final String strColName)
    {
        // Divides milliseconds by 1000 to get the seconds FROM_UNIXTIME expects, then formats the
        // result as year-month-day hours:minutes:seconds in the session time zone. For example,
        // 90500 becomes 90.5 seconds; the format shows only whole seconds, so the 500 ms do not
        // appear.
        return new StringBuilder("FROM_UNIXTIME(").append(strColName).append("/1000, \"%Y-%m-%d %H:%i:%s\")").toString();
    }

    /** {@inheritDoc} */
    @Override
    protected String getTimestampToBigintConversion(final String strColName)
    {
        // This yields epoch milliseconds, interpreting the time in the session time zone, so
        // passing the value to getBigIntToTimeConversion gives back the original time to the
        // second.
        return new StringBuilder("CONVERT(UNIX_TIMESTAMP(").append(strColName).append(") * 1000, SIGNED)").toString();
    }

}

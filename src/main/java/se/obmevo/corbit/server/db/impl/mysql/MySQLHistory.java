/*
 * Defines the MySQL history table, reported as version 1. getCreateTableSQL returns a CREATE TABLE
 * statement for timestamped entries with a type, workflow, source, filter, action and error-action
 * ids, object details and a message. Four ALTER TABLE statements that index the type, workflow,
 * source and filter columns follow it. Those statements need the table to exist, so they must come
 * after it.
 */
package se.obmevo.corbit.server.db.impl.mysql;

import java.util.ArrayList;
import java.util.List;

import se.obmevo.corbit.server.db.impl.ADBHistory;
import se.obmevo.corbit.server.service.CorbitDBServerThreadMySQL;

/** MySQL history. */
public class MySQLHistory extends ADBHistory
{
    /** Version of table. */
    private static final int VERSION = 1;

    /**
     * Creates instance of MySQL history.
     *
     * @param thrParent DB server thread
     */
    public MySQLHistory(final CorbitDBServerThreadMySQL thrParent)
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
        // Ids are plain INT columns with no foreign keys. Object path and name allow 512
        // characters and the type allows 128, while the destination and message are LONGTEXT. The
        // generated column is the auto-increment primary key.
        final List<String> lstQuery = new ArrayList<String>();

        // @formatter:off
        lstQuery.add(new StringBuilder()
                .append("CREATE TABLE ")
                .append(getSchemaAndTable())
                .append("(")
                .append(getGeneratedColumn())
                .append(" INT NOT NULL AUTO_INCREMENT,")
                .append(" HIST_TIME TIMESTAMP,")
                .append(" HIST_TYPE INT,")
                .append(" HIST_WORKFLOW_ID INT,")
                .append(" HIST_SOURCE_ID INT,")
                .append(" HIST_FILTER_ID INT,")
                .append(" HIST_ACTION_ID INT,")
                .append(" HIST_ERRORACTION_ID INT,")
                .append(" HIST_OBJECT_PATH VARCHAR(512),")
                .append(" HIST_OBJECT_NAME VARCHAR(512),")
                .append(" HIST_OBJECT_TYPE VARCHAR(128),")
                .append(" HIST_OBJECT_DESTINATION LONGTEXT,")
                .append(" HIST_MESSAGE LONGTEXT")
                .append(", primary key (")
                .append(getGeneratedColumn())
                .append(")")
                .append(")")
                .toString());

        // Entries can be filtered by HIST_TYPE and, in the next statement, by HIST_WORKFLOW_ID
        // through their own single-column indexes.
        lstQuery.add(new StringBuilder()
                .append("ALTER TABLE ")
                .append(getSchemaAndTable())
                .append(" ADD INDEX CI_HIST_TYPE (HIST_TYPE asc)")
                .toString());

        lstQuery.add(new StringBuilder()
                .append("ALTER TABLE ")
                .append(getSchemaAndTable())
                .append(" ADD INDEX CI_HIST_WORKFLOW_ID (HIST_WORKFLOW_ID asc)")
                .toString());

        // Source and filter ids are indexed as well; the action and error-action ids get no index,
        // so queries on them scan the table.
        lstQuery.add(new StringBuilder()
                .append("ALTER TABLE ")
                .append(getSchemaAndTable())
                .append(" ADD INDEX CI_HIST_SOURCE (HIST_SOURCE_ID asc)")
                .toString());

        lstQuery.add(new StringBuilder()
                .append("ALTER TABLE ")
                .append(getSchemaAndTable())
                .append(" ADD INDEX CI_HIST_FILTER (HIST_FILTER_ID asc)")
                .toString());
        // @formatter:on

        return lstQuery;
    }

}

/*
 * Creates the MySQL table of per-session counts, reported as version 1: a date, start and end
 * times, ok, failed and ignored counts and a byte total, keyed by the auto-increment column.
 */
package se.obmevo.corbit.server.db.impl.mysql;

import java.util.ArrayList;
import java.util.List;

import se.obmevo.corbit.server.db.impl.ADBSession;
import se.obmevo.corbit.server.service.CorbitDBServerThreadMySQL;

/** MySQL session. */
public class MySQLSession extends ADBSession
{
    /** Version of table. */
    private static final int VERSION = 1;

    /**
     * Creates instance of MySQL session.
     *
     * @param thrParent DB server thread
     */
    public MySQLSession(final CorbitDBServerThreadMySQL thrParent)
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
        // Only one statement is returned, since this table gets no extra index. INT tops out at
        // 2147483647, so the byte total uses BIGINT while the other counts use INT.
        final List<String> lstQuery = new ArrayList<String>();

        // @formatter:off
        lstQuery.add(new StringBuilder()
                .append("CREATE TABLE ")
                .append(getSchemaAndTable())
                .append("(")
                .append(getGeneratedColumn())
                .append(" INT NOT NULL AUTO_INCREMENT")
                .append(", STAT_DATE DATE")
                .append(", STAT_START_TIME TIMESTAMP")
                .append(" , STAT_END_TIME TIMESTAMP")
                .append(" , STAT_HANDLED_OK_COUNT INT")
                .append(" , STAT_HANDLED_FAILED_COUNT INT")
                .append(" , STAT_HANDLED_IGNORED_COUNT INT")
                .append(" , STAT_HANDLED_BYTECOUNT BIGINT")
                .append(", primary key (")
                .append(getGeneratedColumn())
                .append(")")
                .append(")")
                .toString());
        // @formatter:on

        return lstQuery;
    }

}

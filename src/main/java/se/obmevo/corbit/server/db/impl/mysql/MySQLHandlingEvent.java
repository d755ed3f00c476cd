/*
 * Defines the MySQL table for events tied to handling rows, reported as version 1: an
 * auto-increment key, the id of the owning handling row and setup XML. getCreateTableSQL returns
 * the CREATE TABLE statement and then an ALTER TABLE that adds a foreign key to the handling
 * table. That table must already exist when the list is run.
 */
package se.obmevo.corbit.server.db.impl.mysql;

import java.util.ArrayList;
import java.util.List;

import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.db.impl.ADBHandlingEvent;
import se.obmevo.corbit.server.service.CorbitDBServerThreadMySQL;

/** MySQL handling event. */
public class MySQLHandlingEvent extends ADBHandlingEvent
{
    /** Version of table. */
    private static final int VERSION = 1;

    /**
     * Creates instance of MySQL handling events.
     *
     * @param thrParent DB server thread
     */
    public MySQLHandlingEvent(final CorbitDBServerThreadMySQL thrParent)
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
        // The table is created first so that the constraint in the next statement has a column to
        // attach to.
        final List<String> lstQuery = new ArrayList<String>();

        // @formatter:off
        lstQuery.add(new StringBuilder()
                .append("CREATE TABLE ")
                .append(getSchemaAndTable())
                .append("(")
                .append(getGeneratedColumn())
                .append(" INT NOT NULL AUTO_INCREMENT")
                .append(", HANDLINGEVENT_HANDLING_ID INT")
                .append(", HANDLINGEVENT_SETUP_XML LONGTEXT")
                .append(", primary key (")
                .append(getGeneratedColumn())
                .append(")")
                .append(")")
                .toString());

        // The referenced column is written literally as HANDLING_ID, while the handling table
        // names its key through getGeneratedColumn, so the constraint only succeeds when the two
        // agree. With the cascades, deleting a handling row removes its events and a change to its
        // key is carried into HANDLINGEVENT_HANDLING_ID.
        lstQuery.add(new StringBuilder()
                .append("ALTER TABLE ")
                .append(getSchemaAndTable())
                .append(" ADD CONSTRAINT CFK_HANDLINGEVENT_HANDLING_ID")
                .append(" FOREIGN KEY (HANDLINGEVENT_HANDLING_ID)")
                .append(" REFERENCES ")
                .append(CorbitServer.getDBServer().getHandlerHandling().getSchemaAndTable())
                .append("(HANDLING_ID)")
                .append(" ON DELETE CASCADE")
                .append(" ON UPDATE CASCADE")
                .toString());
        // @formatter:on

        return lstQuery;
    }

}

/*
 * Builds the MySQL table for external tools, reported as version 1: an auto-increment key, a
 * reference id and setup XML, plus one index on the reference id added once the table exists.
 */
package se.obmevo.corbit.server.db.impl.mysql;

import java.util.ArrayList;
import java.util.List;

import se.obmevo.corbit.server.db.impl.ADBExternalTool;
import se.obmevo.corbit.server.service.CorbitDBServerThreadMySQL;

/** MySQL external tool. */
public class MySQLExternalTool extends ADBExternalTool
{
    /** Version of table. */
    private static final int VERSION = 1;

    /**
     * Creates instance of MySQL external tool.
     *
     * @param thrParent DB server thread
     */
    public MySQLExternalTool(final CorbitDBServerThreadMySQL thrParent)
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
        // The reference id is capped at 64 characters and the setup XML is stored as LONGTEXT; the
        // generated column is the primary key.
        final List<String> lstQuery = new ArrayList<String>();

        // @formatter:off
        lstQuery.add(new StringBuilder()
                .append("CREATE TABLE ")
                .append(getSchemaAndTable())
                .append("(")
                .append(getGeneratedColumn())
                .append(" INT NOT NULL AUTO_INCREMENT,")
                .append(" TOOL_REFERENCE_ID VARCHAR(64),")
                .append(" TOOL_SETUP_XML LONGTEXT")
                .append(", primary key (")
                .append(getGeneratedColumn())
                .append(")")
                .append(")")
                .toString());

        // This ALTER needs the table from the first statement, so it must stay after it; the index
        // speeds lookups by TOOL_REFERENCE_ID.
        lstQuery.add(new StringBuilder()
                .append("ALTER TABLE ")
                .append(getSchemaAndTable())
                .append(" ADD INDEX CI_TOOL_REF_ID (TOOL_REFERENCE_ID asc)")
                .toString());
        // @formatter:on

        return lstQuery;
    }

}

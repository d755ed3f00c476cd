/*
 * Supplies the MySQL statements that build the system bucket table and the version number this
 * layout reports, on top of the shared behaviour in ADBSystemBucket. getCreateTableSQL returns one
 * CREATE TABLE statement followed by three ALTER TABLE statements that add indexes. The list order
 * matters, because an index can only be added once the table exists.
 */
package se.obmevo.corbit.server.db.impl.mysql;

import java.util.ArrayList;
import java.util.List;

import se.obmevo.corbit.server.db.impl.ADBSystemBucket;
import se.obmevo.corbit.server.service.CorbitDBServerThreadMySQL;

public class MySQLSystemBucket extends ADBSystemBucket {

	/**
	 * Value returned by getCurrentVersion for the table layout built below.
	 */
	private static final int VERSION = 1;
	
	public MySQLSystemBucket(CorbitDBServerThreadMySQL thrParent) {
		super(thrParent);
	}
	
	@Override
	protected int getCurrentVersion() {
		return VERSION;
	}
	
	@Override
	protected List<String> getCreateTableSQL() {
		List<String> lstQuery = new ArrayList<String>();
		
		// The auto-increment column named by getGeneratedColumn is also the primary key.
		// SYSBUCKET_DELETED defaults to 0, and the setup XML is stored as LONGTEXT.
		lstQuery.add(new StringBuilder("CREATE TABLE ")
		.append(getSchemaAndTable())
		.append("(")
		.append(getGeneratedColumn()).append(" INT NOT NULL AUTO_INCREMENT,")
		.append(" SYSBUCKET_DELETED INT DEFAULT 0,")
		.append(" SYSBUCKET_VIID VARCHAR(64),")
		.append(" SYSBUCKET_VCID VARCHAR(128),")
		.append(" SYSBUCKET_TIME_CHANGE TIMESTAMP,")
		.append(" SYSBUCKET_CHANGE_USER_VCID VARCHAR(64),")
		.append(" SYSBUCKET_VERSION INT,")
		.append(" SYSBUCKET_VERSION_FLAG INT,")
		.append(" SYSBUCKET_SETUP_XML LONGTEXT")
		.append(", primary key (")
		.append(getGeneratedColumn()).append(")").append(")").toString());

		// The composite index puts the version flag first, so lookups on SYSBUCKET_VERSION_FLAG
		// alone, or together with SYSBUCKET_VERSION, can use it.
		lstQuery.add(new StringBuilder()
		.append("ALTER TABLE ")
		.append(getSchemaAndTable())
		.append(" ADD INDEX CI_SYSBUCKET_VERSION (SYSBUCKET_VERSION_FLAG asc, SYSBUCKET_VERSION asc)").toString());
		// A plain secondary index on SYSBUCKET_VCID; the next statement adds one on
		// SYSBUCKET_VIID.
		lstQuery.add(new StringBuilder()
		.append("ALTER TABLE ")
		.append(getSchemaAndTable())
		.append(" ADD INDEX CI_SYSBUCKET_VCID (SYSBUCKET_VCID asc)").toString());
		lstQuery.add(new StringBuilder()
		.append("ALTER TABLE ")
		.append(getSchemaAndTable())
		.append(" ADD INDEX CI_SYSBUCKET_VIID (SYSBUCKET_VIID asc)").toString());
		
		return lstQuery;
	}

}

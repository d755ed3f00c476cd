/*
 * Supplies the MySQL statements that build the workflow table and its layout version, on top of
 * ADBWorkflow. getCreateTableSQL yields the CREATE TABLE statement first and then three index
 * statements. The index statements must run after the create statement.
 */
package se.obmevo.corbit.server.db.impl.mysql;

import java.util.ArrayList;
import java.util.List;

import se.obmevo.corbit.server.db.impl.ADBWorkflow;
import se.obmevo.corbit.server.service.CorbitDBServerThreadMySQL;

public class MySQLWorkflow extends ADBWorkflow {

	/**
	 * Returned by getCurrentVersion to describe this column set.
	 */
	private static final int VERSION = 1;
	
	public MySQLWorkflow(CorbitDBServerThreadMySQL thrParent) {
		super(thrParent);
	}
	
	@Override
	protected int getCurrentVersion() {
		return VERSION;
	}

	@Override
	protected List<String> getCreateTableSQL() {
		List<String> lstQuery = new ArrayList<String>();
		
		// The generated column auto-increments and is the primary key. W_DELETED defaults to 0,
		// and the setup XML is stored as LONGTEXT.
		lstQuery.add(new StringBuilder("CREATE TABLE ")
		.append(getSchemaAndTable())
		.append("(")
		.append(getGeneratedColumn()).append(" INT NOT NULL AUTO_INCREMENT,")
		.append(" W_DELETED INT DEFAULT 0,")
		.append(" W_VIID VARCHAR(64) ,")
		.append(" W_VCID VARCHAR(128),") 
		.append(" W_TIME_CHANGE TIMESTAMP,")
		.append(" W_CHANGE_USER_VCID VARCHAR(64),")
		.append(" W_VERSION INT,")
		.append(" W_VERSION_FLAG INT,")
		.append(" W_SETUP_XML LONGTEXT")
		.append(", primary key (")
		.append(getGeneratedColumn()).append(")").append(")").toString());

		// The flag is the leading column, so lookups on W_VERSION_FLAG, with or without W_VERSION,
		// can use this index.
		lstQuery.add(new StringBuilder()
		.append("ALTER TABLE ")
		.append(getSchemaAndTable())
		.append(" ADD INDEX CI_W_VERSION (W_VERSION_FLAG asc, W_VERSION asc)").toString());
		// Separate single-column indexes on W_VCID and then W_VIID.
		lstQuery.add(new StringBuilder()
		.append("ALTER TABLE ")
		.append(getSchemaAndTable())
		.append(" ADD INDEX CI_W_VCID (W_VCID asc)").toString());
		lstQuery.add(new StringBuilder()
		.append("ALTER TABLE ")
		.append(getSchemaAndTable())
		.append(" ADD INDEX CI_W_VIID (W_VIID asc)").toString());

		return lstQuery;
	}
	

}

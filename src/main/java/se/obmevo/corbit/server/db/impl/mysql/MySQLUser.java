/*
 * Supplies the MySQL statements that build the user table and the version number this layout
 * reports, on top of ADBUser. getCreateTableSQL returns the CREATE TABLE statement first and then
 * three index statements. Each index statement depends on the table already existing.
 */
package se.obmevo.corbit.server.db.impl.mysql;

import java.util.ArrayList;
import java.util.List;

import se.obmevo.corbit.server.db.impl.ADBUser;
import se.obmevo.corbit.server.service.CorbitDBServerThreadMySQL;

public class MySQLUser extends ADBUser {
	
	/**
	 * Value returned by getCurrentVersion for the column set below.
	 */
	private final static int VERSION = 1;
	
	public MySQLUser(CorbitDBServerThreadMySQL thrParent) {
		super(thrParent);
	}
	
	@Override
	protected int getCurrentVersion() {
		return VERSION;
	}
	
	@Override
	protected List<String> getCreateTableSQL() {
		List<String> lstQuery = new ArrayList<String>();
		
		// The generated column auto-increments and serves as primary key. USER_DELETED starts at
		// 0, and the setup XML goes into a LONGTEXT column.
		lstQuery.add(new StringBuilder("CREATE TABLE ")
		.append(getSchemaAndTable())
		.append("(")
		.append(getGeneratedColumn()).append(" INT NOT NULL AUTO_INCREMENT,")
		.append(" USER_DELETED INT DEFAULT 0,")
		.append(" USER_VIID VARCHAR(64),")
		.append(" USER_VCID VARCHAR(128),")
		.append(" USER_TIME_CHANGE TIMESTAMP,")
		.append(" USER_CHANGE_USER_VCID VARCHAR(64),")
		.append(" USER_VERSION INT,")
		.append(" USER_VERSION_FLAG INT,")
		.append(" USER_SETUP_XML LONGTEXT")
		.append(", primary key (")
		.append(getGeneratedColumn()).append(")").append(")").toString());
		// The flag is the leading column, so queries filtering on USER_VERSION_FLAG alone can
		// still use this index.
		lstQuery.add(new StringBuilder()
		.append("ALTER TABLE ")
		.append(getSchemaAndTable())
		.append(" ADD INDEX CI_USER_VERSION (USER_VERSION_FLAG asc, USER_VERSION asc)").toString());
		// These separate indexes cover USER_VCID and, in the next statement, USER_VIID.
		lstQuery.add(new StringBuilder()
		.append("ALTER TABLE ")
		.append(getSchemaAndTable())
		.append(" ADD INDEX CI_USER_VCID (USER_VCID asc)").toString());
		lstQuery.add(new StringBuilder()
		.append("ALTER TABLE ")
		.append(getSchemaAndTable())
		.append(" ADD INDEX CI_USER_VIID (USER_VIID asc)").toString());

		return lstQuery;
	}

}

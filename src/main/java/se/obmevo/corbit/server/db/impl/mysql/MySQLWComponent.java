/*
 * Supplies the MySQL statements that build the component table and its layout version, on top of
 * ADBWComponent. It follows the same pattern as the other MySQL table classes: a CREATE TABLE
 * statement, then three ALTER TABLE statements that add indexes to it. The one extra column is
 * WC_CLASS, a VARCHAR(512).
 */
package se.obmevo.corbit.server.db.impl.mysql;

import java.util.ArrayList;
import java.util.List;

import se.obmevo.corbit.server.db.impl.ADBWComponent;
import se.obmevo.corbit.server.service.CorbitDBServerThreadMySQL;

public class MySQLWComponent extends ADBWComponent {

	/**
	 * Returned by getCurrentVersion for the layout below.
	 */
	private final static int VERSION = 1;

	public MySQLWComponent(CorbitDBServerThreadMySQL thrParent) {
		super(thrParent);
	}
	
	@Override
	protected int getCurrentVersion() {
		return VERSION;
	}
	@Override
	protected List<String> getCreateTableSQL() {
		List<String> lstQuery = new ArrayList<String>();
		
		// The generated column is both the auto-increment key and the primary key. WC_CLASS holds
		// up to 512 characters, and the setup XML is LONGTEXT.
		lstQuery.add(new StringBuilder("CREATE TABLE ")
		.append(getSchemaAndTable())
		.append("(")
		.append(getGeneratedColumn()).append(" INT NOT NULL AUTO_INCREMENT,")
		.append(" WC_DELETED INT DEFAULT 0,")
		.append(" WC_VIID VARCHAR(64),")
		.append(" WC_VCID VARCHAR(128),") 
		.append(" WC_TIME_CHANGE TIMESTAMP,")
		.append(" WC_CHANGE_USER_VCID VARCHAR(64),")
		.append(" WC_VERSION INT,")
		.append(" WC_VERSION_FLAG INT,") 
		.append(" WC_CLASS VARCHAR(512),")
		.append(" WC_SETUP_XML LONGTEXT")
		.append(", primary key (")
		.append(getGeneratedColumn()).append(")").append(")").toString());
		// The version flag leads the composite index, so a filter on WC_VERSION_FLAG alone can use
		// it.
		lstQuery.add(new StringBuilder()
		.append("ALTER TABLE ")
		.append(getSchemaAndTable())
		.append(" ADD INDEX CI_WC_VERSION (WC_VERSION_FLAG asc, WC_VERSION asc)").toString());
		// Single-column indexes on WC_VCID and then WC_VIID, added after the table exists.
		lstQuery.add(new StringBuilder()
		.append("ALTER TABLE ")
		.append(getSchemaAndTable())
		.append(" ADD INDEX CI_WC_VCID (WC_VCID asc)").toString());
		lstQuery.add(new StringBuilder()
		.append("ALTER TABLE ")
		.append(getSchemaAndTable())
		.append(" ADD INDEX CI_WC_VIID (WC_VIID asc)").toString());
		
		return lstQuery;
	}

}

package se.obmevo.corbit.server.db.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;

import se.obmevo.LogListener;
import se.obmevo.corbit.server.db.FTStatement;
import se.obmevo.corbit.server.service.ACorbitDBServerThread;

/**
 * Base for database tables. It keeps the parent server thread and reads and writes per-table
 * versions in the schema's TABLE_INFO table.
 */
public abstract class ADBGeneral {

	private ACorbitDBServerThread mthrParent;
	
	/**
	 * Constructor
	 * 
	 * @param thrParent Parent database server thread
	 */
	public ADBGeneral(ACorbitDBServerThread thrParent) {
		mthrParent = thrParent;
	}
	
	protected ACorbitDBServerThread getParent() {
		return mthrParent;
	}

	/**
	 * Gets the current version of a certain table
	 * 
	 * @param statement The current open database statement
	 * @param strTableName The table name
	 * @return Current version, or -1 if version could not be found
	 */
	public int getTableVersion(FTStatement statement, String strTableName) {
		ResultSet rset = null;
		int iVersion = -1;
		
		try {
			// No matching row leaves -1. If several rows match, the last one read wins.
			rset = statement.executeQuery("SELECT TBLINFO_TABLE_VERSION FROM "+
				getParent().getService().getSchema()+".TABLE_INFO WHERE TBLINFO_TABLE_NAME='"+
					strTableName+"'");
			while (rset.next()) {
				iVersion = rset.getInt("TBLINFO_TABLE_VERSION"); 
			}
		} catch (SQLException e) {
			// Could not get the current version of table
			if (statement != null) statement.doLog(Level.SEVERE, 
					"Could not get the current version of table <b>"+strTableName+"</b>", e);
		} finally {
			// rset is null when the query threw, and the resulting exception from close is
			// ignored.
			try { rset.close(); } catch (Exception e) { }
		}
		rset = null;
		
		return iVersion;
	}
	
	
	/**
	 * Updates the version of a table
	 * 
	 * @param statement The current open database statement
	 * @param strTableName The table name
	 * @param iVersion The version to set
	 */
	public void updateTableVersion(FTStatement statement, String strTableName, int iVersion) {
		// Delete then insert keeps at most one TABLE_INFO row per table name.
		try {
			// Delete old version if it exists
			statement.executeUpdate("DELETE FROM "+getParent().getService().getSchema()+
				".TABLE_INFO WHERE TBLINFO_TABLE_NAME='"+strTableName+"'");
			
			// A version of zero or less only removes the row, so getTableVersion then returns -1.
			if (iVersion > 0) {
				// Insert new version
				statement.executeUpdate("INSERT INTO "+getParent().getService().getSchema()+
					".TABLE_INFO (TBLINFO_TABLE_NAME, TBLINFO_TABLE_VERSION) VALUES"+
					"('"+strTableName+"', "+iVersion+")");
			}
		} catch (SQLException e) {
			// Could not update the information table 
			if (statement != null) statement.doLog(Level.SEVERE, 
					"Could not update the information table about current version <b>"+iVersion+
					"</b> for <b>"+strTableName+"</b>", e);
		}
	}
	
	/**
	 * Initializes the database table. An example is to create a root group
	 * or similar.
	 * 
	 * @param statement The ready database statement
	 * @param logger Logger for LUtil, events or other
	 */
	public abstract void initialize(FTStatement statement, LogListener logger);
	
	/**
	 * Logs the table schema
	 * 
	 * @param statement The ready database statement
	 */
	public abstract void logTablesDescription(FTStatement statement);
}

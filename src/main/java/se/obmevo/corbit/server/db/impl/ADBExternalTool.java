package se.obmevo.corbit.server.db.impl;

import java.io.IOException;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.db.ACorbitDBTable;
import se.obmevo.corbit.server.db.FTStatement;
import se.obmevo.corbit.server.service.ACorbitDBServerThread;
import se.obmevo.core.LUtil;
import se.obmevo.external.IExternalTool;
import se.obmevo.util.StringUtil;

/**
 * Holds one setup XML row per tool reference ID, kept that way by deleting before inserting.
 */
public abstract class ADBExternalTool extends ACorbitDBTable {

	/**
	 * Constructor
	 * 
	 * @param thrParent Parent database server thread
	 */
	public ADBExternalTool(ACorbitDBServerThread thrParent) {
		super(thrParent);
	}

	@Override
	public String getTableName() {
		return "CORBIT_EXTERNAL_TOOL";
	}

	@Override
	protected String getGeneratedColumn() {
		return "TOOL_ID";
	}

	// Database methods
	/**
	 * Saves the external tool setup
	 * 
	 * @param data IExternalTool to save
	 * @throws SQLException If XML could not be saved
	 * @throws TransformerException If XML could not be saved
	 * @throws IOException If XML could not be saved
	 */
	public void saveItem(IExternalTool data) throws SQLException, TransformerException, IOException {
		String strQuery = null;
		FTStatement stmt = null;
		PreparedStatement prep = null;
		
		try {
			stmt = CorbitServer.getDBServer().getStatement(
					"Saves external tool " + data, true);
			
			// (delete old)
			strQuery = "DELETE FROM " + getSchemaAndTable() + 
				" WHERE TOOL_REFERENCE_ID=?";
			// The old row is removed first so the reference ID ends up with only the newly
			// inserted row.
			prep = stmt.getPreparedStatement(strQuery);
			stmt.setPreparedString(1, data.getExternalToolID());
			stmt.executePreparedStatementUpdate();
			
			prep = stmt.getPreparedStatement(
					"INSERT INTO " + getSchemaAndTable() +
					"(TOOL_REFERENCE_ID" +
					", TOOL_SETUP_XML)" +
					" VALUES (?, ?)");
			stmt.setPreparedString(1, data.getExternalToolID());
			// The setup XML is formatted and filtered before being streamed into the column.
			stmt.setPreparedCharacterStream(2, new StringReader(
					LUtil.filterDBValue(StringUtil.formatXML(data.getSetupXML()), 
							false, true)));
			stmt.executePreparedStatementUpdate();
		} catch (SQLException e) {
			if (LUtil.isLogging(Level.SEVERE)) {
				LUtil.log(Level.SEVERE, "Could not save item<br />"+
					LUtil.string2safeXMLLog(strQuery), e);
			}
			throw e;
		} finally {
			if (stmt != null) try { stmt.close(); } catch (Exception e) { }
		}
		stmt = null;
		strQuery = null;
		prep = null;
	}
	
	/**
	 * Gets the tool setup for a certain tool based on it's reference ID
	 * 
	 * @param strReferenceID The tool's reference ID
	 * @return Tool's setup, or null if none could be read
	 */
	public Element getToolSetup(String strReferenceID) throws IOException {
		StringBuffer strQuery = null;
		FTStatement statement = null;
		PreparedStatement prep = null;
		ResultSet rset = null;
		Element elData = null;
		
		strQuery = new StringBuffer("SELECT ")
				.append(" TOOL_ID")
				.append(", TOOL_REFERENCE_ID")
				.append(", TOOL_SETUP_XML")
				.append(" FROM ")
					.append(getSchemaAndTable())
				.append(" WHERE TOOL_REFERENCE_ID=?");
		
		// Failures are logged, not thrown, so a null return covers both no row and an error.
		try {
			statement = CorbitServer.getDBServer().getStatement(
					"Get external tool " + strReferenceID, true);
			
			prep = statement.getPreparedStatement(strQuery.toString());
			prep.setString(1, strReferenceID);
			rset = prep.executeQuery();
			// If several rows match, the last one that parses wins. A parse failure keeps the
			// earlier value, which is null if nothing parsed yet.
			while (rset != null && rset.next()) { 
				try {
					// finally, we can parse XML
					elData = StringUtil.getXMLRootElement(
							getClobText(rset.getClob("TOOL_SETUP_XML")));
				} catch (Exception e) { 
					// Could not get single item
					if (getParent().isLogging(Level.SEVERE))
						getParent().log(Level.SEVERE, 
								"Could not get single item: "+
								rset.getString("TOOL_ID"), e);
				} 
			} 
		} catch (Exception e) {
			// Could not get items
			if (getParent().isLogging(Level.SEVERE))
				getParent().log(Level.SEVERE, "Could not get items", e);
		} finally { 
			if (statement != null) try { statement.close(); } 
				catch (Exception e) { } 
		} 
		strQuery = null;
		statement = null;
		prep = null;
		rset = null;
		
		return elData;
	}
	
	/**
	 * No migration steps. Any stored version reports the current version.
	 */
	@Override
	protected int updateTableFromVersion(int iVersion, FTStatement statement) {
		return getCurrentVersion();
	}

}

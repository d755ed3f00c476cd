/*
 * Stores handling events as XML rows tied to a handler's database ID, and reads them back per
 * handler. addEvent formats an event's XML and inserts it under the handler's ID, skipping
 * temporary handlers. getEventsForHandler selects every stored XML for one handler ID and builds a
 * HandlingEvent from each. Errors in both paths are logged, not thrown, so callers may get a
 * partial list or no insert.
 */
package se.obmevo.corbit.server.db.impl;

import java.io.IOException;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;

import se.obmevo.LogListener;
import se.obmevo.corbit.common.HandlingEvent;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.db.ACorbitDBTable;
import se.obmevo.corbit.server.db.FTStatement;
import se.obmevo.corbit.server.service.ACorbitDBServerThread;
import se.obmevo.corbit.server.util.LogLogger;
import se.obmevo.core.LUtil;
import se.obmevo.util.StringUtil;

/**
 * Database table for handling events.
 */
public abstract class ADBHandlingEvent extends ACorbitDBTable {

	/**
	 * Constructor
	 * 
	 * @param thrParent Parent database server thread
	 */
	public ADBHandlingEvent(ACorbitDBServerThread thrParent) {
		super(thrParent);
	}

	@Override
	public String getTableName() {
		return "CORBIT_HANDLINGEVENT";
	}

	@Override
	protected String getGeneratedColumn() {
		return "HANDLINGEVENT_ID";
	}
	
	/**
	 * Gets events for a handler
	 * 
	 * @param iHandlingID Handler ID
	 * @param logger An optional logger
	 * @return List of events
	 */
	public List<HandlingEvent> getEventsForHandler(int iHandlingID, Logger logger) {
		FTStatement stmt = null;
		String strQuery = null;
		ResultSet rset = null;
		List<HandlingEvent> lstData = new ArrayList<>();
		HandlingEvent dataTmp = null;
		
		// The handler ID is an int, so it is concatenated straight into the query instead of being
		// bound as a prepared parameter.
		strQuery = "SELECT HANDLINGEVENT_SETUP_XML FROM "+getSchemaAndTable()+
				" WHERE "+
				" HANDLINGEVENT_HANDLING_ID="+iHandlingID;
		
		try {
			// The read uses the parent thread's statement, with the given Logger wrapped in a
			// LogLogger only when one was passed.
			stmt = getParent()
					.getStatement(
							(logger == null ? 
									null :  
									new LogLogger(logger)), true);
			stmt.executeQuery(strQuery);
			// Each result set the statement produced is read until getMoreResults reports none
			// left; a row whose XML fails to load is logged and skipped while the other rows are
			// still returned.
			do {
				rset = stmt.getResultSet();
				while (rset != null && rset.next()) {
					try {
						dataTmp = new HandlingEvent();
						dataTmp.setXMLLazily(getClobText(rset.getClob("HANDLINGEVENT_SETUP_XML")));
						lstData.add(dataTmp);
					} catch (Exception e) {
						// Error when getting event
						if (LUtil.isLogging(Level.SEVERE))
							LUtil.log(Level.SEVERE, "Error when getting handling event", e);
					}
				}
			} while (stmt.getMoreResults());
		} catch (SQLException e) {
			// Error when getting events
			LUtil.log(Level.SEVERE, "Error when getting handling events", e);
			if (logger != null) logger.log(Level.SEVERE, "Error when getting handling events", e);
		} finally {
			if (stmt != null) try { stmt.close(); } catch (Exception e) { }
		}
		
		stmt = null;
		strQuery = null;
		rset = null;
		
		return lstData;
	}
	
	public void addEvent(HandlingModel handler, HandlingEvent event, LogListener logger) {
		FTStatement stmt = null;
		PreparedStatement prep = null;

		if (handler.isHandlerTemporary()) {
			// Temporary handlers are not stored, nor their events
			return;
		}

		try {
			// The insert takes its statement from the global database server instead of the parent
			// thread; the second argument is true only when no logger was passed.
			stmt = CorbitServer.getDBServer()
					.getStatement((logger == null ? 
									null :  
									logger), (logger == null));
			prep = stmt.getPreparedStatement("INSERT INTO "+getSchemaAndTable()+" ("+
					"HANDLINGEVENT_HANDLING_ID"+
					", HANDLINGEVENT_SETUP_XML"+
					") VALUES (?,?)");
			// This handler ID is the value getEventsForHandler later filters on, so events of a
			// handler without a database ID cannot be found again.
			stmt.setPreparedInt(1, handler.getDatabaseID());
			stmt.setPreparedCharacterStream(2, new StringReader(
					LUtil.filterDBValue(StringUtil.formatXML(event.toXML()), 
							false, true)));
			stmt.executePreparedStatementUpdate();
		} catch (SQLException | TransformerException | IOException e) {
				if (LUtil.isLogging(Level.SEVERE))
					LUtil.log(Level.SEVERE, "Error when inserting handling event on handler " + 
									handler.getObjectInfoHTML(), e);
		} finally {
			if (stmt != null) try { stmt.close(); } catch (Exception e) { }
		}
		stmt = null;
		prep = null;
	}
	
	@Override
	protected int updateTableFromVersion(int iVersion, FTStatement statement) {
		// No migration steps exist; any stored version is answered with the current version.
		return getCurrentVersion();
	}

}

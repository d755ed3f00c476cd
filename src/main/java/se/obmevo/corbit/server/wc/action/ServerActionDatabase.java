/*
 * Runs a configured database call for a workflow item and stores what it returns as bucket values
 * on the handler. executeAction opens a connection from the action's settings, wraps the work in
 * the shared pre- and post-handling, and dispatches on the call type to a function call, a stored
 * procedure call or a plain SQL query. Each branch expands macros in its parameter values or query
 * text against the handler and item, runs the statement, copies the results into a fresh map and
 * passes that map to setStrongBucketValues. SQL errors are rethrown as WorkflowRuntimeException,
 * and the connection is closed whether or not the call succeeds.
 */
package se.obmevo.corbit.server.wc.action;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.IItemWrapper;
import se.obmevo.bucket.BucketList;
import se.obmevo.bucket.BucketString;
import se.obmevo.bucket.IBucketItem;
import se.obmevo.corbit.common.BucketModel;
import se.obmevo.corbit.common.DatabaseFunctionParameterModel;
import se.obmevo.corbit.common.DatabaseParameterPlacementType;
import se.obmevo.corbit.common.DatabaseProcedureParameterModel;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.wcomponent.action.ActionDatabaseModel;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.corbit.server.util.ServerActionUtil;
import se.obmevo.database.DatabaseConnection;
import se.obmevo.database.DatabaseConnectionListener;
import se.obmevo.database.DatabaseUtil;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

/**
 * Server side database action handler class.
 *
 */
public class ServerActionDatabase extends ActionDatabaseModel implements ServerAction
{
	/** Version ID of serializeable compatability. */
	private static final long serialVersionUID = 1;
	
	
	
	/**
	 * Constructor
	 */
	public ServerActionDatabase()
	{
		super();
	}

	
	
	/**
	 * Calls database function.
	 * 
	 * @param hmod handler to use
	 * @param iitem item to handle
	 * @param conn connection to use
	 * @throws SQLException if SQL error
	 * @throws ParseException if parse error
	 */
	private void doCallFunction(	HandlingModel							hmod,
									final IItemWrapper						iitem,
									Connection								conn) throws SQLException, ParseException
	{
		String									strValueTmp = null;
		Object									ob = null;
		java.sql.CallableStatement				stmt = null;
		// The JDBC escape starts with a return placeholder, so the function's return value
		// occupies index 1 and the declared parameters follow it.
		StringBuffer							strCall = new StringBuffer("{ ? = ");
		String									strCallTmp = null;
		java.sql.ResultSet						rset = null;
		Map<String,IBucketItem>					mapBucket = new HashMap<String,IBucketItem>();
		
		
		//
		// Call function
		//
		// - prepare query
		//
		strCall.append("call ").append(getDatabaseFunctionName()).append("(");
		strCallTmp = "";
		for(DatabaseFunctionParameterModel parm : getDatabaseFunctionParameters())
		{
			// Adds one comma-separated '?' per configured parameter; three parameters give "{ ? =
			// call f(?,?,?) }", and none give "{ ? = call f() }".
			strCallTmp += ((strCallTmp.length() == 0) ? "" : ",") + "?";
		}
		strCall.append(strCallTmp).append(") }");
		log(Level.FINE, new Object[] { LogUtil.wrapCollapsible("Calls function " + getDatabaseFunctionName(), strCall.toString()) });
		
		try
		{
			stmt = conn.prepareCall(strCall.toString());
			
			//
			// - set parameters
			//
			for(DatabaseFunctionParameterModel parm : getDatabaseFunctionParameters())
			{
				strValueTmp = parm.getValue();
				
				// Macros are expanded against the handler and item before binding, so the bound
				// text is the rendered result, not the configured template.
				strValueTmp = CorbitMacroUtil.renderMacroString(strValueTmp, hmod, iitem);
				log(Level.FINER, new Object[] { "Sets parameter '" + parm.getPlacementValue() + "': <b>" + StringUtil.htmlEscape(strValueTmp) + "</b>" });
				// Binds by numeric index for INDEX placement or by name for KEY placement, passing
				// -1 or null for the unused form; a non-numeric index value makes parseInt throw
				// NumberFormatException.
				DatabaseUtil.setParameter(stmt, parm.getValueType().getSQLID(), strValueTmp, (DatabaseParameterPlacementType.INDEX == parm.getPlacementType() ? Integer.parseInt(parm.getPlacementValue()) : -1), (DatabaseParameterPlacementType.KEY == parm.getPlacementType() ? parm.getPlacementValue() : null), parm.getDateFormat());
			}
			// Registers index 1 as a VARCHAR out parameter to receive the return value;
			// registration has to happen before execute for the value to be readable afterwards.
			DatabaseUtil.registerOutParameter(stmt, Types.VARCHAR, 1, null);		// return value
			
			
			//
			// - execute query and get results
			//
			stmt.execute();
			log(Level.FINER, new Object[] { "Database function call is done" });
			// Warnings are only logged and do not stop the call.
			if(stmt.getWarnings() != null)
			{
				log(Level.WARNING, new Object[] { "Warning when executing database function call: " + stmt.getWarnings().toString() });
			}
			
			
			//
			// - get resultset from function call
			//
			rset = null;
			try
			{
				rset = stmt.getResultSet();
				// Walks every result set the call produced: each one is drained and closed, then
				// getMoreResults advances, and the loop ends once getMoreResults reports no
				// further result set.
				while(rset != null)
				{
					while((rset != null) && (rset.next()))
					{
						// Only the first column is read, and every row with a non-null value
						// overwrites the same bucket key, so the last such row wins.
						ob = rset.getObject(1);
						if(ob != null)
						{
							mapBucket.put(getDatabaseFunctionResultBucketKey(), new BucketString(ob.toString()));
						}
					}
					if(rset != null)
					{
						// A failed close is ignored so the remaining results can still be visited.
						try
						{
							rset.close();
						}
						catch(Exception e)
						{
							// ignore
						}
						rset = null;
					}
					rset = null;
					if(stmt.getMoreResults())
					{
						rset = stmt.getResultSet();
					}
				}
				if(rset == null)
				{
					// Reads the registered return value; when it is non-null it replaces any value
					// taken from a result set under the same bucket key.
					ob = stmt.getObject(1);
					if(ob != null)
					{
						mapBucket.put(getDatabaseFunctionResultBucketKey(), new BucketString(ob.toString()));
					}
				}
			}
			finally
			{
				// Closes a result set left open when an exception broke out of the loop.
				if(rset != null)
				{
					rset.close();
				}
				rset = null;
			}
		}
		finally
		{
			if(stmt != null)
			{
				stmt.close();
			}
		}
		
		// set found data
		hmod.setStrongBucketValues(mapBucket);
		
		// clean
		strValueTmp = null;
		ob = null;
		stmt = null;
		strCall = null;
		strCallTmp = null;
		rset = null;
		mapBucket = null;
	}
	
	
	
	/**
	 * Calls database procedure.
	 * 
	 * @param hmod handler to use
	 * @param iitem item to handle
	 * @param conn connection to use
	 * @throws NumberFormatException if number format error
	 * @throws SQLException if SQL error
	 * @throws ParseException if parse error
	 */
	private void doCallProcedure(	HandlingModel							hmod,
									final IItemWrapper						iitem,
									Connection								conn) throws NumberFormatException, SQLException, ParseException
	{
		String									strValueTmp = null;
		Object									ob = null;
		java.sql.CallableStatement				stmt = null;
		// Unlike the function form there is no return placeholder, so values come back only
		// through output parameters or result sets.
		StringBuffer							strCall = new StringBuffer("{ ");
		String									strCallTmp = null;
		java.sql.ResultSet						rset = null;
		java.sql.ResultSetMetaData				rsetmeta = null;
		int										iM;
		String									strKey = null, strValue = null;
		int										iCount;
		BucketList<BucketString>				rgstrValue = null;
		Map<String,IBucketItem>					mapBucket = new HashMap<String,IBucketItem>();
		
		
		//
		// Call procedure
		//
		// - prepare query
		//
		strCall.append("call ").append(getDatabaseProcedureName()).append("(");
		strCallTmp = "";
		for(DatabaseProcedureParameterModel parm : getDatabaseProcedureParameters())
		{
			strValueTmp = parm.getInputValue();
			// Rendered here only to choose the placeholder; the binding loop below renders the
			// same value again and must reach the same decision, or placeholders and bindings
			// would no longer line up.
			strValueTmp = CorbitMacroUtil.renderMacroString(strValueTmp, hmod, iitem);
			
			// An input parameter whose rendered value is exactly "default" becomes the SQL keyword
			// default instead of a placeholder; two inputs where the second renders to "default"
			// give "{ call p(?,default) }".
			if(parm.getParameterType().hasInput() && ("default".equals(strValueTmp)))
			{
				strCallTmp += ((strCallTmp.length() == 0) ? "" : ",") + "default";
			}
			else
			{
				strCallTmp += ((strCallTmp.length() == 0) ? "" : ",") + "?";
			}
		}
		strCall.append(strCallTmp).append(") }");
		log(Level.FINE, new Object[] { LogUtil.wrapCollapsible("Calls procedure " + getDatabaseProcedureName(), strCall.toString()) });
		
		try
		{
			stmt = conn.prepareCall(strCall.toString());
			
			//
			// - set parameters
			//
			for(DatabaseProcedureParameterModel parm : getDatabaseProcedureParameters())
			{
				strValueTmp = parm.getInputValue();
				strValueTmp = CorbitMacroUtil.renderMacroString(strValueTmp, hmod, iitem);
				
				// Output and input are tested separately, so a parameter type that has both is
				// registered as an out parameter and also bound as an input.
				if(parm.getParameterType().hasOutput())
				{
					log(Level.FINER, new Object[] { "Registers output parameter '" + parm.getPlacementValue() + "': <b>" + parm.getValueType() + "</b>" });
					DatabaseUtil.registerOutParameter(stmt, parm.getValueType().getSQLID(), (DatabaseParameterPlacementType.INDEX == parm.getPlacementType() ? Integer.parseInt(parm.getPlacementValue()) : -1), (DatabaseParameterPlacementType.KEY == parm.getPlacementType() ? parm.getPlacementValue() : null));
				}
				// Binding is skipped for the default case because no placeholder was generated for
				// it.
				if(parm.getParameterType().hasInput() && (!"default".equals(strValueTmp)))
				{
					log(Level.FINER, new Object[] { "Sets parameter '" + parm.getPlacementValue() + "': <b>" + StringUtil.htmlEscape(strValueTmp) + "</b>" });
					DatabaseUtil.setParameter(stmt, parm.getValueType().getSQLID(), strValueTmp, (DatabaseParameterPlacementType.INDEX == parm.getPlacementType() ? Integer.parseInt(parm.getPlacementValue()) : -1), (DatabaseParameterPlacementType.KEY == parm.getPlacementType() ? parm.getPlacementValue() : null), parm.getDateFormat());
				}
			}
			
			
			//
			// - execute query and get results
			//
			stmt.execute();
			log(Level.FINER, new Object[] { "Database procedure call is done" });
			if(stmt.getWarnings() != null)
			{
				log(Level.WARNING, new Object[] { "Warning when executing database procedure call: " + stmt.getWarnings().toString() });
			}
			
			
			//
			// - get resultset from procedure call
			//
			rset = null;
			try
			{
				rset = stmt.getResultSet();
				iCount = 0;
				while(rset != null)
				{
					rsetmeta = rset.getMetaData();
					while((rset != null) && (rset.next()))
					{
						++iCount;
						iM = rsetmeta.getColumnCount();
						for(int i=0; i<iM; ++i)
						{
							// Each column is stored under its label, with the last row winning,
							// and is also appended to a list under the label plus "-list"; rows
							// with NAME "a" then "b" leave NAME = "b" and NAME-list = [a, b].
							strKey = rsetmeta.getColumnLabel(i+1);
							strValue = rset.getString(i+1);
							mapBucket.put(strKey, new BucketString(strValue));
							rgstrValue = (BucketList<BucketString>)mapBucket.get(strKey + "-list");
							if(rgstrValue == null)
							{
								rgstrValue = new BucketList<BucketString>();
							}
							rgstrValue.add(new BucketString(strValue));
							mapBucket.put(strKey + "-list", rgstrValue);
						}
						
						// For every row, each output parameter's placement is also looked up as a
						// column of that row, by index or by label, and a non-null value is stored
						// under the parameter's output bucket name.
						for(DatabaseProcedureParameterModel parm : getDatabaseProcedureParameters())
						{
							if(parm.getParameterType().hasOutput())
							{
								ob = null;
								if(DatabaseParameterPlacementType.INDEX == parm.getPlacementType())
								{
									ob = rset.getObject(Integer.parseInt(parm.getPlacementValue()));
								}
								else
								{
									ob = rset.getObject(parm.getPlacementValue());
								}
								if(ob != null)
								{
									mapBucket.put(parm.getOutputValue(), new BucketString(ob.toString()));
								}
							}
						}
					}
					if(rset != null)
					{
						try
						{
							rset.close();
						}
						catch(Exception e)
						{
							// ignore
						}
						rset = null;
					}
					rset = null;
					if(stmt.getMoreResults())
					{
						rset = stmt.getResultSet();
					}
				}
				// The row count covers all result sets together and is logged only when at least
				// one row was read.
				if(iCount > 0)
				{
					log(Level.FINER, new Object[] { "Number of items: " + iCount });
				}
				if(rset == null)
				{
					// After the results are drained, output parameters are read from the statement
					// itself; non-null values overwrite row-derived values stored under the same
					// output name.
					for(DatabaseProcedureParameterModel parm : getDatabaseProcedureParameters())
					{
						if(parm.getParameterType().hasOutput())
						{
							ob = null;
							if(DatabaseParameterPlacementType.INDEX == parm.getPlacementType())
							{
								ob = stmt.getObject(Integer.parseInt(parm.getPlacementValue()));
							}
							else
							{
								ob = stmt.getObject(parm.getPlacementValue());
							}
							if(ob != null)
							{
								mapBucket.put(parm.getOutputValue(), new BucketString(ob.toString()));
							}
						}
					}
				}
			}
			finally
			{
				if(rset != null)
				{
					rset.close();
				}
				rset = null;
			}
		}
		finally
		{
			if(stmt != null)
			{
				stmt.close();
			}
		}
		
		// set found data
		hmod.setStrongBucketValues(mapBucket);
		
		// clean
		ob = null;
		stmt = null;
		strCall = null;
		strCallTmp = null;
		rset = null;
		rsetmeta = null;
		strKey = null;
		strValue = null;
		rgstrValue = null;
		mapBucket = null;
	}
	
	
	
	/**
	 * Executes database query.
	 * 
	 * @param hmod handler to use
	 * @param iitem item to handle
	 * @param conn connection to use
	 * @throws SQLException if SQL error
	 * @throws ParseException if parse error
	 */
	private void doQuery(	HandlingModel							hmod,
							final IItemWrapper						iitem,
							Connection								conn) throws SQLException, ParseException
	{
		String									strQuery = null;
		java.sql.Statement						stmt = null;
		java.sql.ResultSet						rset = null;
		java.sql.ResultSetMetaData				rsetmeta = null;
		int										iM;
		String									strKey = null, strValue = null;
		BucketList<BucketString>				rgstrValue = null;
		Map<String,IBucketItem>					mapBucket = new HashMap<String,IBucketItem>();
		
		
		//
		// Prepare query
		//
		if(conn != null)
		{
			// - set some parameters
			try
			{
				stmt = conn.createStatement();
				if(stmt != null)
				{
					// A timeout of zero means the driver imposes no limit, so a long query blocks
					// this action until it finishes.
					stmt.setQueryTimeout(0);
					
					// - format the query
					strQuery = getDatabaseQuery();
					// The whole query text goes through macro rendering and is executed exactly as
					// rendered, with no parameter binding.
					strQuery = CorbitMacroUtil.renderMacroString(strQuery, hmod, iitem);
					
					log(Level.FINER, new Object[] { LogUtil.wrapCollapsible("Executes SQL", StringUtil.htmlEscape(strQuery)) });
					// execute returns false for an update count or no result; in that case nothing
					// is collected and an empty map is still stored below.
					if(stmt.execute(strQuery))
					{
						rset = stmt.getResultSet();
						if(rset != null)
						{
							rsetmeta = rset.getMetaData();
							if(rset.getWarnings() != null)
							{
								log(Level.WARNING, new Object[] { "SQL executed, warnings: " + rset.getWarnings() });
							}
							while(rset.next())
							{
								iM = rsetmeta.getColumnCount();
								for(int i=0; i<iM; ++i)
								{
									strKey = rsetmeta.getColumnLabel(i+1);
									strValue = rset.getString(i+1);
									
									// The first result bucket whose key matches the column label,
									// ignoring case, renames the column, and its value is
									// macro-rendered; a mapping from "ID" to "orderId" stores
									// column id under orderId. Columns without a match keep their
									// label.
									for(BucketModel mod : getDatabaseQueryResultBuckets())
									{
										if(mod.getKey().equalsIgnoreCase(rsetmeta.getColumnLabel(i+1)))
										{
											strKey = mod.getValue();
											strKey = CorbitMacroUtil.renderMacroString(strKey, hmod, iitem);
											break;
										}
									}
									// As in the procedure branch, the plain key holds the last
									// row's value and the "-list" key collects the values of all
									// rows in order.
									mapBucket.put(strKey, new BucketString(strValue));
									rgstrValue = (BucketList<BucketString>)mapBucket.get(strKey + "-list");
									if(rgstrValue == null)
									{
										rgstrValue = new BucketList<BucketString>();
									}
									rgstrValue.add(new BucketString(strValue));
									mapBucket.put(strKey + "-list", rgstrValue);
								}
							}
						}
					}
				}
			}
			finally
			{
				if(stmt != null)
				{
					stmt.close();
				}
				if(rset != null)
				{
					rset.close();
				}
				strQuery = null;
				stmt = null;
				rset = null;
				rsetmeta = null;
			}
		}
		
		// set found data
		hmod.setStrongBucketValues(mapBucket);
		
		// clean
		strQuery = null;
		stmt = null;
		rset = null;
		rsetmeta = null;
		strKey = null;
		strValue = null;
		rgstrValue = null;
		mapBucket = null;
	}
	
	
	
	/**
	 * Executes the action.
	 * 
	 * @param hmod handler to use
	 * @param iq item queue to handle
	 * @return true if file should move to next action, false if not
	 * @throws WorkflowRuntimeException if workflow runtime error
	 * @throws IOException if I/O error 
	 * @throws InterruptedException if interruption 
	 * @throws MessagingException if messaging error 
	 * @throws XPathExpressionException if XPath expression error 
	 * @throws IllegalArgumentException if illegal argument error 
	 * @throws ParseException if parse error 
	 */
	@Override
	public boolean executeAction(HandlingModel hmod, final ItemQueue iq) throws WorkflowRuntimeException, IOException, InterruptedException, ParseException, MessagingException, XPathExpressionException, IllegalArgumentException
	{
		java.sql.Connection						conn = null;
		// Resolved before the try block so that postHandling in the finally block receives the
		// same file even when the connection or the call fails.
		FTFile									fileSource = getSourceFile(this, hmod, iq.getItem());
		
		try
		{
			// postHandling in the finally block runs after this whether preHandling, the
			// connection or the call succeeds or throws.
			ServerActionUtil.preHandling(this, hmod, iq, fileSource);
			
			
			//
			// Log
			//
			log(Level.FINER, new Object[] { LogUtil.wrapCollapsible("Database call", toHTMLString()) });
			
			
			//
			// Create connection
			//
			conn = DatabaseConnection.getConnection(getDatabaseConnectionType(), getDatabaseServerAddress(), getDatabaseServerPort(), getDatabaseDestinationType(), getDatabaseSID(), getDatabaseInstance(), getDatabaseUser(), getDatabasePassword(), getDatabaseWindowsDomain(),
																new DatabaseConnectionListener()
																{
																	/** Called when connection is in error. */
																	public void connectionError(String strError) { log(Level.SEVERE, new Object[] { "Database connection error: " + strError }); }
																	/** Called when connection is OK. */
																	public void connectionOk(Connection conn) { log(Level.FINER, new Object[] { "Database connection OK" }); }
																	/** Called when connection has started. */
																	public void connectionStarted() { log(Level.FINER, new Object[] { "Starts database connection..." }); }
																});
			// A null connection is turned into CONNECTION_FAILED, carrying the server address,
			// before any call is attempted.
			if(conn == null)
			{
				log(Level.WARNING, new Object[] { "No database connection created" });
				throw new WorkflowRuntimeException(WorkflowRuntimeError.CONNECTION_FAILED, getDatabaseServerAddress());
			}
			log(Level.FINER, new Object[] { "Database connection created" });
			
			
			//
			// - perform call
			//
			switch(getDatabaseCallType())
			{
				// call function
				case FUNCTION:
					// Each branch stores its own buckets on the handler; a call type outside these
					// three cases opens and closes the connection without storing anything.
					doCallFunction(hmod, iq.getItem(), conn);
					break;
					
					
				// call procedure
				case PROCEDURE:
					doCallProcedure(hmod, iq.getItem(), conn);
					break;
					
					
				// database query
				case QUERY:
					doQuery(hmod, iq.getItem(), conn);
					break;
			}
		}
		catch(SQLException e)
		{
			// Only SQLException is caught and wrapped as UNKNOWN_ERROR; the other exceptions,
			// including the CONNECTION_FAILED one above, propagate unchanged.
			log(Level.SEVERE, new Object[] { "Error", e });
			throw new WorkflowRuntimeException(WorkflowRuntimeError.UNKNOWN_ERROR, e);
		}
		finally
		{
			if(conn != null)
			{
				try
				{
					// Close errors are swallowed so that postHandling still runs.
					conn.close();
				}
				catch(Exception e)
				{
				}
				conn = null;
			}
			
			ServerActionUtil.postHandling(this, hmod, iq, fileSource);
		}
		
		// clean
		conn = null;
		
		// Returns true whenever no exception escapes, so the item moves on to the next action
		// after any completed call.
		return true;
	}
}

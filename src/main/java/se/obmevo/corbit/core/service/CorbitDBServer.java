package se.obmevo.corbit.core.service;

import java.io.File;
import java.sql.SQLException;
import java.util.logging.Logger;

import se.obmevo.LogListener;
import se.obmevo.corbit.db.FTStatement;
import se.obmevo.corbit.db.impl.derby.FTConfig;
import se.obmevo.corbit.db.impl.derby.FTCustomizedIPTC;
import se.obmevo.corbit.db.impl.derby.FTCustomizedXMP;
import se.obmevo.corbit.db.impl.derby.FTExternalTool;
import se.obmevo.corbit.db.impl.derby.FTGeneral;
import se.obmevo.corbit.db.impl.derby.FTHandling;
import se.obmevo.corbit.db.impl.derby.FTHandlingEvent;
import se.obmevo.corbit.db.impl.derby.FTHistory;
import se.obmevo.corbit.db.impl.derby.FTSMTP;
import se.obmevo.corbit.db.impl.derby.FTSession;
import se.obmevo.corbit.db.impl.derby.FTSystemBucket;
import se.obmevo.corbit.db.impl.derby.FTUser;
import se.obmevo.corbit.db.impl.derby.FTWComponent;
import se.obmevo.corbit.db.impl.derby.FTWorkflow;

/**
 * Database service built on ACorbitService. Every data accessor casts the current service thread
 * to CorbitDBServerThread and delegates to it, so handlers, statements, dumps and restores all
 * come from whichever thread instance getThread returns. Calling an accessor before start creates
 * that thread without starting it. After stop, the next call gets a new thread.
 */
public class CorbitDBServer extends ACorbitService
{
	public static final String SCHEMA = "CORBIT"; 
	public static final String SERVICE_NAME = "Database Service";
	public static final String LOG_ID = "DBServer";
	/**
	 * The folder and file name reach FTLogger through getLogFolder and getLogFileName when the
	 * logger is first built.
	 */
	public static final String LOG_FOLDER = "service/db";
	public static final String LOG_FILE_NAME = "DBServer";
	
	@Override
	protected ACorbitServiceThread createThread()
	{
		// Each cast to CorbitDBServerThread in this class relies on this method always creating
		// that type.
		return new CorbitDBServerThread(this);
	}
	
	/**
	 * Dumps through the current thread; fComplete and the target file are passed on unchanged.
	 */
	public void dumpDatabase(boolean fComplete, File fileDump) throws SQLException
	{
		((CorbitDBServerThread)getThread()).dumpDatabase(fComplete, fileDump);
	}
	
	/**
	 * Like the handler getters below it, this returns the handler held by the current thread
	 * instance.
	 */
	public FTConfig getHandlerConfig()
	{
		return ((CorbitDBServerThread)getThread()).getHandlerConfig();
	}
	
	public FTCustomizedIPTC getHandlerCustomizedIPTC()
	{
		return ((CorbitDBServerThread)getThread()).getHandlerCustomizedIPTC();
	}
	
	public FTCustomizedXMP getHandlerCustomizedXMP()
	{
		return ((CorbitDBServerThread)getThread()).getHandlerCustomizedXMP();
	}

	public FTExternalTool getHandlerExternalTool()
	{
		return ((CorbitDBServerThread)getThread()).getHandlerExternalTool();
	}
	
	public FTGeneral getHandlerGeneral()
	{
		return ((CorbitDBServerThread)getThread()).getHandlerGeneral();
	}
	
	public FTHandling getHandlerHandling()
	{
		return ((CorbitDBServerThread)getThread()).getHandlerHandling();
	}

	public FTHandlingEvent getHandlerHandlingEvent()
	{
		return ((CorbitDBServerThread)getThread()).getHandlerHandlingEvent();
	}
	
	public FTHistory getHandlerHistory()
	{
		return ((CorbitDBServerThread)getThread()).getHandlerHistory();
	}
	
	public FTSession getHandlerSession()
	{
		return ((CorbitDBServerThread)getThread()).getHandlerSession();
	}

	public FTSMTP getHandlerSMTP()
	{
		return ((CorbitDBServerThread)getThread()).getHandlerSMTP();
	}
	
	public FTSystemBucket getHandlerSystemBucket()
	{
		return ((CorbitDBServerThread)getThread()).getHandlerSystemBucket();
	}
	
	public FTUser getHandlerUser()
	{
		return ((CorbitDBServerThread)getThread()).getHandlerUser();
	}
	
	public FTWComponent getHandlerWComponent()
	{
		return ((CorbitDBServerThread)getThread()).getHandlerWComponent();
	}
	
	public FTWorkflow getHandlerWorkflow()
	{
		return ((CorbitDBServerThread)getThread()).getHandlerWorkflow();
	}
	
	@Override
	public String getLogFileName()
	{
		return LOG_FILE_NAME;
	}

	@Override
	public String getLogFolder()
	{
		return LOG_FOLDER;
	}

	@Override
	public String getLogID()
	{
		return LOG_ID;
	}
	
	@Override
	public String getServiceName()
	{
		return SERVICE_NAME;
	}
	
	/**
	 * The three overloads differ only in how a logger is given and are passed straight through.
	 */
	public FTStatement getStatement() throws SQLException
	{
		return ((CorbitDBServerThread)getThread()).getStatement();
	}
	
	public FTStatement getStatement(LogListener logger, boolean fAutoCloseLogger) throws SQLException
	{
		return ((CorbitDBServerThread)getThread()).getStatement(logger, fAutoCloseLogger);
	}
	
	public FTStatement getStatement(Logger logger, String strLogID, boolean fAutoCloseLogger) throws SQLException
	{
		return ((CorbitDBServerThread)getThread()).getStatement(logger, strLogID, fAutoCloseLogger);
	}
	
	/**
	 * Restores one named table from the given file through the current thread.
	 */
	public void restoreTable(String strTableName, File fileTable) throws SQLException
	{
		((CorbitDBServerThread)getThread()).restoreTable(strTableName, fileTable);
	}
	
	/**
	 * Needs no extra step on closing; stop has already interrupted the thread and then waits for
	 * it to finish.
	 */
	@Override
	protected void threadClosing(ACorbitServiceThread thr)
	{
	}
}

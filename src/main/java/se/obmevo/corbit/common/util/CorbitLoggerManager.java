package se.obmevo.corbit.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import se.obmevo.log.ILogManager;
import se.obmevo.util.LogUtil;

/**
 * The server's log manager: the main log ("server") and the logs of their own (requests,
 * statements, FTP) under the log folder, all filtered by the server's log level.
 */
public class CorbitLoggerManager implements ILogManager
{
	private static final String MAIN_LOG_ID = "server";
	
	private volatile Level mlevel = Level.INFO;
	
	
	public void closeLogger(String strLogID)
	{
		LogUtil.removeLogger(strLogID);
	}
	
	
	/**
	 * The logger of the ID, opened on first use in [log folder]/[folder]/[file name].html.
	 */
	public Logger getLogger(String strLogID, String strFolder, String strFileName)
	{
		return LogUtil.addLogger(strLogID, strFolder, strFileName);
	}
	
	
	@Override
	public boolean isLogging(Level level)
	{
		return level != null && mlevel != Level.OFF && level.intValue() >= mlevel.intValue();
	}
	
	
	@Override
	public void log(Level level, String strMessage)
	{
		log(level, strMessage, null);
	}
	
	
	@Override
	public void log(Level level, String strMessage, Throwable t)
	{
		log(MAIN_LOG_ID, "", MAIN_LOG_ID, level, strMessage, t);
	}
	
	
	public void log(String strLogID, String strFolder, String strFileName, Level level, String strMessage, Throwable t)
	{
		if (isLogging(level)) getLogger(strLogID, strFolder, strFileName).log(level, strMessage, t);
	}
	
	
	/**
	 * Reopens the log files, e.g. in a new log folder.
	 */
	public void resetLoggers()
	{
		LogUtil.resetAllLoggers(null);
	}
	
	
	/**
	 * @param strLevel a java.util.logging level name, e.g. "FINE"; unknown names keep the level
	 */
	public void setLogLevel(String strLevel)
	{
		try {mlevel = Level.parse(strLevel);}
		catch (IllegalArgumentException | NullPointerException e) {log(Level.WARNING, "Unknown log level " + strLevel);}
	}
	
	
	@Override
	public void shutdown()
	{
		LogUtil.shutdown();
	}
}

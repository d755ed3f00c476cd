package se.obmevo.corbit.client;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import se.obmevo.log.ILogManager;

/**
 * The client's log manager. The client log and the loggers of connection tests write files in the
 * log folder of the client's preferences; the level set there decides what is logged.
 */
public class CorbitClientLoggerManager implements ILogManager
{
	private static final String LOG_ID_CLIENT = "client";

	private final Map<String, Logger> mmapLogger = new HashMap<String, Logger>();

	/**
	 * A logger that writes to &lt;log folder&gt;/strFolder/strFileName.log (the ID when the file
	 * name is null). The same ID gives the same logger.
	 */
	public synchronized Logger getLogger(String strLogID, String strFolder, String strFileName)
	{
		Logger logger = mmapLogger.get(strLogID);
		if (logger == null)
		{
			logger = Logger.getLogger(CorbitClientLoggerManager.class.getName() + "." + strLogID);
			logger.setUseParentHandlers(false);
			logger.setLevel(CorbitClient.getPrefManager().getLogLevel());
			try
			{
				File folder = new File(CorbitClient.getPrefManager().getLogFolder(), strFolder == null ? "" : strFolder);
				folder.mkdirs();
				Handler handler = new FileHandler(new File(folder, (strFileName == null ? strLogID : strFileName) + ".log").getPath(), true);
				handler.setFormatter(new SimpleFormatter());
				logger.addHandler(handler);
			}
			catch (IOException | SecurityException e)
			{
				// Without a file the records go to the console.
				logger.setUseParentHandlers(true);
			}
			mmapLogger.put(strLogID, logger);
		}
		logger.setLevel(CorbitClient.getPrefManager().getLogLevel());
		return logger;
	}

	@Override
	public boolean isLogging(Level level)
	{
		Level levelLog = CorbitClient.getPrefManager().getLogLevel();
		return levelLog != Level.OFF && level.intValue() >= levelLog.intValue();
	}

	@Override
	public void log(Level level, String strMessage)
	{
		log(level, strMessage, null);
	}

	@Override
	public void log(Level level, String strMessage, Throwable t)
	{
		if (isLogging(level))
		{
			getLogger(LOG_ID_CLIENT, "", LOG_ID_CLIENT).log(level, strMessage, t);
		}
	}

	@Override
	public synchronized void shutdown()
	{
		for (Logger logger : mmapLogger.values())
		{
			for (Handler handler : logger.getHandlers())
			{
				handler.close();
				logger.removeHandler(handler);
			}
		}
		mmapLogger.clear();
	}
}

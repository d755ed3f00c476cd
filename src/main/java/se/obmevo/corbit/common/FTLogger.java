package se.obmevo.corbit.common;

import java.util.logging.Level;
import java.util.logging.Logger;

import se.obmevo.LogListener;
import se.obmevo.core.LUtil;
import se.obmevo.util.LogUtil;

/**
 * A log of its own, written to [log folder]/[folder]/[file name].html until it is closed.
 */
public class FTLogger implements LogListener
{
	private final String mstrID;
	private Logger mlogger;
	
	
	public FTLogger(String strID, String strFolder, String strFileName)
	{
		mstrID = strID;
		mlogger = LogUtil.addLogger(strID, strFolder, strFileName);
	}
	
	
	/**
	 * Closes the log file; later entries are dropped.
	 */
	public synchronized void close()
	{
		if (mlogger != null) LogUtil.removeLogger(mstrID);
		mlogger = null;
	}
	
	
	@Override
	public boolean isLogging(Level level)
	{
		return LUtil.isLogging(level);
	}
	
	
	@Override
	public void log(Level level, String strMessage)
	{
		log(level, strMessage, null);
	}
	
	
	@Override
	public synchronized void log(Level level, String strMessage, Throwable t)
	{
		if (mlogger != null && isLogging(level)) mlogger.log(level, strMessage, t);
	}
}

package se.obmevo.corbit.common;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import se.obmevo.LogListener;
import se.obmevo.core.LUtil;

/**
 * Collects log entries in memory (e.g. of one filter or action) so they can be written later as
 * one block with getLog().
 */
public abstract class TemporaryLogger implements LogListener
{
	private final List<LogRecord> mlstRecord = new ArrayList<>();
	
	
	/**
	 * The collected entries, formatted.
	 */
	public abstract String getLog();
	
	
	protected synchronized List<LogRecord> getRecords()
	{
		return new ArrayList<>(mlstRecord);
	}
	
	
	protected synchronized boolean hasLevel(Level level)
	{
		for (LogRecord rec : mlstRecord) if (rec.getLevel().intValue() >= level.intValue()) return true;
		return false;
	}
	
	
	@Override
	public boolean isLogging(Level level)
	{
		return LUtil.isLogging(level);
	}
	
	
	public void log(String strMessage)
	{
		log(Level.INFO, strMessage, null);
	}
	
	
	@Override
	public void log(Level level, String strMessage)
	{
		log(level, strMessage, null);
	}
	
	
	@Override
	public synchronized void log(Level level, String strMessage, Throwable t)
	{
		LogRecord rec = new LogRecord(level, strMessage);
		rec.setThrown(t);
		mlstRecord.add(rec);
	}
}

package se.obmevo.corbit.common;

import java.util.logging.LogRecord;

import se.obmevo.util.LogUtil;

/**
 * A temporary log given out as the usual log divisions.
 */
public class TemporaryDefaultLogger extends TemporaryLogger
{
	@Override
	public String getLog()
	{
		StringBuilder sb = new StringBuilder();
		for (LogRecord rec : getRecords()) sb.append(LogUtil.wrapDiv(rec.getLevel(), rec.getMessage(), rec.getThrown()));
		return sb.toString();
	}
}

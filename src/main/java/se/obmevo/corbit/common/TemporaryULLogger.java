package se.obmevo.corbit.common;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import se.obmevo.util.LogUtil;

/**
 * A temporary log given out as an HTML list, that tells whether errors or warnings were logged.
 */
public class TemporaryULLogger extends TemporaryLogger
{
	@Override
	public String getLog()
	{
		StringBuilder sb = new StringBuilder("<ul>");
		for (LogRecord rec : getRecords())
		{
			sb.append("<li class=\"log-").append(rec.getLevel().getName().toLowerCase()).append("\">").append(rec.getMessage());
			if (rec.getThrown() != null) sb.append(LogUtil.wrapCollapsible(String.valueOf(rec.getThrown()), LogUtil.stackTrace(rec.getThrown())));
			sb.append("</li>");
		}
		return sb.append("</ul>").toString();
	}
	
	
	public boolean hasError()
	{
		return hasLevel(Level.SEVERE);
	}
	
	
	public boolean hasWarning()
	{
		return hasLevel(Level.WARNING);
	}
}

package se.obmevo;

import java.util.logging.Level;

/**
 * Receives log messages, and tells whether a level is logged at all.
 */
public interface LogListener {
	public boolean isLogging(Level level);

	public void log(Level level, String strMessage);

	public void log(Level level, String strMessage, Throwable t);
}

package se.obmevo.log;

import se.obmevo.LogListener;

/**
 * The program's log manager, that the shared library's logging is handed to.
 */
public interface ILogManager extends LogListener {
	/**
	 * Closes all logs; nothing is written after this.
	 */
	public void shutdown();
}

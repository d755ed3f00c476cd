package se.obmevo.corbit.common;

import java.util.logging.Logger;

/**
 * Gives a workflow component its own logger while it runs in a workflow.
 */
public interface IWComponentLogUtil {
	/**
	 * Releases the logger.
	 */
	public void cleanup();

	public Logger getLogger();
}

package se.obmevo.corbit.common.macro;

import java.util.logging.Level;

/**
 * Receives the items of a streamed list (the lines of a file result) one at a time.
 */
public abstract class MacroListStreamer
{
	/**
	 * Streaming goes on while this is true.
	 */
	public abstract boolean isActive();
	
	
	/**
	 * Called for each item from the start offset on.
	 */
	public abstract boolean iterate(int iIterationIndex, AMacroResult macro);
	
	
	public abstract void log(Level level, String strMessage, Throwable e);
}

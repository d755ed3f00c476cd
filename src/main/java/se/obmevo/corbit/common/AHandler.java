package se.obmevo.corbit.common;

import java.util.UUID;

/**
 * A step of a handling: a queue of steps or a connector to follow.
 */
public abstract class AHandler
{
	private final String mstrUID;
	
	
	protected AHandler(String strUID)
	{
		mstrUID = strUID == null || strUID.isEmpty() ? UUID.randomUUID().toString() : strUID;
	}
	
	
	public abstract String getName();
	
	
	public String getUID()
	{
		return mstrUID;
	}
	
	
	public abstract boolean isErrorHandler();
	
	
	/**
	 * HTML description for the handling log.
	 */
	public abstract String toLog();
}

package se.obmevo.corbit.common;

/**
 * Why a handling was cut short; the value is stored as the event message.
 */
public enum HandlingAbruptedReason
{
	SOURCE_NOT_PRESENT("sourceNotPresent"),
	WORKFLOW_NOT_RUNNING("workflowNotRunning"),
	UNKNOWN("unknown");
	
	private final String mstrValue;
	
	private HandlingAbruptedReason(String strValue)
	{
		mstrValue = strValue;
	}
	
	public String getValue()
	{
		return mstrValue;
	}
}

package se.obmevo.corbit.common;

/**
 * Status of a handling. The database and the model property "status" hold the number of
 * getDBValue().
 */
public enum HandlingStatus
{
	QUEUED(0),
	HANDLING(1),
	SUSPENDED(2),
	HANDLED_OK(3),
	HANDLED_IGNORED(4),
	HANDLED_FAILED(5),
	HANDLED_ABRUPTED(6),
	MANUALLY_REMOVED(7);
	
	/**
	 * Reads a stored status, its number or its name; null when nothing matches.
	 */
	public static HandlingStatus parse(String strValue)
	{
		if (strValue == null) return null;
		for (HandlingStatus status : values())
		{
			if (String.valueOf(status.getDBValue()).equals(strValue.trim()) || status.name().equals(strValue)) return status;
		}
		return null;
	}
	
	
	private final int miDBValue;
	
	private HandlingStatus(int iDBValue)
	{
		miDBValue = iDBValue;
	}
	
	public int getDBValue()
	{
		return miDBValue;
	}
	
	/**
	 * True for the final states, after which no more handling is done.
	 */
	public boolean isHandlingStopped()
	{
		return miDBValue >= HANDLED_OK.miDBValue;
	}
}

package se.obmevo.corbit.common;

/**
 * What happens to a handling after an error: go on, stop it, or suspend it.
 */
public enum ErrorMode
{
	CONTINUE("continue"),
	STOP("stop"),
	SUSPEND("suspend");
	
	/**
	 * Returns the mode with the given stored value, or null when none matches.
	 */
	public static ErrorMode parse(String strValue)
	{
		for (ErrorMode mode : values()) if (mode.getValue().equals(strValue)) return mode;
		return null;
	}
	
	
	private final String mstrValue;
	
	private ErrorMode(String strValue)
	{
		mstrValue = strValue;
	}
	
	public String getValue()
	{
		return mstrValue;
	}
}

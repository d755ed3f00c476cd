package se.obmevo.corbit.common;

/**
 * Result codes of the web API answers; the client treats 0 as success.
 */
public enum FileTrainResponseCode
{
	OK(0),
	UNKNOWN_ERROR(1);
	
	private final int miCode;
	
	private FileTrainResponseCode(int iCode)
	{
		miCode = iCode;
	}
	
	public int getCode()
	{
		return miCode;
	}
}

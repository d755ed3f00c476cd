package se.obmevo.core.ftp;

/**
 * The transfer type of a connection.
 */
public enum FTPTransferType
{
	AUTO("auto"),
	ASCII("ascii"),
	BINARY("binary");

	private final String mstrValue;

	FTPTransferType(String strValue)
	{
		mstrValue = strValue;
	}

	/**
	 * Case-insensitive match on the value string; unknown or null input returns null.
	 */
	public static FTPTransferType parse(String strValue)
	{
		for (FTPTransferType data : values())
			if (data.getValue().equalsIgnoreCase(strValue))
				return data;

		return null;
	}

	public String getValue()
	{
		return mstrValue;
	}
}

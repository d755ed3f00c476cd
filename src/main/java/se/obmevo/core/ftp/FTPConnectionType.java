package se.obmevo.core.ftp;

/**
 * The protocol of a connection to a file server.
 */
public enum FTPConnectionType
{
	FTP("ftp"),
	SFTP("sftp"),
	FTPS("ftps");

	private final String mstrValue;

	FTPConnectionType(String strValue)
	{
		mstrValue = strValue;
	}

	/**
	 * Case-insensitive match on the value string; unknown or null input returns null.
	 */
	public static FTPConnectionType parse(String strValue)
	{
		for (FTPConnectionType data : values())
			if (data.getValue().equalsIgnoreCase(strValue))
				return data;

		return null;
	}

	public String getValue()
	{
		return mstrValue;
	}
}

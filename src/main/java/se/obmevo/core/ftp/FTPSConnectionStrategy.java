package se.obmevo.core.ftp;

/**
 * How an FTPS connection is secured: explicitly after AUTH SSL or AUTH TLS, or implicitly from the start.
 */
public enum FTPSConnectionStrategy
{
	AUTH_SSL("authSSL"),
	AUTH_TLS("authTLS"),
	IMPLICIT_SSL("implicitSSL");

	private final String mstrValue;

	FTPSConnectionStrategy(String strValue)
	{
		mstrValue = strValue;
	}

	/**
	 * Case-insensitive match on the value string; unknown or null input returns null.
	 */
	public static FTPSConnectionStrategy parse(String strValue)
	{
		for (FTPSConnectionStrategy data : values())
			if (data.getValue().equalsIgnoreCase(strValue))
				return data;

		return null;
	}

	public String getValue()
	{
		return mstrValue;
	}
}

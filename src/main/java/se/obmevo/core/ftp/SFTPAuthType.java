package se.obmevo.core.ftp;

/**
 * How an SFTP connection logs in: by password (client) or by private key.
 */
public enum SFTPAuthType
{
	CLIENT("client"),
	PUBLIC_KEY("publicKey");

	private final String mstrValue;

	SFTPAuthType(String strValue)
	{
		mstrValue = strValue;
	}

	/**
	 * Case-insensitive match on the value string; unknown or null input returns null.
	 */
	public static SFTPAuthType parse(String strValue)
	{
		for (SFTPAuthType data : values())
			if (data.getValue().equalsIgnoreCase(strValue))
				return data;

		return null;
	}

	public String getValue()
	{
		return mstrValue;
	}
}

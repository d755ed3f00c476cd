package se.obmevo.mail;

/**
 * The protocols mail is fetched with. The value is the JavaMail store protocol.
 */
public enum EmailProtocol
{
	POP("pop3", false, 110),
	POP_SSL("pop3s", true, 995),
	IMAP("imap", false, 143),
	IMAP_SSL("imaps", true, 993);

	private final String mstrValue;
	private final boolean mfSSL;
	private final int miDefaultPort;

	private EmailProtocol(String strValue, boolean fSSL, int iDefaultPort)
	{
		mstrValue = strValue;
		mfSSL = fSSL;
		miDefaultPort = iDefaultPort;
	}

	public String getValue() { return mstrValue; }
	public boolean isSSL() { return mfSSL; }
	public int getDefaultPort() { return miDefaultPort; }
}

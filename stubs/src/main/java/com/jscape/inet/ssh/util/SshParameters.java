// Stand-in for the connection parameters class of the same name in the commercial JSCAPE SSH library
// (com.jscape.inet.ssh.util).
package com.jscape.inet.ssh.util;

import java.io.File;

/**
 * Where and how to log in: by password, or by private key with the password as the key's passphrase.
 */
public class SshParameters
{
	private final String mstrHost;
	private final int miPort;
	private final String mstrUser;
	private final File mfilePrivateKey;
	private final String mstrPassword;
	private long mlConnectionTimeout;

	public SshParameters(String strHost, int iPort, String strUser, String strPassword)
	{
		this(strHost, iPort, strUser, null, strPassword);
	}

	public SshParameters(String strHost, int iPort, String strUser, File filePrivateKey, String strPassword)
	{
		mstrHost = strHost;
		miPort = iPort;
		mstrUser = strUser;
		mfilePrivateKey = filePrivateKey;
		mstrPassword = strPassword;
	}

	public long getConnectionTimeout()
	{
		return mlConnectionTimeout;
	}

	public String getHost()
	{
		return mstrHost;
	}

	public String getPassword()
	{
		return mstrPassword;
	}

	public int getPort()
	{
		return miPort;
	}

	public File getPrivateKey()
	{
		return mfilePrivateKey;
	}

	public String getUser()
	{
		return mstrUser;
	}

	/**
	 * @param lTimeout in milliseconds, 0 for none
	 */
	public void setConnectionTimeout(long lTimeout)
	{
		mlConnectionTimeout = lTimeout;
	}
}

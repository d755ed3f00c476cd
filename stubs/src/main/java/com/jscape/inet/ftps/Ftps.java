// Stand-in for the Ftps client class of the commercial JSCAPE FTP library (com.jscape.inet.ftps); it does the work on
// Apache Commons Net's FTPSClient, which checks only the validity dates of the server's certificate.
package com.jscape.inet.ftps;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

import com.jscape.inet.ftp.Ftp;

/**
 * An FTP client over SSL/TLS: explicit (AUTH SSL or AUTH TLS on the plain port) or implicit.
 */
public class Ftps extends Ftp
{
	public static final int AUTH_SSL = 1;
	public static final int AUTH_TLS = 2;
	public static final int IMPLICIT_SSL = 3;

	private int miConnectionType = AUTH_TLS;

	public Ftps(String strHost, String strUser, String strPassword)
	{
		super(strHost, strUser, strPassword);
	}

	@Override
	protected FTPClient createClient()
	{
		FTPSClient client = new FTPSClient("TLS", miConnectionType == IMPLICIT_SSL);

		if (miConnectionType == AUTH_SSL)
			client.setAuthValue("SSL");
		return client;
	}

	/**
	 * Protects the data connections too.
	 */
	@Override
	protected void loggedIn(FTPClient client) throws IOException
	{
		((FTPSClient) client).execPBSZ(0);
		((FTPSClient) client).execPROT("P");
	}

	public void setConnectionType(int iType)
	{
		miConnectionType = iType;
	}
}

// Stand-in for the exception of the same name in the commercial JSCAPE FTP library (com.jscape.inet.ftp).
package com.jscape.inet.ftp;

import java.io.IOException;

/**
 * A failed FTP operation; an IOException, as its callers treat it.
 */
public class FtpException extends IOException
{
	public FtpException(String strMessage)
	{
		super(strMessage);
	}

	public FtpException(String strMessage, Throwable cause)
	{
		super(strMessage, cause);
	}
}

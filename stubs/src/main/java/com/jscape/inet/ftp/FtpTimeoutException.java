// Stand-in for the exception of the same name in the commercial JSCAPE FTP library (com.jscape.inet.ftp).
package com.jscape.inet.ftp;

public class FtpTimeoutException extends FtpException
{
	public FtpTimeoutException(String strMessage)
	{
		super(strMessage);
	}
}

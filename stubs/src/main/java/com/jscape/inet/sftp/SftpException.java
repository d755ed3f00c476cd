// Stand-in for the exception of the same name in the commercial JSCAPE SFTP library (com.jscape.inet.sftp).
package com.jscape.inet.sftp;

import java.io.IOException;

/**
 * A failed SFTP operation; an IOException, as its callers treat it.
 */
public class SftpException extends IOException
{
	public SftpException(String strMessage, Throwable cause)
	{
		super(strMessage, cause);
	}
}

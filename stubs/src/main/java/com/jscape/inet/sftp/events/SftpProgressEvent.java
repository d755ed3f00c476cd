// Stand-in for the event class of the same name in the commercial JSCAPE SFTP library (com.jscape.inet.sftp.events);
// an FtpProgressEvent, so that listeners of either protocol take it.
package com.jscape.inet.sftp.events;

import com.jscape.inet.ftp.FtpProgressEvent;

public class SftpProgressEvent extends FtpProgressEvent
{
	public SftpProgressEvent(Object source, int iMode, long lBytes, long lTotalBytes)
	{
		super(source, iMode, lBytes, lTotalBytes);
	}
}

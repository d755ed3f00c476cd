// Stand-in for the event class of the same name in the commercial JSCAPE SFTP library (com.jscape.inet.sftp.events);
// an FtpUploadEvent, so that listeners of either protocol take it.
package com.jscape.inet.sftp.events;

import com.jscape.inet.ftp.FtpUploadEvent;

public class SftpUploadEvent extends FtpUploadEvent
{
	public SftpUploadEvent(Object source)
	{
		super(source);
	}
}

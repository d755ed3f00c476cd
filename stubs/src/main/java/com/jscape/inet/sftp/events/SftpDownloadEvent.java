// Stand-in for the event class of the same name in the commercial JSCAPE SFTP library (com.jscape.inet.sftp.events);
// an FtpDownloadEvent, so that listeners of either protocol take it.
package com.jscape.inet.sftp.events;

import com.jscape.inet.ftp.FtpDownloadEvent;

public class SftpDownloadEvent extends FtpDownloadEvent
{
	public SftpDownloadEvent(Object source, String strFilename, String strPath, String strLocalPath, long lSize, long lTime)
	{
		super(source, strFilename, strPath, strLocalPath, lSize, lTime);
	}
}

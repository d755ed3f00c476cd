// Stand-in for the event class of the same name in the commercial JSCAPE FTP library (com.jscape.inet.ftp).
package com.jscape.inet.ftp;

import java.util.EventObject;

/**
 * Transfer progress: mode 0 is an upload, mode 1 a download.
 */
public class FtpProgressEvent extends EventObject
{
	public static final int UPLOAD = 0;
	public static final int DOWNLOAD = 1;

	private final int miMode;
	private final long mlBytes;
	private final long mlTotalBytes;

	public FtpProgressEvent(Object source, int iMode, long lBytes, long lTotalBytes)
	{
		super(source);
		miMode = iMode;
		mlBytes = lBytes;
		mlTotalBytes = lTotalBytes;
	}

	public int getMode()
	{
		return miMode;
	}

	public long getBytes()
	{
		return mlBytes;
	}

	public long getTotalBytes()
	{
		return mlTotalBytes;
	}
}

// Stand-in for the event class of the same name in the commercial JSCAPE FTP library (com.jscape.inet.ftp).
package com.jscape.inet.ftp;

import java.util.EventObject;

/**
 * A file download finished.
 */
public class FtpDownloadEvent extends EventObject
{
	private final String mstrFilename;
	private final String mstrPath;
	private final String mstrLocalPath;
	private final long mlSize;
	private final long mlTime;

	public FtpDownloadEvent(Object source, String strFilename, String strPath, String strLocalPath, long lSize, long lTime)
	{
		super(source);
		mstrFilename = strFilename;
		mstrPath = strPath;
		mstrLocalPath = strLocalPath;
		mlSize = lSize;
		mlTime = lTime;
	}

	public String getFilename()
	{
		return mstrFilename;
	}

	public long getSize()
	{
		return mlSize;
	}

	@Override
	public String toString()
	{
		return "download of " + mstrPath + "/" + mstrFilename + " to " + mstrLocalPath + ": " + mlSize + " bytes in " + mlTime + " ms";
	}
}

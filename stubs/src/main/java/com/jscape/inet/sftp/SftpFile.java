// Stand-in for the listing entry class of the same name in the commercial JSCAPE SFTP library (com.jscape.inet.sftp).
package com.jscape.inet.sftp;

/**
 * One entry of a directory listing.
 */
public class SftpFile
{
	private final String mstrFilename;
	private final long mlFilesize;
	private final boolean mfDirectory;
	private final long mlTimestamp;

	public SftpFile(String strFilename, long lFilesize, boolean fDirectory, long lTimestamp)
	{
		mstrFilename = strFilename;
		mlFilesize = lFilesize;
		mfDirectory = fDirectory;
		mlTimestamp = lTimestamp;
	}

	public String getFilename()
	{
		return mstrFilename;
	}

	public long getFilesize()
	{
		return mlFilesize;
	}

	public boolean isDirectory()
	{
		return mfDirectory;
	}

	/**
	 * @return modification time in milliseconds, 0 when unknown
	 */
	public long getTimestamp()
	{
		return mlTimestamp;
	}
}

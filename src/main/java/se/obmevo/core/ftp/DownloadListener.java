/*
 * Receives a connection's download start, progress and finish events, which the connection's fire
 * methods pass to each added listener.
 */
package se.obmevo.core.ftp;

import com.jscape.inet.ftp.FtpDownloadEvent;
import com.jscape.inet.ftp.FtpProgressEvent;

/**
 * Follows the downloads of a connection.
 */
public interface DownloadListener
{
	void downloadStarted(AFTPConnection conn, String strPath);

	/**
	 * FTPDownloadThread sends this after each block it writes, giving the bytes copied so far and
	 * the listed file length.
	 */
	void downloadProgress(AFTPConnection conn, FtpProgressEvent evt);

	void downloadFinished(AFTPConnection conn, FtpDownloadEvent evt);
}

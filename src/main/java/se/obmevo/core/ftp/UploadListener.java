package se.obmevo.core.ftp;

import com.jscape.inet.ftp.FtpProgressEvent;
import com.jscape.inet.ftp.FtpUploadEvent;

/**
 * Follows the uploads of a connection.
 */
public interface UploadListener
{
	void uploadProgress(FtpProgressEvent evt);

	void uploaded(FtpUploadEvent evt);
}

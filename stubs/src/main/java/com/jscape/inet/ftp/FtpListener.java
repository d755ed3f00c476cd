// Stand-in for the listener interface of the same name in the commercial JSCAPE FTP library (com.jscape.inet.ftp).
package com.jscape.inet.ftp;

import java.util.EventListener;

public interface FtpListener extends EventListener
{
	void changeDir(FtpChangeDirEvent evt);

	void commandSent(FtpCommandEvent evt);

	void connected(FtpConnectedEvent evt);

	void connectionLost(FtpConnectionLostEvent evt);

	void createDir(FtpCreateDirEvent evt);

	void deleteDir(FtpDeleteDirEvent evt);

	void deleteFile(FtpDeleteFileEvent evt);

	void disconnected(FtpDisconnectedEvent evt);

	void download(FtpDownloadEvent evt);

	void listing(FtpListingEvent evt);

	void progress(FtpProgressEvent evt);

	void renameFile(FtpRenameFileEvent evt);

	void responseReceived(FtpResponseEvent evt);

	void upload(FtpUploadEvent evt);
}

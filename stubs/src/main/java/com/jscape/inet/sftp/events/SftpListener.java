// Stand-in for the listener interface of the same name in the commercial JSCAPE SFTP library (com.jscape.inet.sftp.events).
package com.jscape.inet.sftp.events;

import java.util.EventListener;

public interface SftpListener extends EventListener
{
	void changeDir(SftpChangeDirEvent evt);

	void connected(SftpConnectedEvent evt);

	void createDir(SftpCreateDirEvent evt);

	void deleteDir(SftpDeleteDirEvent evt);

	void deleteFile(SftpDeleteFileEvent evt);

	void dirListing(SftpListingEvent evt);

	void disconnected(SftpDisconnectedEvent evt);

	void download(SftpDownloadEvent evt);

	void progress(SftpProgressEvent evt);

	void renameFile(SftpRenameFileEvent evt);

	void upload(SftpUploadEvent evt);
}

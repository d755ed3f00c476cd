/*
 * Download listener that holds a handling model for subclasses and ignores start and progress
 * events.
 */
package se.obmevo.corbit.server;

import com.jscape.inet.ftp.FtpDownloadEvent;
import com.jscape.inet.ftp.FtpProgressEvent;

import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.core.ftp.AFTPConnection;
import se.obmevo.core.ftp.DownloadListener;

public class FTFTPDownloadListener implements DownloadListener {
		
	private HandlingModel mhandler;
	
	public FTFTPDownloadListener(HandlingModel handler) {
		mhandler = handler;
	}

	@Override
	public void downloadFinished(AFTPConnection conn, FtpDownloadEvent evt) {
		// Removing itself on completion means one registration of this instance covers a single
		// finished download.
		conn.removeDownloadListener(this); 
	}

	@Override
	public void downloadProgress(AFTPConnection conn, FtpProgressEvent evt) {

	}

	@Override
	public void downloadStarted(AFTPConnection conn, String strPath) {

	}

	protected HandlingModel getHandler() {
		return mhandler;
	}
}

package se.obmevo.core.ftp;

import java.io.InputStream;
import java.io.OutputStream;

import com.jscape.inet.ftp.FtpProgressEvent;

/**
 * Copies a remote file's content to a local stream, reporting the progress to the connection's download listeners
 * and keeping its timeout thread alive while bytes arrive. The caller closes both streams.
 */
public class FTPDownloadThread extends Thread
{
	private static final int BLOCK_SIZE = 64 * 1024;

	private final FTPTimeoutThread mthrTimeout;
	private final AFTPConnection mconn;
	private final LFtpFile mfile;
	private final InputStream minput;
	private final OutputStream moutput;
	private volatile Exception merror;

	public FTPDownloadThread(FTPTimeoutThread thrTimeout, AFTPConnection conn, LFtpFile file, InputStream input, OutputStream output)
	{
		super("FTP download " + file.getFileName());
		setDaemon(true);
		mthrTimeout = thrTimeout;
		mconn = conn;
		mfile = file;
		minput = input;
		moutput = output;
	}

	/**
	 * @return what ended the copy early, or null
	 */
	public Exception getError()
	{
		return merror;
	}

	@Override
	public void run()
	{
		byte[] rgb = new byte[BLOCK_SIZE];
		long lDone = 0;
		int iRead;

		mthrTimeout.start();
		try
		{
			while (!mthrTimeout.isTimeout() && (iRead = minput.read(rgb)) != -1)
			{
				moutput.write(rgb, 0, iRead);
				lDone += iRead;
				mthrTimeout.reset();
				mconn.fireDownloadProgress(new FtpProgressEvent(mconn, FtpProgressEvent.DOWNLOAD, lDone, mfile.getLength()));
			}
		}
		catch (Exception e)
		{
			merror = e;
		}
		finally
		{
			mthrTimeout.finish();
		}
	}
}

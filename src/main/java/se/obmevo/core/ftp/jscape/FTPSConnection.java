/*
 * Adapts the JSCAPE Ftps client to the AFTPConnection operations: listing, deleting, downloading,
 * uploading and stream writes over FTPS. The client is built lazily in connectImpl from the
 * inherited settings and the connection strategy. The object registers itself as the client's
 * FtpListener, so library events become fire* calls and debug log lines. Operations call connect()
 * first; most then remember the remote working directory, change to the item's parent, act on the
 * bare name, and restore the directory. Changing the strategy drops the client so the next connect
 * builds a new one.
 */
package se.obmevo.core.ftp.jscape;

import com.jscape.inet.ftp.FtpChangeDirEvent;
import com.jscape.inet.ftp.FtpCommandEvent;
import com.jscape.inet.ftp.FtpConnectedEvent;
import com.jscape.inet.ftp.FtpConnectionLostEvent;
import com.jscape.inet.ftp.FtpCreateDirEvent;
import com.jscape.inet.ftp.FtpDeleteDirEvent;
import com.jscape.inet.ftp.FtpDeleteFileEvent;
import com.jscape.inet.ftp.FtpDisconnectedEvent;
import com.jscape.inet.ftp.FtpDownloadEvent;
import com.jscape.inet.ftp.FtpException;
import com.jscape.inet.ftp.FtpFile;
import com.jscape.inet.ftp.FtpListener;
import com.jscape.inet.ftp.FtpListingEvent;
import com.jscape.inet.ftp.FtpProgressEvent;
import com.jscape.inet.ftp.FtpRenameFileEvent;
import com.jscape.inet.ftp.FtpResponseEvent;
import com.jscape.inet.ftp.FtpTimeoutException;
import com.jscape.inet.ftp.FtpUploadEvent;
import com.jscape.inet.ftps.Ftps;
import com.jscape.inet.sftp.SftpException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;

import se.obmevo.core.LUtil;
import se.obmevo.core.ftp.AFTPConnection;
import se.obmevo.core.ftp.FTPTransferType;
import se.obmevo.core.ftp.FTPDownloadThread;
import se.obmevo.core.ftp.FTPSConnectionStrategy;
import se.obmevo.core.ftp.FTPTimeoutThread;
import se.obmevo.core.ftp.FormaFtpFileParser;
import se.obmevo.core.ftp.LFtpFile;

public class FTPSConnection extends AFTPConnection
	implements FtpListener
{
	/**
	 * Handed to each FTPTimeoutThread in downloadFile; the polling loop there stops waiting once
	 * that thread reports a timeout.
	 */
	private static final long DOWNLOAD_TIMEOUT = 30000L;
	/**
	 * Picks the Ftps connection type in connectImpl and is stored as the connectionStrategy XML
	 * attribute.
	 */
	private FTPSConnectionStrategy mConnectionStrategy;
	/**
	 * Null until the first connectImpl; setConnectionStrategy sets it back to null so the next
	 * connect rebuilds it.
	 */
	private Ftps mftp;
	
	public FTPSConnection()
	{
		super();
	}
	
	public FTPSConnection(
		Logger pLogger,
		PrintStream pStreamDebug)
	{
		super(pLogger, pStreamDebug);
	}

	/**
	 * A change of current directory was observed by the client.
	 */
	@Override
	public void changeDir(
		FtpChangeDirEvent evt)
	{
	}

	/**
	 * An FTP command was sent to the server.
	 */
	@Override
	public void commandSent(
		FtpCommandEvent evt)
	{
		// Lower-casing makes the match case-insensitive, so both "PASS secret" and "pass secret"
		// are logged with the password masked.
		if (evt.getCommand().toLowerCase().startsWith("pass "))
		{
			logDebug("↪ PASS **** HIDDEN ****");
		}
		else
		{
			logDebug("↪ " + evt.getCommand());
		}
	}
	
	@Override
	public void connectImpl()
		throws FtpException
	{
		// Applied at the end of every connectImpl call, including when the client is already
		// connected.
		int iBlockSize = 524288; //524288 = 512KB
		
		// Host, user, password, port, passive mode, timeout and encoding are read only when the
		// client is built; later changes reach the client only after it is rebuilt.
		if (mftp == null)
		{
			mftp = new Ftps(getHost(), getUser(), getPassword());
			mftp.setPort(getPort());
			mftp.setPassive(isPassive());
			mftp.setTimeout(getConnectionTimeout());
			mftp.setWireEncoding(getEncoding());
			// Switching on a null strategy throws NullPointerException, so a strategy must be set
			// before the first connect.
			switch (getConnectionStrategy())
			{
				case AUTH_SSL:
					mftp.setConnectionType(Ftps.AUTH_SSL);
					break;
				case AUTH_TLS:
					mftp.setConnectionType(Ftps.AUTH_TLS);
					break;
				case IMPLICIT_SSL:
					mftp.setConnectionType(Ftps.IMPLICIT_SSL);
					break;
			}
			
			// Registered only inside this block, so each client instance gets the listener once.
			mftp.addFtpListener(this);
		}
		
		updateDebug();
		
		// The transfer type (binary unless ASCII is chosen) is set after each fresh connect. The
		// block size below is applied on every call, even when already connected.
		if (mftp != null && mftp.isConnected() == false)
		{
			mftp.connect();
			if (getTransferType() == FTPTransferType.ASCII) mftp.setAscii(); else mftp.setBinary();
		}
		
		mftp.setBlockTransferSize(iBlockSize);
	}
	
	@Override
	public void connected(
		FtpConnectedEvent evt)
	{
		fireConnectionEstablished();
	}
	
	@Override
	public void connectionLost(
		FtpConnectionLostEvent evt)
	{
		fireConnectionLost();
	}
	
	@Override
	public void createDir(
		FtpCreateDirEvent evt)
	{
	}

	@Override
	public boolean createFolder(
		String strPath)
		throws SftpException, FtpException
	{
		// The folder and any missing parents are created; true is returned whenever no exception
		// is thrown.
		String strRealPath = fixPath(strPath);
		
		log(Level.FINE, "--- create folder " + strRealPath);
		connect();
		mftp.makeDirRecursive(strRealPath);
		
		return true;
	}

	@Override
	public void deleteDir(
		FtpDeleteDirEvent evt)
	{
	}

	@Override
	public void deleteFile(
		FtpDeleteFileEvent evt)
	{
	}
	
	/**
	 * Deletes a file, or a folder with all its content, on the server.
	 */
	@Override
	public void deleteFile(
		String strPath)
		throws FtpException, ParseException, SftpException
	{
		// The lookup uses the raw path, while the log and the child paths use the fixed path.
		String strRealPath = fixPath(strPath);
		LFtpFile file = getFileImpl(strPath);
		String strCurrentFolder = null;
		List<LFtpFile> vfile = null;
		LFtpFile fileItem = null;
		
		log(Level.FINE, "--- delete file " + strRealPath);
		connect();
		
		// The working directory is saved because the deletes below change into the item's parent.
		strCurrentFolder = mftp.getDir();
		
		// Children are removed by recursive calls before the folder itself. For a folder "a"
		// holding "b.txt", the call is deleteFile("<fixed a>/b.txt"); each call saves and restores
		// the directory on its own.
		if (file.isDirectory())
		{
			log(Level.FINE, "--- item is a a folder, will remove all content...");
			vfile = list(file.getFilePath());
			log(Level.FINE, "--- has " + vfile.size() + " possible items in folder");
			for (int i = 0, iM = vfile.size(); i < iM; i++)
			{
				fileItem = vfile.get(i);
				deleteFile(strRealPath + "/" + fileItem.getFileName());
			}
			log(Level.FINE, "--- all folder content from " + file.getFilePath() + " removed, finishing with deleting the folder");
			// With an empty parent path, the directory is deleted relative to the current working
			// directory.
			if (file.getParentFilePath().length() > 0)
			{
				log(Level.FINE, "sets FTP dir: " + file.getParentFilePath());
				mftp.setDir(file.getParentFilePath());
			}
			mftp.deleteDir(file.getFileName());
		}
		else if (".".equals(file.getFileName()) == false && "..".equals(file.getFileName()) == false)
		{
			if (file.getParentFilePath().length() > 0)
			{
				log(Level.FINE, "sets FTP dir: " + file.getParentFilePath());
				mftp.setDir(file.getParentFilePath());
			}
			mftp.deleteFile(file.getFileName());
		}
		
		log(Level.FINE, "sets back FTP dir: " + strCurrentFolder);
		mftp.setDir(strCurrentFolder);
		
		file = null;
		vfile = null;
		fileItem = null;
		strRealPath = null;
		strCurrentFolder = null;
	}

	@Override
	public void deleteFiles(
		List<String> lstPath)
		throws FtpException, ParseException, SftpException
	{
		// A null list counts as empty; the first failing delete stops the loop and propagates.
		int iM = lstPath == null ? 0 : lstPath.size();
		
		for (int i = 0; i < iM; i++)
		{
			deleteFile(lstPath.get(i));
		}
		
		lstPath = null;
	}
	
	@Override
	protected void disconnectImpl()
	{
		// Does nothing if no client was ever built.
		if (mftp != null)
		{
			mftp.disconnect();
		}
	}
	
	@Override
	public void disconnected(
		FtpDisconnectedEvent evt)
	{
	}
	
	@Override
	public void download(
		FtpDownloadEvent evt)
	{
		fireDownloadFinished(evt);
	}
	
	@Override
	public File downloadFile(
		String strPath, File fileDownload)
		throws FtpException, SftpException
	{
		String strRealPath = fixPath(strPath);
		LFtpFile file = getFileImpl(strPath);
		File fileTarget = null;
		File fileDownloaded = null;
		String strCurrentFolder = null;
		InputStream input = null;
		BufferedOutputStream output = null;
		FTPDownloadThread thrDownload = null;
		FTPTimeoutThread thrTimeout = null;
		long lTime = System.currentTimeMillis();
		boolean fError = false;
		FtpException exClose = null;
		
		log(Level.FINE, "--- downloading <b>" + file.getFilePath() + "</b> -> " + (fileDownload == null ? "" : fileDownload.getPath()));
		log(Level.FINE, "--- The path <b>" + file.getFilePath() + "</b> has parent path <b>" + file.getParentFilePath() + "</b> and name <b>" +  file.getFileName() + "</b>" + " with path from root <b>" + file.getPathFromRoot() + "</b>");
		fireDownloadStarted(strRealPath);
		connect();
		
		strCurrentFolder = mftp.getDir();
		// The remote directory changes to the file's parent so the library calls below can use the
		// bare file name.
		if (file.getParentFilePath().length() > 0)
		{
			log(Level.FINE, "sets FTP dir: " + file.getParentFilePath());
			mftp.setDir(file.getParentFilePath());
		}
		// The local target mirrors the remote path under fileDownload, and its parent becomes the
		// local directory. On Windows '*' becomes '#', so remote "x/f*.txt" under C:\d gives
		// C:\d\x\f#.txt and local dir C:\d\x.
		fileTarget = new File(fileDownload, LUtil.WIN ? file.getFilePath().replaceAll("\\*", "#") : file.getFilePath());
		fileTarget = fileTarget.getParentFile();
		log(Level.FINE, "sets local dir: " + fileTarget);
		fileTarget.mkdirs();
		// downloadDir writes into this local directory.
		mftp.setLocalDir(fileTarget);
		if (file.isDirectory())
		{
			log(Level.FINE, "--- " + file.getFilePath() + " is a directory");
			mftp.downloadDir(file.getFileName());
			fileDownloaded = new File(fileTarget, file.getFileName());
		}
		else
		{
			log(Level.FINE, "--- " + file.getFilePath() + " is a file");
			fileTarget = new File(fileTarget, LUtil.WIN ? file.getFileName().replaceAll("\\*", "#") : file.getFileName());
			
			try
			{
				try
				{
					// Passing false truncates any existing local file before the remote stream is
					// opened.
					output = new BufferedOutputStream(new FileOutputStream(fileTarget, 
						false));
					
					input = mftp.getInputStream(file.getFileName(), 0);
					
					// The download thread gets the timeout thread. The loop checks every 25 ms
					// until the copy ends or the timeout flag is set.
					thrTimeout = new FTPTimeoutThread(DOWNLOAD_TIMEOUT);
					thrDownload = 
						new FTPDownloadThread(thrTimeout, this, file, input, output);
					
					thrDownload.start();
					while (thrDownload.isAlive() && thrTimeout.isTimeout() == false)
					{
						Thread.sleep(25);
					}
					
					if (thrTimeout.isTimeout())
					{
						throw new FtpTimeoutException("");
					}
					else if (thrDownload.getError() != null)
					{
						// An error recorded by the download thread is rethrown here, so the catch
						// below wraps it like any other failure.
						throw thrDownload.getError();
					}
				}
				catch (Exception e)
				{
					// Any failure sets fError, which makes the finally block delete the partial
					// local file.
					fError = true;
					log(Level.SEVERE, "Could not download file " + file.getFileName(), e);
					throw new FtpException("Could not download file " + file.getFileName() + " (" + e.getMessage() + ")", e);
				}
			}
			finally
			{
				// A flush or close failure is recorded only when no earlier error occurred, so the
				// first error is the one reported.
				try {	output.flush(); output.close();	} catch (Exception e) {	if (!fError) { fError = true; exClose = new FtpException("Could not download file " + file.getFileName() + " (" + e.getMessage() + ")", e); } }
				try {	input.close(); } catch (Exception e) { }
				
				if (fError)
				{
					//delete file if download has error
					fileTarget.delete();
				}
					
				lTime = System.currentTimeMillis() - lTime;
				// The finish event reports length 0 on error, or the remote length, plus the
				// elapsed milliseconds.
				fireDownloadFinished(new FtpDownloadEvent(this, file.getFileName(), 
					file.getParentFilePath(), (fileDownload == null ? "" : fileDownload.getPath()), 
					(fError ? 0 : file.getLength()), lTime));
				// exClose is set only when the transfer itself succeeded, so this throw never
				// hides an exception from the try block.
				if (exClose != null)
				{
					throw exClose;
				}
			}
			
			fileDownloaded = fileTarget;
		}
		
		log(Level.FINE, "sets back FTP dir: " + strCurrentFolder);
		// The directory is restored only on the normal path; exceptions leave the changed
		// directory in place.
		mftp.setDir(strCurrentFolder);
		
		file = null;
		fileTarget = null;
		strCurrentFolder = null;
		input = null;
		output = null;
		thrTimeout = null;
		thrDownload = null;
		strRealPath = null;
		
		return fileDownloaded;
	}
	
	@Override
	public void fromXML(
		Element elRoot)
		throws XPathExpressionException, IllegalArgumentException
	{
		super.fromXML(elRoot);
		// Applying the parsed strategy also disconnects and discards the current client.
		setConnectionStrategy(FTPSConnectionStrategy.parse((String)LUtil.getXPathResult(elRoot, 
			"./@connectionStrategy", null, XPathConstants.STRING)));
	}
	
	@Override
	public String getChecksum(
		String strPath)
		throws FtpException, SftpException
	{
		connect();
		try
		{
			// If the server checksum fails, the fallback is "path;size;timestamp", for example
			// "a.txt;120;5000". These calls can still throw.
			return mftp.getRemoteFileChecksum(fixPath(strPath));
		}
		catch (Exception e)
		{
			return strPath + ";" + getFileSize(strPath) + ";" + 
				getTimestamp(strPath);
		}
	}

	public FTPSConnectionStrategy getConnectionStrategy()
	{
		return mConnectionStrategy;
	}

	@Override
	public long getFileSize(
		String strPath)
		throws FtpException, SftpException
	{
		connect();
		return mftp.getFilesize(fixPath(strPath));
	}

	@Override
	public long getTimestamp(
		String strPath)
		throws SftpException, FtpException
	{
		connect();
		// The library's timestamp is returned as milliseconds via Date.getTime.
		return mftp.getFileTimestamp(fixPath(strPath)).getTime();
	}
	
	/**
	 * Tests if the current connection has a file path, return true if there 
	 * exists a non-empty file with the provided relative path to the root path 
	 * of the connection.
	 * @param strPath
	 * @return true if the file exists and has a size above zero.
	 */
	@Override
	public boolean hasFile(
		String strPath)
		throws FtpException, SftpException
	{
		connect();
		
		// An empty file also yields false, not only a missing one.
		if (mftp.getFilesize(fixPath(strPath)) > 0L)
		{
			return true;
		}
		
		return false;
	}
	
	@Override
	public InputStream inputStream(
		String strPath)
		throws FtpException, IOException
	{
		connect();
		
		// Reads from offset 0; the caller owns the returned stream.
		return mftp.getInputStream(fixPath(strPath), 0);
	}

	@Override
	public boolean isConnected()
	{
		if (mftp != null && mftp.isConnected())
		{
			return true;
		}
		
		return false;
	}

	@Override
	public boolean isSSH()
	{
		return false;
	}
	
	@Override
	public List<Object> listImpl(
		String strRemoteFolderPath)
		throws FtpException, ParseException, SftpException
	{
		Enumeration<FtpFile> enmFile = null;
		String strDirOriginal = null;
		// An empty fixed path lists the current directory without changing into it.
		String strDir = fixPath(strRemoteFolderPath);
		FtpFile fileTmp = null;
		List<Object> vfile = new ArrayList<Object>();
		
		connect();
		
		strDirOriginal = mftp.getDir();
		
		try
		{
			//Changes to the folder before listing its items
			if (strDir.length() > 0)
			{
				mftp.setDir(strDir);
			}
			
			enmFile = mftp.getDirListing();
			// An empty first listing is retried with FormaFtpFileParser. The parser stays set on
			// the client, so later listings also use it.
			if (enmFile.hasMoreElements() == false)
			{
				//Retries the listing with another file parser when 
				//	the default one finds no items
				mftp.setFtpFileParser(new FormaFtpFileParser());
				enmFile = mftp.getDirListing();
			}
			
			while (enmFile.hasMoreElements())
			{
				fileTmp = enmFile.nextElement();
				
				// "." and ".." are dropped, so callers such as deleteFile never recurse into the
				// folder itself or its parent.
				if (".".equals(fileTmp.getFilename()) == false && 
					"..".equals(fileTmp.getFilename()) == false)
				{
					vfile.add(fileTmp);
				}
			}
		}
		catch (Exception e)
		{
			// Failures are only logged, so the caller gets whatever items were gathered before the
			// error, possibly none.
			log(Level.WARNING, "Could not list folder '" + strDir + "'", e);
		}
		
		// The original directory is restored only when it was known and non-empty.
		if (strDirOriginal != null && strDirOriginal.length() > 0)
		{
			try
			{
				mftp.setDir(strDirOriginal);
			}
			catch (Exception e)
			{
				log(Level.WARNING, "Could not reset to original folder '" + strDirOriginal + "'", e);
			}
		}
		
		enmFile = null; 
		strDir = null; 
		fileTmp = null;
		
		return vfile;
	}

	@Override
	public void listing(
		FtpListingEvent evt)
	{
	}

	@Override
	public OutputStream outputStream(
		String strPath)
		throws FtpException, IOException
	{
		connect();
		return mftp.getOutputStream(fixPath(strPath), 0, false);
	}
	
	@Override
	public void progress(
		FtpProgressEvent evt)
	{
		//mode 1 is download, mode 0 is upload
		if (evt.getMode() == 1)
		{
			fireDownloadProgress(evt);
		}
		
		if (evt.getMode() == 0)
		{
			fireUploadProgress(evt);
		}
	}

	@Override
	public void renameFile(
		FtpRenameFileEvent evt)
	{
	}
	
	@Override
	public void responseReceived(
		FtpResponseEvent evt)
	{
		logDebug("↩ " + evt.getResponse());
	}	
	
	public FTPSConnection setConnectionStrategy(
		FTPSConnectionStrategy strategy)
	{
		// Disconnecting before nulling the client keeps an old session from lingering; the next
		// connectImpl builds a client with the new type.
		disconnect();
		mftp = null;
		
		mConnectionStrategy = strategy;
		
		return this;
	}
	
	@Override
	public Element toXML()
	{
		Element elRoot = super.toXML();
		
		// Written so fromXML can parse the same value back through FTPSConnectionStrategy.parse.
		elRoot.setAttribute("connectionStrategy", getConnectionStrategy().getValue());
		
		return elRoot;
	}
	
	@Override
	protected void updateDebug()
	{
	}	

	@Override
	public void upload(
		FtpUploadEvent evt)
	{
		fireUploaded(evt);
	}

	/**
	 * Uploads a file, or a folder's content, into strFolderPath under strFileName, then restores
	 * the remote directory; returns true unless an exception is thrown.
	 */
	public boolean uploadFile(
		File fileLocal,
		String strFolderPath,
		String strFileName)
		throws FtpException, IOException, FileNotFoundException
	{
		boolean fSuccess = false;
		String strCurrentFolder = null;
		
		log(Level.FINE, "--- uploading file " + (fileLocal == null ? "" : fileLocal.getPath()) + " to folder " + (strFolderPath == null ? "" : strFolderPath) + " as file name " + strFileName);
		connect();
		
		strCurrentFolder = mftp.getDir();
		
		// The folder is created if needed and then entered. The remote directory is restored
		// afterwards.
		if (strFolderPath != null && strFolderPath.length() > 0)
		{
			// The target folder is created with its parents before being entered.
			mftp.makeDirRecursive(fixPath(strFolderPath));
			mftp.setDir(fixPath(strFolderPath));
		}

		if (fileLocal.isDirectory())
		{
			// When the requested name equals the local folder's name, the whole folder is uploaded
			// under that name.
			if (strFileName.equals(fileLocal.getName()))
			{
				mftp.uploadDir(fileLocal);
			}
			else
			{
				// uploadDir names the remote folder after the local one, so the folder of the
				// requested name is made here and the local folder's content uploaded into it.
				mftp.makeDirRecursive(strFileName);
				mftp.setDir(strFileName);
				for (File file : fileLocal.listFiles())
				{
					if (file.isDirectory())
					{
						mftp.uploadDir(file);
					}
					else
					{
						mftp.upload(file, file.getName());
					}
				}
			}
			fSuccess = true;
		}
		else
		{
			mftp.upload(fileLocal, strFileName);
			fSuccess = true;
		}
		
		// Restored only when no exception occurred above.
		mftp.setDir(strCurrentFolder);
		
		fileLocal = null;
		strFolderPath = null;
		strFileName = null;
		
		return fSuccess;
	}

	@Override
	public List<Boolean> uploadFiles(
		List<File> vFile,
		List<String> vFolderPath,
		List<String> vName)
		throws FtpException, IOException, FileNotFoundException
	{
		List<Boolean> vfileSuccess = new ArrayList<Boolean>();
		
		// A null file list counts as empty; folder and name lists are read at the same index and
		// must be at least as long.
		for (int i = 0, iM = vFile == null ? 0 : vFile.size(); i < iM; i++)
		{
			vfileSuccess.add(uploadFile(vFile.get(i), vFolderPath.get(i), 
				vName.get(i)));
		}
		
		vFile = null;
		vFolderPath = null;
		vName = null;
		
		return vfileSuccess;
	}

	@Override
	public void writeFile(
		InputStream input,
		String strPath, 
		int iBytesPerUpload)
		throws SftpException, FtpException
	{
		byte[] rgb;
		byte[] rgbSend = null;
		int iOffset;
		int iRead;
		String strRealPath = fixPath(strPath);
		String strFolder = getFolder(strRealPath);
		
		log(Level.FINE, "--- uploading file with content stream to " + strRealPath + (iBytesPerUpload > 0 ? " with part uploads in " + iBytesPerUpload + " bytes" : " with stream upload"));
		connect();
		
		// The parent folder of the target is created first, so uploads into missing folders
		// succeed.
		if (strFolder != null && strFolder.isEmpty() == false)
		{
			mftp.makeDirRecursive(strFolder);
		}
		
		// Chunked mode uploads each read separately, appending after the first bytes. With
		// iBytesPerUpload 4 and 10 bytes, the chunks 4 (overwrite), 4 (append) and 2 (append) are
		// sent, and -1 ends the loop.
		if (iBytesPerUpload > 0)
		{
			rgb = new byte[iBytesPerUpload];
			iOffset = 0;
			iRead = 0;
			
			do
			{
				try
				{
					iRead = input.read(rgb);
					
					log(Level.FINER, "--- uploading file, read " + iRead + " bytes, totally read " + (iOffset + (iRead == -1 ? 0 : iRead)) + " bytes");
					if (iRead == -1)
					{
						break;
					}
					
					if (iRead > 0)
					{
						// The copy trims the buffer to the bytes actually read, so stale bytes
						// from an earlier read are never sent.
						rgbSend = Arrays.copyOf(rgb, iRead);
						
						mftp.upload(rgbSend, strRealPath, iOffset != 0);					
					}
					
					iOffset += iRead;
				}
				catch (Exception e)
				{
					log(Level.SEVERE, "--- uploading file with content stream failed ", e);
					// Read and upload errors alike are wrapped, and no further chunks are sent.
					throw new FtpException("Could not upload file with content stream to " + strRealPath, e);
				}
			}
			while (iRead >= 0);
			
			rgb = null;
			rgbSend = null;
		}
		else
		{
			// The whole stream is sent in one call that overwrites the target.
			mftp.upload(input, strRealPath, false);
		}
		
		strRealPath = null;
		strFolder = null;
	}
}

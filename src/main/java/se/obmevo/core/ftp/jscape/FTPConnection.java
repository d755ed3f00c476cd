/*
 * Adapts a JSCAPE Ftp client to the AFTPConnection contract: one Ftp instance is built and
 * configured lazily in connectImpl, this object registers itself as its listener, and the
 * library's callbacks are forwarded as connection, transfer and progress events or debug log
 * lines. The file operations call the inherited connect() first. Those that need a remote folder
 * save the working directory, change to the target's parent, act on the bare name, and then set
 * the saved directory back. Single-file downloads run in an FTPDownloadThread watched by an
 * FTPTimeoutThread while the calling thread polls. Folder deletion recurses through list().
 */
package se.obmevo.core.ftp.jscape;

import com.jscape.inet.ftp.Ftp;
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

import se.obmevo.core.LUtil;
import se.obmevo.core.ftp.AFTPConnection;
import se.obmevo.core.ftp.FTPTransferType;
import se.obmevo.core.ftp.FTPDownloadThread;
import se.obmevo.core.ftp.FTPTimeoutThread;
import se.obmevo.core.ftp.FormaFtpFileParser;
import se.obmevo.core.ftp.LFtpFile;

/**
 * Serves both as the connection and as the FtpListener of its own Ftp client, so the library's
 * events arrive in the callback methods below.
 */
public class FTPConnection extends AFTPConnection implements FtpListener
{
	/**
	 * Handed to the FTPTimeoutThread that guards each single-file download in downloadFile.
	 */
	private static final long DOWNLOAD_TIMEOUT = 30000;
	
	////////////////////////////////////////////////////////////////////////////////////////
	/////////////////// P R I V A T E   V A R I A B L E S //////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////

	private Ftp mftp;
	
	////////////////////////////////////////////////////////////////////////////////////////
	/////////////////// C O N S T R U C T O R S ////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////

	public FTPConnection() 
	{
	}
	
	/**
	 * Passes the logger and debug stream to the base class, which the log and logDebug calls use.
	 */
	public FTPConnection(Logger log, PrintStream streamDebug) 
	{
		super(log, streamDebug);
	}
	
	////////////////////////////////////////////////////////////////////////////////////////
	/////////////////// P U B L I C   M E T H O D S    ////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////

	public void changeDir(FtpChangeDirEvent evt) {
	}

	/**
	 * Lowercasing before the check masks the login command in any letter case, so both "PASS x"
	 * and "pass x" are logged as hidden.
	 */
	public void commandSent(FtpCommandEvent evt) 
	{
		if(evt.getCommand().toLowerCase().startsWith("pass "))
		{
			logDebug("↪ PASS **** HIDDEN ****");
		}
		else
		{
			logDebug("↪ " + evt.getCommand());
		}
	}

	@Override
	public void connectImpl() throws FtpException {
		// 512 * 1024 = 524288 bytes, applied on every call, including when already connected.
		int iBlockSize = 512 * 1024;
		
		// The client is built only once, so host, user, password, timeout, passive mode, port and
		// encoding are read on the first call only. Later changes to those settings do not reach
		// an existing client. Because the listener is added only here, each event is delivered
		// once.
		if(mftp == null)
		{
			mftp = new Ftp(getHost(), getUser(), getPassword());
			mftp.setTimeout(getConnectionTimeout());
			mftp.setPassive(isPassive());
			mftp.setPort(getPort());
			mftp.setWireEncoding(getEncoding());
			mftp.addFtpListener(this);
		}
		
		// updateDebug is an empty override in this class.
		updateDebug();

		// Connecting and setting the transfer type happen only when not yet connected. Binary mode,
		// used unless ASCII is chosen, keeps file bytes unchanged in transfer.
		if (mftp != null && !mftp.isConnected()) 
		{
      mftp.connect();
  		if (getTransferType() == FTPTransferType.ASCII) mftp.setAscii(); else mftp.setBinary();
		}
		// Runs whether or not a new connection was just made.
		mftp.setBlockTransferSize(iBlockSize);
	}
	
	public void connected(FtpConnectedEvent evt) 
	{
		fireConnectionEstablished();
	}

	public void connectionLost(FtpConnectionLostEvent evt) 
	{
		fireConnectionLost();
	}

	public void createDir(FtpCreateDirEvent evt) 
	{
	}

	/**
	 * makeDirRecursive creates every missing level of the path. The method returns true whenever
	 * it returns normally; failures arrive as exceptions.
	 */
	@Override
	public boolean createFolder(String strPath) throws SftpException, FtpException {
		strPath = fixPath(strPath);
		log(Level.FINE, "--- create folder " + strPath);
		
		connect();
		
		mftp.makeDirRecursive(strPath);
		
		return true;
	}

	public void deleteDir(FtpDeleteDirEvent evt) 
	{
	}

	public void deleteFile(FtpDeleteFileEvent evt) 
	{
	}
	
	/**
	 * Resolves the item from the original, unfixed path before connecting. A folder is emptied by
	 * recursive calls and then removed by name from its parent directory. A file is removed by
	 * name from its parent. The working directory saved at the start is set back at the end.
	 */
	@Override
	public void deleteFile(String strPath) throws FtpException, ParseException, SftpException 
	{
		String strDirOld;
		LFtpFile file = null; 
		List<LFtpFile> vfile = null;
		String strPathOrig = strPath;
		strPath = fixPath(strPath);
		file = getFileImpl(strPathOrig);
		
		log(Level.FINE, "--- delete file " + strPath);
		
		connect();
		
		strDirOld = mftp.getDir();
		
		if(file.isDirectory())
		{
			log(Level.FINE, "--- item is a a folder, will remove all content...");
			// Lists by the resolved file path, but each child is deleted by joining the fixed path
			// with the child's name.
			vfile = list(file.getFilePath());
			log(Level.FINE, "--- has " + vfile.size() + " possible items in folder");
			for(int i = 0, iM = vfile.size(); i < iM; i++)
			{
				// For example, fixed path "/a" and child "b.txt" give "/a/b.txt". Each recursive
				// call saves and restores the working directory itself, so after the loop it is
				// the same as before. Children go first so that the folder is empty when deleteDir
				// runs.
				deleteFile(new String(strPath + "/" + vfile.get(i).getFileName()));
			}
			log(Level.FINE, "--- all folder content from " + file.getFilePath() + " removed, finishing with deleting the folder");
			if(file.getParentFilePath().length() > 0)
			{
				log(Level.FINE, "sets FTP dir: " + file.getParentFilePath());
				// Changing to the parent lets deleteDir use the bare folder name.
				mftp.setDir(file.getParentFilePath());
			}
			mftp.deleteDir(file.getFileName());
		}
		else
		{
			// The "." and ".." entries are never deleted.
			if(!".".equals(file.getFileName()) && !"..".equals(file.getFileName()))
			{
				if(file.getParentFilePath().length() > 0) 
				{
					log(Level.FINE, "sets FTP dir: " + file.getParentFilePath());
					mftp.setDir(file.getParentFilePath());
				}
				mftp.deleteFile(file.getFileName());
			}
		}
		log(Level.FINE, "sets back FTP dir: " + strDirOld);
		mftp.setDir(strDirOld);

		vfile = null;
		file = null;
		strPath = null;
	}

	@Override
	public void deleteFiles(List<String> lstPath) throws FtpException, ParseException, SftpException 
	{
		// A null list counts as zero entries.
		for(int i = 0, iM = (lstPath == null ? 0 : lstPath.size()); i < iM; i++)
		{
			deleteFile(lstPath.get(i));
		}
	}

	@Override
	protected void disconnectImpl() 
	{
		if(mftp != null)
		{
			mftp.disconnect();
		}
	}

	public void disconnected(FtpDisconnectedEvent evt) 
	{
	}

	public void download(FtpDownloadEvent evt) 
	{
		fireDownloadFinished(evt);
	}

	/**
	 * Builds the local target by mirroring the remote path under fileDownload, creating missing
	 * local folders. Returns the local file or folder.
	 */
	@Override
	public File downloadFile(String strPath, File fileDownload) throws FtpException, SftpException 
	{
		String strDirOld;
		String strPathOrig = strPath;
		strPath = fixPath(strPath);
		LFtpFile file = getFileImpl(strPathOrig);
		File fileDownloaded = null;
		InputStream input = null;
		BufferedOutputStream output = null;
		FTPDownloadThread thrDownload = null;
		FTPTimeoutThread thrTimeout = null;
		long lTime = System.currentTimeMillis();
		boolean fError = false;
		FtpException exClose = null;
		
		log(Level.FINE, "--- downloading <b>" + file.getFilePath() + "</b> -> " + (fileDownload == null ? "" : fileDownload.getPath()));
		log(Level.FINE, "--- The path <b>" + file.getFilePath() + "</b> has parent path <b>" + file.getParentFilePath() + "</b> and name <b>" + file.getFileName() + "</b> with path from root <b>" + file.getPathFromRoot()+ "</b>");
		
		fireDownloadStarted(strPath);
		
		connect();
		
		strDirOld = mftp.getDir();
		
		if(file.getParentFilePath().length() > 0) 
		{
			log(Level.FINE, "sets FTP dir: " + file.getParentFilePath());
			mftp.setDir(file.getParentFilePath());
		}
		
		// For example, fileDownload "/tmp/dl" and remote path "/pub/x/a.txt" give
		// "/tmp/dl/pub/x/a.txt". The parent "/tmp/dl/pub/x" becomes the local directory. On
		// Windows, '*' is replaced by '#' because Windows file names cannot contain '*'.
		File fileTarget = new File(fileDownload, (LUtil.WIN ? file.getFilePath().replaceAll("\\*", "#") : file.getFilePath()));
		fileTarget = fileTarget.getParentFile();
		log(Level.FINE, "sets local dir: " + fileTarget);

		fileTarget.mkdirs();
		mftp.setLocalDir(fileTarget);
		
		if(file.isDirectory())
		{
			log(Level.FINE, "--- " + file.getFilePath() + " is a directory");
			// Folders use the library's downloadDir directly, without the timeout thread or the
			// stream handling below.
			mftp.downloadDir(file.getFileName());
			fileDownloaded = new File(fileTarget, file.getFileName());
		}
		else
		{
			log(Level.FINE, "--- " + file.getFilePath() + " is a file");
			fileTarget = new File(fileTarget, LUtil.WIN ? file.getFileName().replaceAll("\\*", "#") : file.getFileName());
			
			try 
			{
				output = new BufferedOutputStream(
						new FileOutputStream(fileTarget, false)
				);
				
				// The bare name works because the remote directory was set to the parent above.
				// Offset 0 reads from the start.
				input = mftp.getInputStream(file.getFileName(), 0L);
				
				thrTimeout = new FTPTimeoutThread(DOWNLOAD_TIMEOUT);
				// The download thread receives the timeout thread, and the loop below reads both
				// of them.
				thrDownload = new FTPDownloadThread(thrTimeout, this, file, input, output);
				//we start download in its own thread so we can apply timeout
				thrDownload.start();
	  		// Polls every 25 ms until the copy thread ends or the timeout thread reports a
	  		// timeout.
	  		while(thrDownload.isAlive() && !thrTimeout.isTimeout())
	  		{
	  			Thread.sleep(25);
	  		}
	  		if(thrTimeout.isTimeout())
	  		{
	  			throw new FtpTimeoutException("");
	  		}
	  		if(thrDownload.getError() != null)
	  		{
	  			// An error captured inside the download thread is rethrown here, so it is wrapped
	  			// like any other failure.
	  			throw thrDownload.getError();
	  		}

			} 
			catch (Exception e) 
			{
				// Any failure, including a timeout, is wrapped in an FtpException. fError makes
				// the finally block delete the partial local file.
				fError = true;
				log(Level.SEVERE, "Could not download file " + file.getFilePath(), e);
				throw new FtpException("Could not download file " + file.getFilePath() + " (" + e.getMessage() + ")", e);
			}
			finally
			{
				try 
				{
					// A flush or close error becomes the thrown exception only when the transfer
					// itself succeeded. Otherwise the transfer's exception is the one that
					// propagates.
					fileDownloaded = fileTarget;
					output.flush();
					output.close();
				} 
				catch (Exception e) 
				{
					if(!fError)
					{
						fError = true;
						exClose = new FtpException("Could not download file " + file.getFilePath() + " (" + e.getMessage() + ")", e);
					}
				}
				
				try 
				{
					// Errors from closing the remote stream are ignored.
					input.close();
				} 
				catch (Exception e) 
				{
				}
				
				if(fError)
				{
					fileTarget.delete();
				}
				lTime = System.currentTimeMillis() - lTime;
				// The finished event fires on success and on failure. It reports the file length,
				// or 0 after an error, and the elapsed milliseconds.
				fireDownloadFinished(new FtpDownloadEvent(this, file.getFileName(), file.getParentFilePath(), (fileDownload == null ? "" : fileDownload.getPath()), (fError ? 0L : file.getLength()), lTime));
				if(exClose != null)
				{
					throw exClose;
				}
			}
		}

		// Reached only after a successful download or a folder download.
		log(Level.FINE, "sets back FTP dir: " + strDirOld);
		mftp.setDir(strDirOld);
		
		file = null;
		fileTarget = null;
		input = null;
		output = null;
		thrTimeout = null;
		thrDownload = null;
		strPath = null;
		strPathOrig = null;
		return fileDownloaded;
	}
	
	/**
	 * Asks the server for a checksum. If that throws for any reason, it falls back to
	 * "path;size;timestamp" built from the unfixed path. For example, "x.txt" of 120 bytes gives
	 * "x.txt;120;" followed by the timestamp in milliseconds.
	 */
	@Override
	public String getChecksum(String strPath) throws FtpException, SftpException 
	{
		connect();
		try 
		{
			return mftp.getRemoteFileChecksum(fixPath(strPath));
		} 
		catch (Exception e) 
		{
		}
		return new StringBuffer(String.valueOf(strPath)).append(";").append(getFileSize(strPath)).append(";").append(getTimestamp(strPath)).toString();
	}

	@Override
	public long getFileSize(String strPath) throws FtpException, SftpException 
	{
		connect();
		return mftp.getFilesize(fixPath(strPath));
	}

	@Override
	public long getTimestamp(String strPath) throws SftpException, FtpException 
	{
		connect();
		// Converts the returned Date to epoch milliseconds.
		return mftp.getFileTimestamp(fixPath(strPath)).getTime();
	}

	/**
	 * An existing file of size 0 is reported as absent. Errors from getFilesize propagate.
	 */
	@Override
	public boolean hasFile(String strPath) throws FtpException, SftpException 
	{
		connect();
		if(mftp.getFilesize(fixPath(strPath)) > 0)
		{
			return true;
		}
		return false;
	}
	
	@Override
	public InputStream inputStream(String strPath) throws SftpException, FtpException 
	{
		connect();
		return mftp.getInputStream(fixPath(strPath), 0L);
	}
	
	@Override
	public boolean isConnected() 
	{
		if(mftp != null && mftp.isConnected())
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

	/**
	 * Returns the library's FtpFile objects, without "." and "..", as plain Objects. An empty path
	 * lists the current directory. Any error is logged instead of thrown, so the caller gets the
	 * entries collected so far, possibly none.
	 */
	@Override
	public List<Object> listImpl(String strRemoteFolderPath) throws FtpException, ParseException, SftpException 
	{
		Enumeration<FtpFile> enmFile = null;
		String strDirOld = null;
		String strDir = fixPath(strRemoteFolderPath);
		FtpFile fileTmp = null;
		List<Object> vfile = new ArrayList<Object>();
		
		connect();
		
		strDirOld = mftp.getDir();
	
		try 
		{
			if(strDir.length() > 0)
			{
				mftp.setDir(strDir);
			}
			enmFile = mftp.getDirListing();
			if(!enmFile.hasMoreElements())
			{
				//empty listing: retry with the fallback file parser
				mftp.setFtpFileParser(new FormaFtpFileParser());
				enmFile = mftp.getDirListing();
			}

			while (enmFile.hasMoreElements()) 
			{
				fileTmp = enmFile.nextElement(); 
				if(!".".equals(fileTmp.getFilename()) && !"..".equals(fileTmp.getFilename()))
				{
					vfile.add(fileTmp);
				}
			}
		} 
		catch (Exception e) 
		{
			log(Level.WARNING, "Could not list folder '" + strDir + "'", e);
		}
		
		// The old directory is set back only when it was known and non-empty. A failure here is
		// logged as well.
		if(strDirOld != null && strDirOld.length() > 0)
		{
			try
			{
				mftp.setDir(strDirOld);
			}
			catch (Exception e) 
			{
				log(Level.WARNING, "Could not reset to original folder '" + strDirOld + "'", e);
			}
		}
		
		enmFile = null;
		strDir = null;
		fileTmp = null;

		return vfile;
	}

	/**
	 * Writes every entry of each listing the library reports to the debug log.
	 */
	public void listing(FtpListingEvent evt) 
	{
		Enumeration<?> enm = evt.getListing();
		Object objTmp = null;
		
		logDebug("--- listing");
		
		while(enm.hasMoreElements())
		{
			objTmp = enm.nextElement();
			logDebug("   " + objTmp);
		}
		
		objTmp = null;
		enm = null;
	}

	@Override
	public OutputStream outputStream(String strPath) throws SftpException, FtpException 
	{
		connect();
		// Starts at offset 0 and overwrites rather than appends.
		return mftp.getOutputStream(fixPath(strPath), 0L, false);
	}

	/**
	 * Progress events of any other mode are ignored.
	 */
	public void progress(FtpProgressEvent evt) 
	{
		//mode 1: download
		if(evt.getMode() == 1)
		{
			fireDownloadProgress(evt);
		}
		
		//mode 0: upload
		if(evt.getMode() == 0)
		{
			fireUploadProgress(evt);
		}
	}
	
	public void renameFile(FtpRenameFileEvent evt) 
	{
	}

	public void responseReceived(FtpResponseEvent evt) 
	{
		logDebug("↩ " + evt.getResponse());
	}

	@Override
	protected void updateDebug() 
	{
	}

	public void upload(FtpUploadEvent evt) 
	{
		fireUploaded(evt);
	}

	/**
	 * Creates the target folder if it is missing and changes into it before uploading, then sets
	 * the saved directory back. Returns true whenever it returns normally, because every failure
	 * arrives as an exception.
	 */
	public boolean uploadFile(File fileLocal, String strFolderPath, String strFileName) throws FtpException, IOException, FileNotFoundException 
	{
		boolean fSuccess = false;
		
		log(Level.FINE, "--- uploading file " + (fileLocal == null ? "" : fileLocal.getPath()) + " to folder " + (strFolderPath == null ? "" : strFolderPath) + " as file name " + strFileName);

		connect();
		
		String strDirOld = mftp.getDir();
		// The working directory is restored after the upload.
		if(strFolderPath != null && strFolderPath.length() > 0)
		{
			mftp.makeDirRecursive(fixPath(strFolderPath));
			mftp.setDir(fixPath(strFolderPath));
		}
    if(fileLocal.isDirectory())
    {
      if(strFileName.equals(fileLocal.getName()))
      {
        mftp.uploadDir(fileLocal);
      }
      else
      {
        // uploadDir names the remote folder after the local one, so the folder of the requested
        // name is made here and the local folder's content uploaded into it.
        mftp.makeDirRecursive(strFileName);
        mftp.setDir(strFileName);
        for(File file : fileLocal.listFiles())
        {
          // Subfolders keep their own names through uploadDir. Plain files keep their local names.
          if(file.isDirectory()) mftp.uploadDir(file); else mftp.upload(file, file.getName());
        }
      }
      fSuccess = true;
    }
    else
    {
  		mftp.upload(fileLocal, strFileName);
  		fSuccess = true;
    }
		mftp.setDir(strDirOld);
		
		return fSuccess;
	}
	
	/**
	 * Treats the three lists as parallel by index. vFile sets the count, so vFolderPath and vName
	 * need at least as many entries. A null vFile gives an empty result.
	 */
	@Override
	public List<Boolean> uploadFiles(List<File> vFile, List<String> vFolderPath, List<String> vName) throws FtpException, IOException, FileNotFoundException 
	{
		List<Boolean> vfileSuccess = new ArrayList<Boolean>();
		int iM = vFile == null ? 0 : vFile.size();
		
		for(int i = 0; i < iM; i++)
		{
			vfileSuccess.add(uploadFile(vFile.get(i), vFolderPath.get(i), vName.get(i)));
		}
		
		return vfileSuccess;
	}
	
	@Override
	public void writeFile(InputStream inputStream, String strPath, int iBytesPerUpload) throws SftpException, FtpException 
	{
		strPath = fixPath(strPath);
		// The parent folder is created first so that the upload has somewhere to land.
		String strFolder = getFolder(strPath);
		log(Level.FINE, "--- uploading file with content stream to " + strPath + (iBytesPerUpload > 0 ? " with part uploads in " + iBytesPerUpload + " bytes" :  " with stream upload"));
		
		connect();
		
		if(strFolder != null && !strFolder.isEmpty())
		{
			mftp.makeDirRecursive(strFolder);
		}
    
		// Chunked mode reads up to iBytesPerUpload bytes per round. For example, 4096 with a
		// 10000-byte stream sends 4096, 4096 and then 1808 bytes. The first chunk creates the file
		// (append false) and every later one appends, because iOffset is then non-zero.
		if(iBytesPerUpload > 0) 
		{
	  	int iRead, iOffset = 0;
	  	byte[] rgb = new byte[iBytesPerUpload];
	  	byte[] rgbSend = null;

	  	do 
	  	{
	  		try
	  		{
		  		iRead = inputStream.read(rgb);
		  		// The running total adds 0 for the end-of-stream read, so it shows the final byte
		  		// count.
		  		log(Level.FINER, "--- uploading file, read " + iRead + " bytes, totally read " + (iOffset + (iRead == -1 ? 0 : iRead)) + " bytes");
		  		if (iRead == -1) 
		  		{
		  			break;
		  		}
		  		else if(iRead > 0)
		  		{
		  			rgbSend = Arrays.copyOf(rgb, iRead);
		  			//first part starts a new file, later parts are appended
		  			mftp.upload(rgbSend, strPath, iOffset != 0);
		  		}
		  		// A read of 0 bytes leaves iOffset unchanged, and the loop reads again.
		  		iOffset += iRead;
	  		}
	  		catch(Exception e)
	  		{
	  			// A failed read or upload is logged and thrown to the caller. The remote
	  			// file then holds only the chunks already sent.
	  			log(Level.SEVERE, "--- uploading file with content stream failed ", e);
	  			throw new FtpException("Uploading file with content stream to " + strPath + " failed (" + e.getMessage() + ")", e);
	  		}
	  	} while (iRead >= 0);
	  	rgb = null;
	  	rgbSend = null;
		}
		else
		{
			// Stream mode sends the whole stream in one upload that creates or overwrites the
			// file.
			mftp.upload(inputStream, strPath, false);
		}
		strPath = null;
		strFolder = null;
	}
}

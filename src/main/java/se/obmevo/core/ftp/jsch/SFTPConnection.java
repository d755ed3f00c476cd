/*
 * Implements the shared FTP connection contract over SFTP using a jscape Sftp client that is
 * created lazily in connectImpl from either a private key file or a password. The class registers
 * itself as the client's listener, so connect, disconnect, transfer and progress callbacks are
 * forwarded to the base class's fire methods. Remote operations call connect() first, and several
 * of them switch the remote working directory and restore it afterwards. Single-file downloads run
 * on an FTPDownloadThread that is polled against an FTPTimeoutThread. Uploads send either whole
 * files and folders or a stream, optionally in fixed-size appended chunks.
 */
package se.obmevo.core.ftp.jsch;

import com.jscape.inet.ftp.FtpDownloadEvent;
import com.jscape.inet.ftp.FtpException;
import com.jscape.inet.ftp.FtpTimeoutException;
import com.jscape.inet.sftp.Sftp;
import com.jscape.inet.sftp.SftpException;
import com.jscape.inet.sftp.SftpFile;
import com.jscape.inet.sftp.events.SftpChangeDirEvent;
import com.jscape.inet.sftp.events.SftpConnectedEvent;
import com.jscape.inet.sftp.events.SftpCreateDirEvent;
import com.jscape.inet.sftp.events.SftpDeleteDirEvent;
import com.jscape.inet.sftp.events.SftpDeleteFileEvent;
import com.jscape.inet.sftp.events.SftpDisconnectedEvent;
import com.jscape.inet.sftp.events.SftpDownloadEvent;
import com.jscape.inet.sftp.events.SftpListener;
import com.jscape.inet.sftp.events.SftpListingEvent;
import com.jscape.inet.sftp.events.SftpProgressEvent;
import com.jscape.inet.sftp.events.SftpRenameFileEvent;
import com.jscape.inet.sftp.events.SftpUploadEvent;
import com.jscape.inet.ssh.util.SshParameters;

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
import se.obmevo.core.ftp.FTPDownloadThread;
import se.obmevo.core.ftp.FTPTimeoutThread;
import se.obmevo.core.ftp.LFtpFile;

/**
 * Listener callbacks that need no action are left empty; the ones that matter map client events
 * onto the base class's fire methods.
 */
public class SFTPConnection extends AFTPConnection implements SftpListener
{
	/**
	 * Handed to each FTPTimeoutThread in downloadFile; the polling loop gives up as soon as that
	 * thread reports a timeout.
	 */
	private static final long DOWNLOAD_TIMEOUT = 30000;

	/**
	 * Null until the first connectImpl call and kept after disconnect, so host, credentials and
	 * key file are read only when the client is first built.
	 */
	private Sftp mftp;
	/**
	 * Null means password login; setPrivateKeyPath stores an empty path as null.
	 */
	private String mstrPrivateKeyFile;

	public SFTPConnection()
	{
		super();
	}

	public SFTPConnection( final Logger logger, final PrintStream streamDebug )
	{
		super( logger, streamDebug );
	}

	@Override
	public void changeDir( final SftpChangeDirEvent e )
	{
	}

	@Override
	public void connectImpl() throws SftpException
	{
		SshParameters params = null;
		// 1024 * 1024 = 1,048,576 bytes for the socket buffers and the download block; the upload
		// block is half of that, 524,288 bytes.
		final int iBufferSize = 1024 * 1024;
		final int iBlockSizeUpload = 1024 * 512;
		final int iBlockSizeDownload = 1024 * 1024;

		if ( mftp == null )
		{
			// The key file path is used only when it is non-empty; the password is passed
			// alongside it in that case too.
			if ( mstrPrivateKeyFile != null && !mstrPrivateKeyFile.isEmpty() )
			{
				final File filePrivateKey = new File( mstrPrivateKeyFile );

				logDebug( new StringBuilder( "Connecting with public key file <b>" ).append( mstrPrivateKeyFile ).append( "</b>" ).toString() );

				params = new SshParameters( getHost(), getPort(), getUser(), filePrivateKey, getPassword() );
			}
			else
			{
				params = new SshParameters( getHost(), getPort(), getUser(), getPassword() );
			}

			// The base class's connection timeout must be set on the parameters before the Sftp
			// client is constructed from them.
			params.setConnectionTimeout( getConnectionTimeout() );
			mftp = new Sftp( params );
			mftp.setSendBufferSize( iBufferSize );
			mftp.setReceiveBufferSize( iBufferSize );

			// Without this registration the connected, disconnected, download, upload and progress
			// callbacks below would never run.
			mftp.addSftpListener( this );
		}

		// Runs on every connect so a debug setting changed since the client was built still
		// reaches it.
		updateDebug();
		// Connect and binary mode are applied only when the client is not already connected, so a
		// repeated connect() is cheap.
		if ( mftp != null && !mftp.isConnected() )
		{
			mftp.connect();
			mftp.setBinary();
		}
		// The block sizes are reapplied on every call, whether or not a new connection was made.
		mftp.setUploadBlockSize( iBlockSizeUpload );
		mftp.setDownloadBlockSize( iBlockSizeDownload );

		params = null;
	}

	@Override
	public void connected( final SftpConnectedEvent e )
	{
		fireConnectionEstablished();
	}

	@Override
	public void createDir( final SftpCreateDirEvent e )
	{
	}

	@Override
	public boolean createFolder( final String strPath ) throws SftpException, FtpException
	{
		// Missing parent folders are created too; the method returns true whenever no exception is
		// thrown.
		final String strRealPath = fixPath( strPath );

		log( Level.FINE, new StringBuilder( "--- create folder " ).append( strRealPath ).toString() );

		connect();

		mftp.makeDirRecursive( strRealPath );

		return true;
	}

	@Override
	public void deleteDir( final SftpDeleteDirEvent e )
	{
	}

	@Override
	public void deleteFile( final SftpDeleteFileEvent e )
	{
	}

	@Override
	public void deleteFile( final String strPath ) throws SftpException, FtpException, ParseException
	{
		final String strRealPath = fixPath( strPath );
		// The metadata lookup uses the unfixed path, while logging and the recursive child paths
		// use the fixed one.
		final LFtpFile file = getFileImpl( strPath );
		List<LFtpFile> vfile = null;
		String strCurrentFolder;
		int iM;

		log( Level.FINE, new StringBuilder( "--- delete file " ).append( strRealPath ).toString() );

		connect();

		// Remembered so the remote working directory can be put back once the deletion is done.
		strCurrentFolder = mftp.getDir();
		// Folders are emptied depth first: for example, folder /a holding b.txt leads to
		// deleteFile("/a/b.txt") before /a itself is removed.
		if ( file.isDirectory() )
		{
			log( Level.FINE, "--- item is a a folder, will remove all content..." );

			vfile = list( file.getFilePath() );
			log( Level.FINE, new StringBuilder( "--- has " ).append( vfile.size() ).append( " possible items in folder" ).toString() );
			iM = vfile.size();
			for ( int i = 0; i < iM; i++ )
			{
				deleteFile( new String( new StringBuilder( String.valueOf( strRealPath ) ).append( "/" ).append( vfile.get( i ).getFileName() ).toString() ) );
			}
			log( Level.FINE, new StringBuilder( "--- all folder content from " ).append( file.getFilePath() ).append( " removed, finishing with deleting the folder" ).toString() );

			if ( file.getParentFilePath().length() > 0 )
			{
				log( Level.FINE, new StringBuilder( "sets FTP dir: " ).append( file.getParentFilePath() ).toString() );
				mftp.setDir( file.getParentFilePath() );
			}
			// deleteDir takes the bare name relative to the working directory, which is why the
			// parent was entered first; with an empty parent path the current directory is used.
			mftp.deleteDir( file.getFileName() );
		}
		else if ( !".".equals( file.getFileName() ) && !"..".equals( file.getFileName() ) )
		{
			// Entries named "." or ".." reach neither branch and are skipped without any deletion.
			if ( file.getParentFilePath().length() > 0 )
			{
				log( Level.FINE, new StringBuilder( "sets FTP dir: " ).append( file.getParentFilePath() ).toString() );
				mftp.setDir( file.getParentFilePath() );
			}
			mftp.deleteFile( file.getFileName() );
		}

		log( Level.FINE, new StringBuilder( "sets back FTP dir: " ).append( strCurrentFolder ).toString() );
		mftp.setDir( strCurrentFolder );

		vfile = null;
	}

	@Override
	public void deleteFiles( final List<String> lstPath ) throws SftpException, FtpException, ParseException
	{
		int iM;

		// A null list is treated as empty, so nothing is deleted.
		iM = lstPath == null ? 0 : lstPath.size();
		for ( int i = 0; i < iM; i++ )
		{
			deleteFile( lstPath.get( i ) );
		}
	}

	@Override
	public void dirListing( final SftpListingEvent e )
	{
	}

	@Override
	protected void disconnectImpl()
	{
		// The client object is kept, so a later connect() reconnects the same instance with its
		// original parameters.
		if ( mftp != null )
		{
			mftp.disconnect();
		}
	}

	@Override
	public void disconnected( final SftpDisconnectedEvent e )
	{
		fireConnectionLost();
	}

	@Override
	public void download( final SftpDownloadEvent e )
	{
		fireDownloadFinished( e );
	}

	@Override
	public File downloadFile( final String strPath, final File fileDownload ) throws SftpException, FtpException
	{
		final String strRealPath = fixPath( strPath );
		String strCurrentFolder;
		LFtpFile file = getFileImpl( strPath );
		File fileTarget;
		File fileDownloaded = null;
		InputStream input = null;
		BufferedOutputStream output = null;
		FTPDownloadThread thrDownload = null;
		FTPTimeoutThread thrTimeout = null;
		// Holds the start time here; the finally block turns it into the elapsed duration reported
		// in the download event.
		long lTime = System.currentTimeMillis();
		boolean fError = false;
		FtpException exClose = null;

		log( Level.FINE, new StringBuilder( "--- downloading <b>" ).append( file.getFilePath() ).append( "</b> -> " ).append( fileDownload == null ? "" : fileDownload.getPath() ).toString() );
		log( Level.FINE, new StringBuilder( "--- The path <b>" ).append( file.getFilePath() ).append( "</b> has parent path <b>" ).append( file.getParentFilePath() ).append( "</b> and name <b>" ).append( file.getFileName() ).append( "</b>" )
			.append( " with path from root <b>" ).append( file.getPathFromRoot() ).append( "</b>" ).toString() );
		fireDownloadStarted( strRealPath );

		connect();
		strCurrentFolder = mftp.getDir();
		// The local path mirrors the remote path under fileDownload, and on Windows each '*'
		// becomes '#'; for example a/b*.txt becomes a/b#.txt, and its parent folder a is created.
		fileTarget = new File( fileDownload, LUtil.WIN ? file.getFilePath().replaceAll( "\\*", "#" ) : file.getFilePath() );
		fileTarget = fileTarget.getParentFile();

		log( Level.FINE, new StringBuilder( "sets local dir: " ).append( fileTarget ).toString() );
		fileTarget.mkdirs();
		mftp.setLocalDir( fileTarget );

		// For a folder, the client's downloadDir is given the bare name after entering the parent,
		// and the local target becomes fileDownload itself instead of the mirrored path.
		if ( file.isDirectory() )
		{
			if ( file.getParentFilePath().length() > 0 )
			{
				log( Level.FINE, new StringBuilder( "sets FTP dir: " ).append( file.getParentFilePath() ).toString() );
				mftp.setDir( file.getParentFilePath() );
			}
			log( Level.FINE, new StringBuilder( "--- " ).append( file.getFilePath() ).append( " is a directory" ).toString() );

			fileTarget = fileDownload;
			log( Level.FINE, new StringBuilder( "sets local dir: " ).append( fileTarget ).toString() );
			fileTarget.mkdirs();
			mftp.setLocalDir( fileTarget );
			mftp.downloadDir( file.getFileName() );
			// The returned File is fileDownload/<folder name>, where downloadDir places the
			// folder.
			fileDownloaded = new File( fileTarget, file.getFileName() );
		}
		else
		{
			log( Level.FINE, new StringBuilder( "--- " ).append( file.getFilePath() ).append( " is a file" ).toString() );

			// The same '*' to '#' replacement is applied to the local file name on Windows.
			fileTarget = new File( fileTarget, LUtil.WIN ? file.getFileName().replaceAll( "\\*", "#" ) : file.getFileName() );

			try
			{
				// false opens the file for overwriting, so an existing local file is replaced
				// rather than appended to.
				output = new BufferedOutputStream( new FileOutputStream( fileTarget, false ) );
				// Offset 0 reads the remote file from its first byte.
				input = mftp.getInputStream( strRealPath, 0 );
				thrTimeout = new FTPTimeoutThread( DOWNLOAD_TIMEOUT );
				thrDownload = new FTPDownloadThread( thrTimeout, this, file, input, output );
				thrDownload.start();
				// Wait for the download thread until it ends or the timeout thread fires
				while ( thrDownload.isAlive() && !thrTimeout.isTimeout() )
				{
					// Polls every 25 ms, so the loop ends at most about 25 ms after the thread
					// finishes or the timeout fires.
					Thread.sleep( 25 );
				}
				if ( thrTimeout.isTimeout() )
				{
					// The empty message is wrapped in the FtpException built by the catch block
					// below.
					throw new FtpTimeoutException( "" );
				}
				if ( thrDownload.getError() != null )
				{
					// An error stored by the download thread is rethrown here so the catch block
					// below wraps it in the same way as a timeout.
					throw thrDownload.getError();
				}
			}
			catch ( final Exception e )
			{
				// Any failure, including a timeout, marks the download as failed and is rethrown
				// as an FtpException that carries the cause's message.
				fError = true;
				log( Level.SEVERE, new StringBuilder( "Could not download file " ).append( file.getFileName() ).toString(), e );
				throw new FtpException( new StringBuilder( "Could not download file " ).append( file.getFileName() ).append( " (" ).append( e.getMessage() ).append( ")" ).toString(), e );
			}
			finally
			{
				// The streams may still be null if opening failed; close errors cannot replace the
				// exception being thrown, but fail an otherwise good download.
				try
				{
					output.flush();
					output.close();
				}
				catch ( final Exception e )
				{
					if ( !fError )
					{
						fError = true;
						exClose = new FtpException( new StringBuilder( "Could not download file " ).append( file.getFileName() ).append( " (" ).append( e.getMessage() ).append( ")" ).toString(), e );
					}
				}
				try
				{
					input.close();
				}
				catch ( final Exception e )
				{
				}
				if ( fError )
				{
					// On any failure the partly written local file is removed.
					fileTarget.delete();
				}

				lTime = System.currentTimeMillis() - lTime;
				// The finished event is fired on success and failure alike; a failed download
				// reports length 0 instead of the remote file's length.
				fireDownloadFinished( new FtpDownloadEvent( this, file.getFileName(), file.getParentFilePath(), fileTarget.getPath(), fError ? 0 : file.getLength(), lTime ) );
				if ( exClose != null )
				{
					// A close error is thrown only after the event fires, and only when the
					// transfer itself succeeded.
					throw exClose;
				}
			}

			fileDownloaded = fileTarget;
		}

		log( Level.FINE, new StringBuilder( "sets back FTP dir: " ).append( strCurrentFolder ).toString() );
		// In the single-file case the remote directory was not changed, so this restore has no
		// effect there.
		mftp.setDir( strCurrentFolder );

		file = null;
		input = null;
		output = null;
		thrTimeout = null;
		thrDownload = null;

		return fileDownloaded;
	}

	@Override
	public String getChecksum( final String strPath ) throws FtpException, SftpException
	{
		connect();

		// The result is not a content hash but path, size and timestamp joined by '-', for example
		// "x.txt-120-" followed by the timestamp's string form; it changes only when size or
		// modification time change. Unlike the other methods, the path is not passed through
		// fixPath.
		return new StringBuilder( String.valueOf( strPath ) ).append( "-" ).append( mftp.getFilesize( strPath ) ).append( "-" ).append( mftp.getFileTimestamp( strPath ) ).toString();
	}

	@Override
	public long getFileSize( final String strPath ) throws SftpException, FtpException
	{
		connect();

		return mftp.getFilesize( fixPath( strPath ) );
	}

	@Override
	public long getTimestamp( final String strPath ) throws SftpException, FtpException
	{
		connect();

		return mftp.getFileTimestamp( fixPath( strPath ) ).getTime();
	}

	@Override
	public boolean hasFile( final String strPath ) throws FtpException, SftpException
	{
		connect();
		// A file that exists but has zero length is reported as absent.
		if ( mftp.getFilesize( fixPath( strPath ) ) > 0 )
		{
			return true;
		}

		return false;
	}

	@Override
	public InputStream inputStream( final String strPath ) throws SftpException, FtpException
	{
		connect();

		// The stream starts at offset 0; the caller is responsible for closing it.
		return mftp.getInputStream( fixPath( strPath ), 0 );
	}

	@Override
	public boolean isConnected()
	{
		// Also false before the first connect, while no client exists.
		if ( mftp != null && mftp.isConnected() )
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean isSSH()
	{
		return true;
	}

	@Override
	public List<Object> listImpl( final String strRemoteFolderPath ) throws SftpException, FtpException
	{
		Enumeration<SftpFile> enmFile = null;
		String strDirOriginal = null;
		String strDir = fixPath( strRemoteFolderPath );
		SftpFile fileTmp = null;
		final List<Object> vfile = new ArrayList<Object>();

		connect();

		strDirOriginal = mftp.getDir();
		try
		{
			// An empty path lists the current working directory without changing it.
			if ( strDir.length() > 0 )
			{
				mftp.setDir( strDir );
			}
			enmFile = mftp.getDirListing();

			while ( enmFile.hasMoreElements() )
			{
				fileTmp = enmFile.nextElement();
				// The self and parent entries are dropped so callers such as deleteFile never
				// recurse into them.
				if ( !".".equals( fileTmp.getFilename() ) && !"..".equals( fileTmp.getFilename() ) )
				{
					vfile.add( fileTmp );
				}
			}
		}
		catch ( final Exception e )
		{
			// Listing errors are logged and swallowed; the caller receives whatever entries were
			// collected, possibly none.
			log( Level.WARNING, new StringBuilder( "Could not list folder '" ).append( strDir ).append( "'" ).toString(), e );
		}

		// The original directory is restored only when it is known and non-empty; a restore
		// failure is logged, not thrown.
		if ( strDirOriginal != null && strDirOriginal.length() > 0 )
		{
			try
			{
				mftp.setDir( strDirOriginal );
			}
			catch ( final Exception e )
			{
				log( Level.WARNING, new StringBuilder( "Could not reset to original folder '" ).append( strDirOriginal ).append( "'" ).toString(), e );
			}
		}

		enmFile = null;
		strDir = null;
		fileTmp = null;

		return vfile;
	}

	@Override
	public void progress( final SftpProgressEvent e )
	{
		// Mode 1 is routed to download progress and mode 0 to upload progress; any other mode is
		// ignored.
		if ( e.getMode() == 1 )
		{
			fireDownloadProgress( e );
		}
		if ( e.getMode() == 0 )
		{
			fireUploadProgress( e );
		}
	}

	@Override
	public OutputStream outputStream( final String strPath ) throws SftpException, FtpException
	{
		connect();

		// The stream starts at offset 0 of the remote file; the caller must close it.
		return mftp.getOutputStream( fixPath( strPath ), 0L, false );
	}

	@Override
	public void renameFile( final SftpRenameFileEvent e )
	{
	}

	/**
	 * Sets the path to the private key file if the private key should be used to connect to the SFTP host.
	 * 
	 * @param atrPath The path to the file containing the key.
	 */
	public void setPrivateKeyPath( final String atrPath )
	{
		// An empty path is stored as null, so it means password login; it only takes effect before
		// the client is first created.
		mstrPrivateKeyFile = atrPath == null ? null : atrPath.length() < 1 ? null : atrPath;
	}

	@Override
	protected void updateDebug()
	{
		if ( mftp != null )
		{
			// The flag is always passed on, but the debug stream is set only when debugging is on
			// and a stream is available.
			mftp.setDebug( isDebug() );
			if ( getDebugStream() != null && isDebug() )
			{
				mftp.setDebugStream( getDebugStream() );
			}
		}
	}

	@Override
	public void upload( final SftpUploadEvent e )
	{
		fireUploaded( e );
	}

	public boolean uploadFile( final File fileLocal, final String strFolderPath, final String strFileName ) throws SftpException, IOException, FileNotFoundException, FtpException
	{
		boolean fSuccess = false;

		log( Level.FINE, new StringBuilder( "--- uploading file " ).append( fileLocal == null ? "" : fileLocal.getPath() ).append( " to folder " ).append( strFolderPath == null ? "" : strFolderPath ).append( " as file name " )
			.append( strFileName ).toString() );
		connect();

		final String strDirOld = mftp.getDir();
		// strFolderPath and fileLocal must not be null. A non-empty folder is created if missing;
		// the remote working directory is restored after the upload.
		if ( strFolderPath.length() > 0 )
		{
			// Only the folder path is passed through fixPath; strFileName is used relative to that
			// folder as it is given.
			mftp.makeDirRecursive( fixPath( strFolderPath ) );
			mftp.setDir( fixPath( strFolderPath ) );
		}

		if ( fileLocal.isDirectory() )
		{
			if ( strFileName.equals( fileLocal.getName() ) )
			{
				// When the names already match, the whole local folder is uploaded directly under
				// its own name.
				mftp.uploadDir( fileLocal );
			}
			else
			{
				// uploadDir names the remote folder after the local one, so the folder of the
				// requested name is made here and the local folder's content uploaded into it.
				mftp.makeDirRecursive( strFileName );
				mftp.setDir( strFileName );
				for ( final File file : fileLocal.listFiles() )
				{
					if ( file.isDirectory() )
					{
						// Subfolders keep their local names inside the newly created folder; plain
						// files are uploaded under their own names.
						mftp.uploadDir( file );
					}
					else
					{
						mftp.upload( file, file.getName() );
					}
				}
			}
			// The result is true whenever no exception was thrown; failures surface only as
			// exceptions.
			fSuccess = true;
		}
		else
		{
			mftp.upload( fileLocal, strFileName );
			fSuccess = true;
		}
		// Restores the directory read before the upload, after the target folder may have been
		// entered.
		mftp.setDir( strDirOld );
		return fSuccess;
	}

	@Override
	public List<Boolean> uploadFiles( final List<File> vFile, final List<String> vFolderPath, final List<String> vName ) throws SftpException, IOException, FileNotFoundException, FtpException
	{
		final List<Boolean> vfileSuccess = new ArrayList<Boolean>();
		int iM;

		// The three lists are read in parallel by index, so the folder and name lists need at
		// least as many entries as vFile; a null vFile gives an empty result.
		iM = vFile == null ? 0 : vFile.size();
		for ( int i = 0; i < iM; i++ )
		{
			vfileSuccess.add( Boolean.valueOf( uploadFile( vFile.get( i ), vFolderPath.get( i ), vName.get( i ) ) ) );
		}

		return vfileSuccess;
	}

	@Override
	public void writeFile( final InputStream input, final String strPath, final int iBytesPerUpload ) throws SftpException, FtpException
	{
		final String strRealPath = fixPath( strPath );
		// The parent folder is created before any bytes are sent, so uploading to a new path
		// works.
		final String strFolder = getFolder( strRealPath );
		int iOffset = 0;
		int iRead;

		log( Level.FINE, new StringBuilder( "--- uploading file with content stream to " ).append( strRealPath ).append( iBytesPerUpload > 0 ? new StringBuilder( " with part uploads in " ).append( iBytesPerUpload ).append( " bytes" ).toString() : " with stream upload" ).toString() );
		connect();

		if ( strFolder != null && !strFolder.isEmpty() )
		{
			mftp.makeDirRecursive( strFolder );
		}

		// Chunked mode: the first chunk creates or overwrites the remote file and every later
		// chunk is appended. For example, 10 bytes with iBytesPerUpload 4 are sent as 4, 4 and 2
		// bytes at offsets 0, 4 and 8.
		if ( iBytesPerUpload > 0 )
		{
			byte[] rgb = new byte[ iBytesPerUpload ];
			byte[] rgbSend = null;

			do
			{
				try
				{
					// A read may return fewer bytes than the buffer holds, so each chunk's length
					// is taken from iRead.
					iRead = input.read( rgb );
					log( Level.FINER, new StringBuilder( "--- uploading file, read " ).append( iRead ).append( " bytes, totally read " ).append( iOffset + ( iRead == -1 ? 0 : iRead ) ).append( " bytes" ).toString() );
					// With empty input in chunked mode the first read returns -1, so nothing is
					// uploaded and no remote file is created or truncated.
					if ( iRead == -1 )
					{
						break;
					}
					if ( iRead > 0 )
					{
						// Copying to the exact length stops a short final chunk from sending
						// leftover bytes from the previous read.
						rgbSend = Arrays.copyOf( rgb, iRead );
						// Append every part after the first one
						mftp.upload( rgbSend, strRealPath, iOffset == 0 ? false : true );
					}
					// iOffset counts the bytes sent; it stays 0 after a zero-byte read, so the
					// next non-empty chunk still overwrites the target.
					iOffset += iRead;
				}
				catch ( final Exception e )
				{
					log( Level.SEVERE, "--- uploading file with content stream failed ", e );
					// Read and upload errors alike are wrapped in an FtpException that ends the
					// loop.
					throw new FtpException( new StringBuilder( "Could not upload file " ).append( strRealPath ).append( " (" ).append( e.getMessage() ).append( ")" ).toString(), e );
				}
			}
			while ( iRead >= 0 );

			rgb = null;
			rgbSend = null;
		}
		else
		{
			// A zero or negative iBytesPerUpload streams the whole input in one upload that
			// overwrites the target.
			mftp.upload( input, strRealPath, false );
		}
	}
}

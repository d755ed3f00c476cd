// Stand-in for the Ftp client class of the commercial JSCAPE FTP library (com.jscape.inet.ftp); it does the work on
// Apache Commons Net's FTPClient and fires the library's events to its listeners.
package com.jscape.inet.ftp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileEntryParser;
import org.apache.commons.net.ftp.FTPFileEntryParserImpl;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.parser.DefaultFTPFileEntryParserFactory;

/**
 * An FTP client. Timeouts are in milliseconds; remote paths are absolute or relative to the current directory.
 */
public class Ftp
{
	/** Parser key under which LIST lines are handed on unparsed, for the parser set by setFtpFileParser. */
	private static final String RAW_PARSER = "raw";

	private final String mstrHost;
	private final String mstrUser;
	private final String mstrPassword;
	private final List<FtpListener> mlstListener = new CopyOnWriteArrayList<>();
	private int miPort = 21;
	private long mlTimeout;
	private boolean mfPassive;
	private String mstrWireEncoding;
	private int miBlockSize = 8192;
	private File mfileLocalDir;
	private FtpFileParser mparser;
	private FTPClient mclient;

	public Ftp(String strHost, String strUser, String strPassword)
	{
		mstrHost = strHost;
		mstrUser = strUser;
		mstrPassword = strPassword;
	}

	private interface FtpCall<T>
	{
		T call(FTPClient client) throws IOException;
	}

	public void addFtpListener(FtpListener listener)
	{
		mlstListener.add(listener);
	}

	public void connect() throws FtpException
	{
		FTPClient client = createClient();

		if (mstrWireEncoding != null && !mstrWireEncoding.isEmpty())
			client.setControlEncoding(mstrWireEncoding);
		client.addProtocolCommandListener(new ProtocolCommandListener()
		{
			public void protocolCommandSent(ProtocolCommandEvent evt)
			{
				fire(l -> l.commandSent(new FtpCommandEvent(Ftp.this, evt.getMessage().trim())));
			}

			public void protocolReplyReceived(ProtocolCommandEvent evt)
			{
				fire(l -> l.responseReceived(new FtpResponseEvent(Ftp.this, evt.getMessage().trim())));
			}
		});
		client.setParserFactory(new DefaultFTPFileEntryParserFactory()
		{
			@Override
			public FTPFileEntryParser createFileEntryParser(String strKey)
			{
				return RAW_PARSER.equals(strKey) ? new FTPFileEntryParserImpl()
				{
					public FTPFile parseFTPEntry(String strLine)
					{
						FTPFile file = new FTPFile();
						file.setRawListing(strLine);
						return file;
					}
				} : super.createFileEntryParser(strKey);
			}
		});
		if (mlTimeout > 0)
		{
			client.setConnectTimeout((int) mlTimeout);
			client.setDefaultTimeout((int) mlTimeout);
			client.setDataTimeout(Duration.ofMillis(mlTimeout));
		}
		client.setBufferSize(miBlockSize);
		// LIST -a, so that listings hold hidden items as SFTP listings do
		client.setListHiddenFiles(true);
		try
		{
			client.connect(mstrHost, miPort);
			ok(client, FTPReply.isPositiveCompletion(client.getReplyCode()), "Connect to " + mstrHost + ":" + miPort);
			ok(client, client.login(mstrUser, mstrPassword), "Login as " + mstrUser);
			loggedIn(client);
			if (mfPassive)
				client.enterLocalPassiveMode();
		}
		catch (IOException e)
		{
			try
			{
				client.disconnect();
			}
			catch (IOException e2)
			{
			}
			throw e instanceof FtpException ? (FtpException) e : new FtpException("Could not connect to " + mstrHost + ":" + miPort + " (" + e.getMessage() + ")", e);
		}
		mclient = client;
		fire(l -> l.connected(new FtpConnectedEvent(this)));
	}

	/**
	 * @return the client for one connection; FTPS overrides it
	 */
	protected FTPClient createClient()
	{
		return new FTPClient();
	}

	public void deleteDir(String strName) throws FtpException
	{
		run("RMD " + strName, c -> ok(c, c.removeDirectory(strName), "RMD " + strName));
		fire(l -> l.deleteDir(new FtpDeleteDirEvent(this)));
	}

	public void deleteFile(String strName) throws FtpException
	{
		run("DELE " + strName, c -> ok(c, c.deleteFile(strName), "DELE " + strName));
		fire(l -> l.deleteFile(new FtpDeleteFileEvent(this)));
	}

	public void disconnect()
	{
		if (mclient == null)
			return;
		try
		{
			if (mclient.isConnected())
				mclient.logout();
		}
		catch (IOException e)
		{
		}
		try
		{
			mclient.disconnect();
		}
		catch (IOException e)
		{
		}
		mclient = null;
		fire(l -> l.disconnected(new FtpDisconnectedEvent(this)));
	}

	/**
	 * Downloads the remote folder of that name, with all its content, into the local folder.
	 */
	public void downloadDir(String strName) throws FtpException
	{
		String strDirOld = getDir();
		File fileLocalOld = mfileLocalDir;
		File fileDir = new File(mfileLocalDir, strName);

		fileDir.mkdirs();
		setDir(strName);
		try
		{
			for (FtpFile file : Collections.list(getDirListing()))
			{
				if (".".equals(file.getFilename()) || "..".equals(file.getFilename()))
					continue;
				mfileLocalDir = fileDir;
				if (file.isDirectory())
					downloadDir(file.getFilename());
				else
					download(file, fileDir);
			}
		}
		finally
		{
			mfileLocalDir = fileLocalOld;
			setDir(strDirOld);
		}
	}

	private void download(FtpFile file, File fileDir) throws FtpException
	{
		long lTime = System.currentTimeMillis();
		File fileLocal = new File(fileDir, file.getFilename());

		try (InputStream input = getInputStream(file.getFilename(), 0); OutputStream output = new FileOutputStream(fileLocal))
		{
			copy(input, output, FtpProgressEvent.DOWNLOAD, file.getFilesize());
		}
		catch (IOException e)
		{
			throw failure("RETR " + file.getFilename(), e);
		}
		String strDir = getDir();
		fire(l -> l.download(new FtpDownloadEvent(this, file.getFilename(), strDir, fileLocal.getPath(), file.getFilesize(), System.currentTimeMillis() - lTime)));
	}

	private void copy(InputStream input, OutputStream output, int iMode, long lTotal) throws IOException
	{
		byte[] rgb = new byte[miBlockSize];
		long lDone = 0;
		int iRead;

		while ((iRead = input.read(rgb)) != -1)
		{
			output.write(rgb, 0, iRead);
			lDone += iRead;
			long lBytes = lDone;
			fire(l -> l.progress(new FtpProgressEvent(this, iMode, lBytes, lTotal)));
		}
	}

	private FtpException failure(String strWhat, IOException e)
	{
		if (e instanceof FtpException)
			return (FtpException) e;
		if (e instanceof FTPConnectionClosedException)
			fire(l -> l.connectionLost(new FtpConnectionLostEvent(this)));
		return new FtpException(strWhat + " failed (" + e.getMessage() + ")", e);
	}

	private void fire(Consumer<FtpListener> event)
	{
		mlstListener.forEach(event);
	}

	public String getDir() throws FtpException
	{
		return run("PWD", c -> c.printWorkingDirectory());
	}

	/**
	 * Lists the current directory.
	 */
	public Enumeration<FtpFile> getDirListing() throws FtpException
	{
		FTPFile[] rgfile = run("LIST", c -> c.initiateListParsing(mparser == null ? null : RAW_PARSER, null).getFiles());
		List<FtpFile> lstFile = new ArrayList<>();
		List<String> lstLine = new ArrayList<>();

		for (FTPFile f : rgfile)
		{
			lstLine.add(f.getRawListing());
			if (mparser != null)
			{
				FtpFile file = mparser.parse(f.getRawListing());
				if (file != null)
					lstFile.add(file);
			}
			else
				lstFile.add(new FtpFile(f.getName(), f.getSize(), f.isDirectory(), f.getTimestamp() == null ? 0 : f.getTimestamp().getTimeInMillis()));
		}
		fire(l -> l.listing(new FtpListingEvent(this, lstLine)));
		return Collections.enumeration(lstFile);
	}

	public Date getFileTimestamp(String strPath) throws FtpException
	{
		return run("MDTM " + strPath, c -> {
			Calendar cal = c.mdtmCalendar(strPath);
			ok(c, cal != null, "MDTM " + strPath);
			return cal.getTime();
		});
	}

	public long getFilesize(String strPath) throws FtpException
	{
		return run("SIZE " + strPath, c -> {
			String strSize = c.getSize(strPath);
			ok(c, strSize != null, "SIZE " + strPath);
			return Long.parseLong(strSize.trim());
		});
	}

	/**
	 * @return the remote file's content from lOffset on; closing it ends the transfer
	 */
	public InputStream getInputStream(String strPath, long lOffset) throws FtpException
	{
		return run("RETR " + strPath, c -> {
			c.setRestartOffset(lOffset);
			InputStream input = c.retrieveFileStream(strPath);
			ok(c, input != null, "RETR " + strPath);
			return new FilterInputStream(input)
			{
				@Override
				public void close() throws IOException
				{
					super.close();
					ok(c, c.completePendingCommand(), "RETR " + strPath);
				}
			};
		});
	}

	/**
	 * @return a stream writing the remote file from lOffset on, or appending to it; closing it ends the transfer
	 */
	public OutputStream getOutputStream(String strPath, long lOffset, boolean fAppend) throws FtpException
	{
		return run("STOR " + strPath, c -> {
			c.setRestartOffset(lOffset);
			OutputStream output = fAppend ? c.appendFileStream(strPath) : c.storeFileStream(strPath);
			ok(c, output != null, "STOR " + strPath);
			return new FilterOutputStream(output)
			{
				@Override
				public void write(byte[] rgb, int iOffset, int iLength) throws IOException
				{
					out.write(rgb, iOffset, iLength);
				}

				@Override
				public void close() throws IOException
				{
					super.close();
					ok(c, c.completePendingCommand(), "STOR " + strPath);
				}
			};
		});
	}

	/**
	 * @return the MD5 checksum the server computes for the file
	 */
	public String getRemoteFileChecksum(String strPath) throws FtpException
	{
		return run("MD5 " + strPath, c -> {
			ok(c, FTPReply.isPositiveCompletion(c.sendCommand("MD5", strPath)), "MD5 " + strPath);
			String strReply = c.getReplyString().trim();
			return strReply.substring(strReply.lastIndexOf(' ') + 1);
		});
	}

	public boolean isConnected()
	{
		return mclient != null && mclient.isConnected();
	}

	/**
	 * Called after a successful login; FTPS overrides it.
	 */
	protected void loggedIn(FTPClient client) throws IOException
	{
	}

	/**
	 * Makes the folder and any missing parent.
	 */
	public void makeDirRecursive(String strPath) throws FtpException
	{
		run("MKD " + strPath, c -> {
			String strDirOld = c.printWorkingDirectory();
			String strDir = strPath.startsWith("/") || strDirOld == null || "/".equals(strDirOld) ? "" : strDirOld;

			for (String strPart : strPath.split("/"))
			{
				if (strPart.isEmpty())
					continue;
				strDir += "/" + strPart;
				if (!c.changeWorkingDirectory(strDir))
				{
					ok(c, c.makeDirectory(strDir), "MKD " + strDir);
					fire(l -> l.createDir(new FtpCreateDirEvent(this)));
				}
			}
			if (strDirOld != null)
				c.changeWorkingDirectory(strDirOld);
			return null;
		});
	}

	private Object ok(FTPClient client, boolean fOk, String strWhat) throws FtpException
	{
		if (!fOk)
			throw new FtpException(strWhat + ": " + client.getReplyString().trim());
		return null;
	}

	private <T> T run(String strWhat, FtpCall<T> call) throws FtpException
	{
		if (mclient == null || !mclient.isConnected())
			throw new FtpException(strWhat + ": not connected");
		try
		{
			return call.call(mclient);
		}
		catch (IOException e)
		{
			throw failure(strWhat, e);
		}
	}

	public void setAscii() throws FtpException
	{
		run("TYPE A", c -> ok(c, c.setFileType(FTP.ASCII_FILE_TYPE), "TYPE A"));
	}

	public void setBinary() throws FtpException
	{
		run("TYPE I", c -> ok(c, c.setFileType(FTP.BINARY_FILE_TYPE), "TYPE I"));
	}

	public void setBlockTransferSize(int iSize)
	{
		miBlockSize = iSize;
		if (mclient != null)
			mclient.setBufferSize(iSize);
	}

	public void setDir(String strDir) throws FtpException
	{
		run("CWD " + strDir, c -> ok(c, c.changeWorkingDirectory(strDir), "CWD " + strDir));
		fire(l -> l.changeDir(new FtpChangeDirEvent(this)));
	}

	/**
	 * Sets the parser for later listings' LIST lines, in place of the built-in ones.
	 */
	public void setFtpFileParser(FtpFileParser parser)
	{
		mparser = parser;
	}

	public void setLocalDir(File fileDir)
	{
		mfileLocalDir = fileDir;
	}

	public void setPassive(boolean fPassive)
	{
		mfPassive = fPassive;
	}

	public void setPort(int iPort)
	{
		miPort = iPort;
	}

	public void setTimeout(long lTimeout)
	{
		mlTimeout = lTimeout;
	}

	public void setWireEncoding(String strEncoding)
	{
		mstrWireEncoding = strEncoding;
	}

	public void upload(byte[] rgb, String strPath, boolean fAppend) throws FtpException
	{
		upload(new ByteArrayInputStream(rgb), strPath, fAppend, rgb.length);
	}

	public void upload(File file, String strName) throws FtpException
	{
		try (InputStream input = new FileInputStream(file))
		{
			upload(input, strName, false, file.length());
		}
		catch (IOException e)
		{
			throw failure("STOR " + strName, e);
		}
	}

	public void upload(InputStream input, String strPath, boolean fAppend) throws FtpException
	{
		upload(input, strPath, fAppend, -1);
	}

	/**
	 * @param lTotal the size to report in progress events, -1 when unknown
	 */
	private void upload(InputStream input, String strPath, boolean fAppend, long lTotal) throws FtpException
	{
		try (OutputStream output = getOutputStream(strPath, 0, fAppend))
		{
			copy(input, output, FtpProgressEvent.UPLOAD, lTotal);
		}
		catch (IOException e)
		{
			throw failure("STOR " + strPath, e);
		}
		fire(l -> l.upload(new FtpUploadEvent(this)));
	}

	/**
	 * Uploads the local folder, with all its content, into the current remote folder.
	 */
	public void uploadDir(File fileDir) throws FtpException
	{
		String strDirOld = getDir();
		File[] rgfile = fileDir.listFiles();

		makeDirRecursive(fileDir.getName());
		setDir(fileDir.getName());
		try
		{
			for (File file : rgfile == null ? new File[0] : rgfile)
			{
				if (file.isDirectory())
					uploadDir(file);
				else
					upload(file, file.getName());
			}
		}
		finally
		{
			setDir(strDirOld);
		}
	}
}

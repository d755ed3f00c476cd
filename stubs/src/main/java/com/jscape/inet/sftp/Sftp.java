// Stand-in for the Sftp client class of the commercial JSCAPE SFTP library (com.jscape.inet.sftp); it does the work on
// JSch (com.jcraft.jsch) and fires the library's events to its listeners. Like a client without a known-hosts file,
// it accepts the server's host key unchecked.
package com.jscape.inet.sftp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jscape.inet.ftp.FtpProgressEvent;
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
import com.jscape.inet.sftp.events.SftpUploadEvent;
import com.jscape.inet.ssh.util.SshParameters;

/**
 * An SFTP client. Remote paths are absolute or relative to the current directory.
 */
public class Sftp
{
	private final SshParameters mparams;
	private final List<SftpListener> mlstListener = new CopyOnWriteArrayList<>();
	private int miUploadBlockSize = 32768;
	private int miDownloadBlockSize = 32768;
	private boolean mfDebug;
	private PrintStream mstreamDebug;
	private File mfileLocalDir;
	private Session msession;
	private ChannelSftp mchannel;

	public Sftp(SshParameters params)
	{
		mparams = params;
	}

	private interface SftpCall<T>
	{
		T call(ChannelSftp channel) throws Exception;
	}

	public void addSftpListener(SftpListener listener)
	{
		mlstListener.add(listener);
	}

	public void connect() throws SftpException
	{
		int iTimeout = (int) mparams.getConnectionTimeout();
		String strPassword = mparams.getPassword() == null ? "" : mparams.getPassword();
		Session session = null;

		debug("connect " + mparams.getUser() + "@" + mparams.getHost() + ":" + mparams.getPort() + (mparams.getPrivateKey() == null ? "" : " with key " + mparams.getPrivateKey()));
		try
		{
			JSch jsch = new JSch();
			if (mparams.getPrivateKey() != null)
			{
				if (strPassword.isEmpty())
					jsch.addIdentity(mparams.getPrivateKey().getPath());
				else
					jsch.addIdentity(mparams.getPrivateKey().getPath(), strPassword);
			}
			session = jsch.getSession(mparams.getUser(), mparams.getHost(), mparams.getPort());
			if (mparams.getPrivateKey() == null)
				session.setPassword(strPassword);
			session.setConfig("StrictHostKeyChecking", "no");
			session.connect(iTimeout);
			ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect(iTimeout);
			msession = session;
			mchannel = channel;
		}
		catch (JSchException e)
		{
			if (session != null)
				session.disconnect();
			throw new SftpException("Could not connect to " + mparams.getHost() + ":" + mparams.getPort() + " (" + e.getMessage() + ")", e);
		}
		fire(l -> l.connected(new SftpConnectedEvent(this)));
	}

	private void copy(InputStream input, OutputStream output, int iMode, long lTotal) throws IOException
	{
		byte[] rgb = new byte[iMode == FtpProgressEvent.UPLOAD ? miUploadBlockSize : miDownloadBlockSize];
		long lDone = 0;
		int iRead;

		while ((iRead = input.read(rgb)) != -1)
		{
			output.write(rgb, 0, iRead);
			lDone += iRead;
			long lBytes = lDone;
			fire(l -> l.progress(new SftpProgressEvent(this, iMode, lBytes, lTotal)));
		}
	}

	private void debug(String strLine)
	{
		if (mfDebug && mstreamDebug != null)
			mstreamDebug.println(strLine);
	}

	public void deleteDir(String strName) throws SftpException
	{
		run("rmdir " + strName, c -> {
			c.rmdir(strName);
			return null;
		});
		fire(l -> l.deleteDir(new SftpDeleteDirEvent(this)));
	}

	public void deleteFile(String strName) throws SftpException
	{
		run("rm " + strName, c -> {
			c.rm(strName);
			return null;
		});
		fire(l -> l.deleteFile(new SftpDeleteFileEvent(this)));
	}

	public void disconnect()
	{
		if (mchannel == null)
			return;
		debug("disconnect");
		mchannel.disconnect();
		msession.disconnect();
		mchannel = null;
		msession = null;
		fire(l -> l.disconnected(new SftpDisconnectedEvent(this)));
	}

	/**
	 * Downloads the remote folder of that name, with all its content, into the local folder.
	 */
	public void downloadDir(String strName) throws SftpException
	{
		String strDirOld = getDir();
		File fileLocalOld = mfileLocalDir;
		File fileDir = new File(mfileLocalDir, strName);

		fileDir.mkdirs();
		setDir(strName);
		try
		{
			for (SftpFile file : Collections.list(getDirListing()))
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

	private void download(SftpFile file, File fileDir) throws SftpException
	{
		long lTime = System.currentTimeMillis();
		File fileLocal = new File(fileDir, file.getFilename());

		try (InputStream input = getInputStream(file.getFilename(), 0); OutputStream output = new FileOutputStream(fileLocal))
		{
			copy(input, output, FtpProgressEvent.DOWNLOAD, file.getFilesize());
		}
		catch (IOException e)
		{
			throw e instanceof SftpException ? (SftpException) e : new SftpException("get " + file.getFilename() + " failed (" + e.getMessage() + ")", e);
		}
		String strDir = getDir();
		fire(l -> l.download(new SftpDownloadEvent(this, file.getFilename(), strDir, fileLocal.getPath(), file.getFilesize(), System.currentTimeMillis() - lTime)));
	}

	private void fire(Consumer<SftpListener> event)
	{
		mlstListener.forEach(event);
	}

	public String getDir() throws SftpException
	{
		return run("pwd", c -> c.pwd());
	}

	/**
	 * Lists the current directory.
	 */
	public Enumeration<SftpFile> getDirListing() throws SftpException
	{
		List<SftpFile> lstFile = new ArrayList<>();

		for (ChannelSftp.LsEntry entry : run("ls", c -> c.ls(".")))
			lstFile.add(new SftpFile(entry.getFilename(), entry.getAttrs().getSize(), entry.getAttrs().isDir(), entry.getAttrs().getMTime() * 1000L));
		fire(l -> l.dirListing(new SftpListingEvent(this)));
		return Collections.enumeration(lstFile);
	}

	public Date getFileTimestamp(String strPath) throws SftpException
	{
		return run("stat " + strPath, c -> new Date(c.stat(strPath).getMTime() * 1000L));
	}

	public long getFilesize(String strPath) throws SftpException
	{
		return run("stat " + strPath, c -> c.stat(strPath).getSize());
	}

	/**
	 * @return the remote file's content from lOffset on
	 */
	public InputStream getInputStream(String strPath, long lOffset) throws SftpException
	{
		return run("get " + strPath, c -> c.get(strPath, null, lOffset));
	}

	/**
	 * @return a stream writing the remote file from lOffset on, or appending to it
	 */
	public OutputStream getOutputStream(String strPath, long lOffset, boolean fAppend) throws SftpException
	{
		return run("put " + strPath, c -> c.put(strPath, null, fAppend ? ChannelSftp.APPEND : ChannelSftp.OVERWRITE, lOffset));
	}

	public boolean isConnected()
	{
		return mchannel != null && mchannel.isConnected();
	}

	/**
	 * Makes the folder and any missing parent.
	 */
	public void makeDirRecursive(String strPath) throws SftpException
	{
		run("mkdir " + strPath, c -> {
			String strDir = strPath.startsWith("/") || "/".equals(c.pwd()) ? "" : c.pwd();

			for (String strPart : strPath.split("/"))
			{
				if (strPart.isEmpty())
					continue;
				strDir += "/" + strPart;
				try
				{
					c.stat(strDir);
				}
				catch (com.jcraft.jsch.SftpException e)
				{
					c.mkdir(strDir);
					fire(l -> l.createDir(new SftpCreateDirEvent(this)));
				}
			}
			return null;
		});
	}

	private <T> T run(String strWhat, SftpCall<T> call) throws SftpException
	{
		debug(strWhat);
		if (!isConnected())
			throw new SftpException(strWhat + ": not connected", null);
		try
		{
			return call.call(mchannel);
		}
		catch (Exception e)
		{
			debug("  failed: " + e.getMessage());
			throw new SftpException(strWhat + " failed (" + e.getMessage() + ")", e);
		}
	}

	/**
	 * SFTP always transfers bytes unchanged.
	 */
	public void setBinary()
	{
	}

	public void setDebug(boolean fDebug)
	{
		mfDebug = fDebug;
	}

	public void setDebugStream(PrintStream stream)
	{
		mstreamDebug = stream;
	}

	public void setDir(String strDir) throws SftpException
	{
		run("cd " + strDir, c -> {
			c.cd(strDir);
			return null;
		});
		fire(l -> l.changeDir(new SftpChangeDirEvent(this)));
	}

	public void setDownloadBlockSize(int iSize)
	{
		miDownloadBlockSize = iSize;
	}

	public void setLocalDir(File fileDir)
	{
		mfileLocalDir = fileDir;
	}

	/**
	 * JSch sizes its socket buffers itself; the value is not used.
	 */
	public void setReceiveBufferSize(int iSize)
	{
	}

	/**
	 * JSch sizes its socket buffers itself; the value is not used.
	 */
	public void setSendBufferSize(int iSize)
	{
	}

	public void setUploadBlockSize(int iSize)
	{
		miUploadBlockSize = iSize;
	}

	public void upload(byte[] rgb, String strPath, boolean fAppend) throws SftpException
	{
		upload(new ByteArrayInputStream(rgb), strPath, fAppend, rgb.length);
	}

	public void upload(File file, String strName) throws SftpException
	{
		try (InputStream input = new FileInputStream(file))
		{
			upload(input, strName, false, file.length());
		}
		catch (IOException e)
		{
			throw e instanceof SftpException ? (SftpException) e : new SftpException("put " + strName + " failed (" + e.getMessage() + ")", e);
		}
	}

	public void upload(InputStream input, String strPath, boolean fAppend) throws SftpException
	{
		upload(input, strPath, fAppend, -1);
	}

	/**
	 * @param lTotal the size to report in progress events, -1 when unknown
	 */
	private void upload(InputStream input, String strPath, boolean fAppend, long lTotal) throws SftpException
	{
		try (OutputStream output = getOutputStream(strPath, 0, fAppend))
		{
			copy(input, output, FtpProgressEvent.UPLOAD, lTotal);
		}
		catch (IOException e)
		{
			throw e instanceof SftpException ? (SftpException) e : new SftpException("put " + strPath + " failed (" + e.getMessage() + ")", e);
		}
		fire(l -> l.upload(new SftpUploadEvent(this)));
	}

	/**
	 * Uploads the local folder, with all its content, into the current remote folder.
	 */
	public void uploadDir(File fileDir) throws SftpException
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

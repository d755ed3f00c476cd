package se.obmevo.core.ftp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;

import com.jscape.inet.ftp.FtpDownloadEvent;
import com.jscape.inet.ftp.FtpException;
import com.jscape.inet.ftp.FtpFile;
import com.jscape.inet.ftp.FtpProgressEvent;
import com.jscape.inet.ftp.FtpUploadEvent;
import com.jscape.inet.sftp.SftpException;
import com.jscape.inet.sftp.SftpFile;

import se.obmevo.core.LUtil;

/**
 * A connection to a file server over FTP, FTPS or SFTP: its settings, its listeners, and the operations each protocol
 * implements. Remote paths are absolute or relative to the server's start folder. Set it up, then connect (the
 * operations also connect when needed) and always disconnect.
 */
public abstract class AFTPConnection
{
	private static final Logger LOGGER = Logger.getLogger(AFTPConnection.class.getName());

	private final List<DownloadListener> mlstDownloadListener = new CopyOnWriteArrayList<>();
	private final List<UploadListener> mlstUploadListener = new CopyOnWriteArrayList<>();
	private final List<FTPConnectionListener> mlstConnectionListener = new CopyOnWriteArrayList<>();
	private Logger mlogger;
	private final PrintStream mstreamDebug;
	private String mstrHost;
	private int miPort = 21;
	private String mstrUser;
	private String mstrPassword;
	private String mstrEncoding;
	private boolean mfPassive;
	private int miConnectionTimeout = 30000;
	private FTPTransferType mtransferType = FTPTransferType.AUTO;

	public AFTPConnection()
	{
		this(null, null);
	}

	/**
	 * @param logger where the connection logs, or null for this class's logger
	 * @param streamDebug where the protocol transcript goes, or null for none
	 */
	public AFTPConnection(Logger logger, PrintStream streamDebug)
	{
		mlogger = logger;
		mstreamDebug = streamDebug;
	}

	public void addDownloadListener(DownloadListener listener)
	{
		mlstDownloadListener.add(listener);
	}

	public void addFTPConnectionListener(FTPConnectionListener listener)
	{
		mlstConnectionListener.add(listener);
	}

	public void addUploadListener(UploadListener listener)
	{
		mlstUploadListener.add(listener);
	}

	public void connect() throws FtpException, SftpException
	{
		connectImpl();
	}

	protected abstract void connectImpl() throws FtpException, SftpException;

	public abstract boolean createFolder(String strPath) throws SftpException, FtpException;

	/**
	 * Deletes a file, or a folder with all its content.
	 */
	public abstract void deleteFile(String strPath) throws FtpException, ParseException, SftpException;

	public abstract void deleteFiles(List<String> lstPath) throws FtpException, ParseException, SftpException;

	public void disconnect()
	{
		disconnectImpl();
	}

	protected abstract void disconnectImpl();

	/**
	 * Downloads a file, or a folder with all its content, under the local folder at the remote path.
	 *
	 * @return the local file or folder
	 */
	public abstract File downloadFile(String strPath, File fileDownload) throws FtpException, SftpException;

	protected void fireConnectionEstablished()
	{
		mlstConnectionListener.forEach(l -> l.ftpConnectionEstablished(this));
	}

	protected void fireConnectionLost()
	{
		mlstConnectionListener.forEach(l -> l.ftpConnectionLost(this));
	}

	protected void fireDownloadFinished(FtpDownloadEvent evt)
	{
		mlstDownloadListener.forEach(l -> l.downloadFinished(this, evt));
	}

	protected void fireDownloadProgress(FtpProgressEvent evt)
	{
		mlstDownloadListener.forEach(l -> l.downloadProgress(this, evt));
	}

	protected void fireDownloadStarted(String strPath)
	{
		mlstDownloadListener.forEach(l -> l.downloadStarted(this, strPath));
	}

	protected void fireUploaded(FtpUploadEvent evt)
	{
		mlstUploadListener.forEach(l -> l.uploaded(evt));
	}

	protected void fireUploadProgress(FtpProgressEvent evt)
	{
		mlstUploadListener.forEach(l -> l.uploadProgress(evt));
	}

	/**
	 * Turns "\" into "/", folds repeated slashes and drops a trailing one: "\in//sub/" gives "/in/sub".
	 */
	protected String fixPath(String strPath)
	{
		String str = strPath == null ? "" : strPath.replace('\\', '/').replaceAll("/{2,}", "/");

		return str.length() > 1 && str.endsWith("/") ? str.substring(0, str.length() - 1) : str;
	}

	public void fromXML(Element elRoot) throws XPathExpressionException, IllegalArgumentException
	{
		setHost(elRoot.getAttribute("host"));
		setPort(Integer.parseInt(elRoot.getAttribute("port")));
		setUser(elRoot.getAttribute("user"));
		setEncoding(elRoot.getAttribute("encoding"));
		setPassive(Boolean.parseBoolean(elRoot.getAttribute("passive")));
		setConnectionTimeout(Integer.parseInt(elRoot.getAttribute("timeout")));
		setTransferType(FTPTransferType.parse(elRoot.getAttribute("transferType")));
	}

	public abstract String getChecksum(String strPath) throws FtpException, SftpException;

	public int getConnectionTimeout()
	{
		return miConnectionTimeout;
	}

	protected PrintStream getDebugStream()
	{
		return mstreamDebug;
	}

	public String getEncoding()
	{
		return mstrEncoding;
	}

	/**
	 * Looks the item up in its folder's listing.
	 *
	 * @throws FtpException if the folder holds no item of that name
	 */
	protected LFtpFile getFileImpl(String strPath) throws FtpException, SftpException
	{
		String strFixed = fixPath(strPath);
		String strName = strFixed.substring(strFixed.lastIndexOf('/') + 1);

		try
		{
			for (LFtpFile file : list(getFolder(strFixed)))
				if (strName.equals(file.getFileName()))
					return file;
		}
		catch (ParseException e)
		{
			throw new FtpException("Could not list the folder of " + strPath, e);
		}
		throw new FtpException("No such file or folder: " + strPath);
	}

	public abstract long getFileSize(String strPath) throws FtpException, SftpException;

	/**
	 * @return the folder part of a path: "/in" for "/in/a.txt", "/" for "/a.txt", "" for "a.txt"
	 */
	protected String getFolder(String strPath)
	{
		int i = strPath.lastIndexOf('/');

		return i < 0 ? "" : i == 0 ? "/" : strPath.substring(0, i);
	}

	public String getHost()
	{
		return mstrHost;
	}

	public String getPassword()
	{
		return mstrPassword;
	}

	public int getPort()
	{
		return miPort;
	}

	public FTPTransferType getTransferType()
	{
		return mtransferType;
	}

	/**
	 * @return the modification time in milliseconds
	 */
	public abstract long getTimestamp(String strPath) throws SftpException, FtpException;

	public String getUser()
	{
		return mstrUser;
	}

	/**
	 * @return true if a non-empty file is at the path
	 */
	public abstract boolean hasFile(String strPath) throws FtpException, SftpException;

	public abstract InputStream inputStream(String strPath) throws IOException;

	public abstract boolean isConnected();

	/**
	 * @return true when a protocol transcript is written
	 */
	protected boolean isDebug()
	{
		return mstreamDebug != null;
	}

	public boolean isPassive()
	{
		return mfPassive;
	}

	public abstract boolean isSSH();

	/**
	 * Lists a folder; a folder that cannot be listed gives an empty list.
	 */
	public List<LFtpFile> list(String strFolderPath) throws FtpException, ParseException, SftpException
	{
		String strFolder = strFolderPath == null ? "" : strFolderPath;
		List<LFtpFile> lstFile = new ArrayList<>();

		for (Object o : listImpl(strFolder))
		{
			if (o instanceof FtpFile)
				lstFile.add(new LFtpFile(this, strFolder, ((FtpFile) o).getFilename(), ((FtpFile) o).getFilesize(), ((FtpFile) o).isDirectory(), ((FtpFile) o).getTimestamp()));
			else
				lstFile.add(new LFtpFile(this, strFolder, ((SftpFile) o).getFilename(), ((SftpFile) o).getFilesize(), ((SftpFile) o).isDirectory(), ((SftpFile) o).getTimestamp()));
		}
		return lstFile;
	}

	/**
	 * @return the folder's entries as the protocol's client gives them, without "." and ".."
	 */
	protected abstract List<Object> listImpl(String strRemoteFolderPath) throws FtpException, ParseException, SftpException;

	protected void log(Level level, String strMessage)
	{
		(mlogger == null ? LOGGER : mlogger).log(level, strMessage);
	}

	protected void log(Level level, String strMessage, Throwable t)
	{
		(mlogger == null ? LOGGER : mlogger).log(level, strMessage, t);
	}

	protected void logDebug(String strLine)
	{
		if (mstreamDebug != null)
			mstreamDebug.println(strLine);
	}

	public abstract OutputStream outputStream(String strPath) throws IOException;

	public void removeDownloadListener(DownloadListener listener)
	{
		mlstDownloadListener.remove(listener);
	}

	public void removeFTPConnectionListener(FTPConnectionListener listener)
	{
		mlstConnectionListener.remove(listener);
	}

	public void removeUploadListener(UploadListener listener)
	{
		mlstUploadListener.remove(listener);
	}

	/**
	 * @param iTimeout in milliseconds, 0 for none
	 */
	public void setConnectionTimeout(int iTimeout)
	{
		miConnectionTimeout = iTimeout;
	}

	/**
	 * @param strEncoding the character set of the file names on the server, or null for the protocol's own
	 */
	public void setEncoding(String strEncoding)
	{
		mstrEncoding = strEncoding;
	}

	public void setHost(String strHost)
	{
		mstrHost = strHost;
	}

	public void setLogger(Logger logger)
	{
		mlogger = logger;
	}

	public void setPassive(boolean fPassive)
	{
		mfPassive = fPassive;
	}

	public void setPassword(String strPassword)
	{
		mstrPassword = strPassword;
	}

	public void setPort(int iPort)
	{
		miPort = iPort;
	}

	public void setTransferType(FTPTransferType type)
	{
		mtransferType = type;
	}

	public void setUser(String strUser)
	{
		mstrUser = strUser;
	}

	/**
	 * The connection's settings, without the password.
	 */
	public Element toXML()
	{
		Element elRoot = LUtil.getEmptyDocument("ftp-connection").getDocumentElement();

		elRoot.setAttribute("host", getHost() == null ? "" : getHost());
		elRoot.setAttribute("port", String.valueOf(getPort()));
		elRoot.setAttribute("user", getUser() == null ? "" : getUser());
		elRoot.setAttribute("encoding", getEncoding() == null ? "" : getEncoding());
		elRoot.setAttribute("passive", String.valueOf(isPassive()));
		elRoot.setAttribute("timeout", String.valueOf(getConnectionTimeout()));
		elRoot.setAttribute("transferType", mtransferType == null ? "" : mtransferType.getValue());
		return elRoot;
	}

	/**
	 * Hands the debug setting on to the protocol's client.
	 */
	protected abstract void updateDebug();

	/**
	 * Uploads each file, or folder with its content, to the folder at the same index, under the name at that index.
	 */
	public abstract List<Boolean> uploadFiles(List<File> vFile, List<String> vFolderPath, List<String> vName) throws IOException;

	/**
	 * Writes the stream to the remote path, making its folders; with iBytesPerUpload above 0 in parts of that size.
	 */
	public abstract void writeFile(InputStream input, String strPath, int iBytesPerUpload) throws SftpException, FtpException;
}

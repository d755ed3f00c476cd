package se.obmevo.core.ftp;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.util.UUID;
import java.util.logging.Logger;

import org.w3c.dom.Element;

import se.obmevo.IItemWrapper;
import se.obmevo.core.LUtil;

/**
 * A file or folder on a file server, as a folder listing of its connection gave it. The connection does not survive
 * serialization or XML: an item read back knows its path and attributes only.
 */
public class LFtpFile implements IItemWrapper, Serializable
{
	private static final long serialVersionUID = 1L;

	private transient AFTPConnection mconn;
	private String mstrParentPath;
	private String mstrName;
	private long mlLength;
	private boolean mfDirectory;
	private long mlLastModified;
	private String mstrPathFromRoot;
	private String mstrObjectID;

	/**
	 * An empty item, for fromXML.
	 */
	public LFtpFile()
	{
	}

	public LFtpFile(AFTPConnection conn, String strParentPath, String strName, long lLength, boolean fDirectory, long lLastModified)
	{
		mconn = conn;
		mstrParentPath = strParentPath;
		mstrName = strName;
		mlLength = lLength;
		mfDirectory = fDirectory;
		mlLastModified = lLastModified;
	}

	/**
	 * Disconnects the item's connection.
	 */
	public void close()
	{
		if (mconn != null)
			mconn.disconnect();
	}

	/**
	 * Deletes the item, a folder with all its content, on the server.
	 */
	public void deleteFile() throws IOException
	{
		if (mconn == null)
			throw new IOException("No connection to delete " + getFilePath() + " with");
		try
		{
			mconn.deleteFile(getFilePath());
		}
		catch (ParseException e)
		{
			throw new IOException("Could not delete " + getFilePath(), e);
		}
	}

	public long fileSize()
	{
		return mlLength;
	}

	@Override
	public void fromXML(Element elRoot)
	{
		mstrObjectID = elRoot.getAttribute("object-id");
		mstrParentPath = elRoot.getAttribute("parent");
		mstrName = elRoot.getAttribute("name");
		mlLength = Long.parseLong(elRoot.getAttribute("size"));
		mfDirectory = Boolean.parseBoolean(elRoot.getAttribute("dir"));
		mlLastModified = Long.parseLong(elRoot.getAttribute("lastMod"));
		mstrPathFromRoot = elRoot.hasAttribute("fromRoot") ? elRoot.getAttribute("fromRoot") : null;
	}

	/**
	 * @return the connection that listed the item, null for an item read from XML
	 */
	public AFTPConnection getConnection()
	{
		return mconn;
	}

	public String getFileName()
	{
		return mstrName;
	}

	/**
	 * @return the folder's path and the name: "/in/a.txt" in "/in", "a.txt" in the start folder ""
	 */
	public String getFilePath()
	{
		if (mstrParentPath == null || mstrParentPath.isEmpty())
			return mstrName;
		return mstrParentPath + (mstrParentPath.endsWith("/") ? "" : "/") + mstrName;
	}

	@Override
	public long getLastModified()
	{
		return mlLastModified;
	}

	@Override
	public long getLength()
	{
		return mlLength;
	}

	@Override
	public String getName()
	{
		return mstrName;
	}

	/**
	 * The ID is made once, from the path, time, size and a random part.
	 */
	@Override
	public String getObjectID()
	{
		if (mstrObjectID == null)
			mstrObjectID = "FTP " + getFilePath() + " (" + mlLastModified + " - " + mlLength + " b) - " + UUID.randomUUID().toString().substring(0, 5);
		return mstrObjectID;
	}

	/**
	 * @return the folder path as it was listed
	 */
	public String getParentFilePath()
	{
		return mstrParentPath;
	}

	/**
	 * @return the folder path below the watched root folder, or null if not set
	 */
	public String getPathFromRoot()
	{
		return mstrPathFromRoot;
	}

	public boolean isDirectory()
	{
		return mfDirectory;
	}

	@Override
	public boolean isWeakReference()
	{
		return false;
	}

	/**
	 * @return the modification time in milliseconds
	 */
	public long lastModified()
	{
		return mlLastModified;
	}

	/**
	 * Sets where the item's connection logs.
	 */
	public void setLogger(Logger logger)
	{
		if (mconn != null)
			mconn.setLogger(logger);
	}

	@Override
	public void setObjectID(String strObjectID)
	{
		mstrObjectID = strObjectID;
	}

	public void setPathFromRoot(String strPathFromRoot)
	{
		mstrPathFromRoot = strPathFromRoot;
	}

	@Override
	public String toString()
	{
		return "[FTP file] " + getFilePath();
	}

	@Override
	public Element toXML() throws IOException
	{
		Element elRoot = LUtil.getEmptyDocument("LFtpFile").getDocumentElement();

		elRoot.setAttribute("object-id", getObjectID());
		elRoot.setAttribute("parent", mstrParentPath == null ? "" : mstrParentPath);
		elRoot.setAttribute("name", mstrName);
		elRoot.setAttribute("size", String.valueOf(mlLength));
		elRoot.setAttribute("dir", String.valueOf(mfDirectory));
		elRoot.setAttribute("lastMod", String.valueOf(mlLastModified));
		if (mstrPathFromRoot != null)
			elRoot.setAttribute("fromRoot", mstrPathFromRoot);
		return elRoot;
	}
}

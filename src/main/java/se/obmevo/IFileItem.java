/*
 * Declares what the workflows need from a file or folder beyond IItemWrapper's identity and XML
 * form: path and name queries, tests for existence, type, readability and visibility, size and
 * modification time, listing of children, folder creation, deletion, and output streams. The
 * copyWith methods and getCopy each return an IFileItem, and getLocalFile returns a java.io.File.
 */
package se.obmevo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A file or folder item, local or remote, with the file operations the workflows use.
 */
public interface IFileItem extends IItemWrapper {
	public IFileItem appendFileName(String strFileName);

	public boolean canRead();

	public IFileItem copyWithFileName(String strName);

	public IFileItem copyWithParent();

	public IFileItem copyWithParentFilePath(String strParentPath);

	public IFileItem copyWithParentFilePathAndName(String strParentPath, String strFileName);

	public boolean deleteFile();

	public boolean fileExists();

	public long fileSize();

	public IFileItem getCopy();

	public String getFileName();

	public String getFilePath();

	public File getLocalFile();

	public String getParentFileName();

	public String getParentFilePath();

	public boolean isDirectory();

	public boolean isFile();

	public boolean isHidden();

	public boolean isInCloud();

	public long lastModified();

	public IFileItem[] listFiles();

	public boolean mkdirs();

	/**
	 * Throws IOException, so a caller must handle a failure to open the stream and must close the
	 * stream it gets.
	 */
	public OutputStream outputStream(boolean fAppend) throws IOException;

	public void setLastModifiedTime(long lTime);
}

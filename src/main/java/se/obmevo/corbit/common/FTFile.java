package se.obmevo.corbit.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.logging.Level;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.FileItemLocalListener;
import se.obmevo.IFileItem;
import se.obmevo.core.LUtil;
import se.obmevo.core.ftp.LFtpFile;

/**
 * Wraps a java.io.File. The file and the output stream are transient, so only the object id and
 * the path from root survive Java serialization. After deserializing, getFile() is null until
 * fromXML sets it.
 */
public class FTFile implements IFileTrainFileItem {
	private static final long serialVersionUID = 1L;

	private transient File mfile;
	private String mstrObjectID;

	private transient FileOutputStream moutput;		// for creating an output stream to a local (transient) file object

	public String mstrPathFromRoot;		// used mainly on remote uploading so that correct local folder structure can be recreated

	private transient LFtpFile mfileFTP;	// the FTP file this is the local copy of, null for other files

	/**
	 * This leaves the file null, and listFiles is the only method that checks for that. Set a file
	 * or call fromXML before using anything else.
	 */
	public FTFile() {

	}


	/**
	 * Child to the parent
	 */
	public FTFile(File fileParent, String child) {
		this(new File(fileParent, child));
	}


	/**
	 * Child to the parent folder
	 */
	public FTFile(String parent, String child) {
		this(new File(parent, child));
	}


	/**
	 * File of the path
	 * @param path
	 */
	public FTFile(String path) {
		this(new File(path));
	}


	public FTFile(File file) {
		this.mfile = file;
	}


	public void addLocalFileListener(FileItemLocalListener listener) {

	}


	@Override
	public FTFile appendFileName(String fileName) {
		return new FTFile(this.getPath(), fileName);
	}


	public boolean canExecute() {
		return this.getFile().canExecute();
	}


	@Override
	public boolean canRead() {
		return this.getFile().canRead();
	}


	public boolean canWrite() {
		return this.getFile().canWrite();
	}


	/**
	 * Flush and close failures are swallowed. The field is always cleared, so the next
	 * outputStream call opens a fresh stream.
	 */
	public void closeOutputStream() {
		if (this.moutput != null) {
			try {
				this.moutput.flush();
			} catch (Exception e) {

			}
			try {
				this.moutput.close();
			} catch (Exception e) {

			}
		}
		this.moutput = null;
	}


	/** Returns a new file item in the same parent folder but with a new name
	 * 
	 * @param name
	 * @return
	 */
	@Override
	public FTFile copyWithFileName(String name) {
		return new FTFile(this.getParentFile(), name);
	}


	/**
	 * Returns a new file item for the parent folder of this file item
	 * 
	 */
	@Override
	public FTFile copyWithParent() {
		return new FTFile(this.getParentFile().getPath());
	}


	/**
	 * Returns a copy of this file item but with a new parent folder, not just this file item
	 */
	@Override
	public FTFile copyWithParentFilePath(String parentPath) {
		// A directory keeps only the new parent path, because a child of "" resolves to the parent
		// itself. A file keeps its name: /a/b.txt with parentPath /x gives /x/b.txt.
		return new FTFile(new File(parentPath, this.isDirectory() ? "" : this.getFileName()).getPath());
	}


	/** Returns a new file item with a new parent folder and a new name (or the parent folder itself if no name is given)
	 * 
	 */
	@Override
	public FTFile copyWithParentFilePathAndName(String parentPath, String fileName) {
		File fileParent = null;

		// A null or empty name yields parentPath itself.
		if (fileName != null && fileName.length() > 0) fileParent = new File(parentPath, fileName);
		else fileParent = new File(parentPath);

		return new FTFile(fileParent.getPath());
	}


	private FileOutputStream createOutputStream(File file, boolean fAppend) throws FileNotFoundException {

		// 3 alpha chars or more...
		if (LUtil.getAlphaCharacterCount(file == null ? "" : file.getPath(), 3) < 3) throw new FileNotFoundException("creation of output stream prevented due to possible error for path " + file);

		return new FileOutputStream(file, fAppend);
	}


	public boolean deleteFile() {
		return LUtil.delete(this.getFile(), null);
	}


	@Override
	public boolean fileExists() {
		return this.getFile().exists();
	}


	@Override
	public long fileSize() {
		return this.getFile().length();
	}

	@Override
	public void fromXML(Element elRoot) {
		String strObjectID = null;

		// object id
		try {
			strObjectID = (String)LUtil.getXPathResult(elRoot, "./@object-id", null, XPathConstants.STRING);
		} catch (XPathExpressionException | IllegalArgumentException e) {

		}

		// A missing or empty attribute leaves the current id, which is otherwise generated on
		// first use.
		if (strObjectID != null && !strObjectID.isEmpty()) this.setObjectID(strObjectID);

		// file
		try {
			// An XPath string of a missing node is "", so a missing path element gives new
			// File("") rather than null.
			this.mfile = new File((String)LUtil.getXPathResult(elRoot, "./path", null, XPathConstants.STRING));
		} catch (Exception e) {

		}

		// path from root
		try {
			this.setPathFromRoot((String)LUtil.getXPathResult(elRoot, "./path/@fromRoot", null, XPathConstants.STRING));
		} catch (Exception e) {

		}
	}


	@Override
	public FTFile getCopy() {
		return new FTFile(this.getPath());
	}


	/**
	 * The FTP file this file is the local copy of, null for other files.
	 */
	public LFtpFile getFTPFile() {
		return this.mfileFTP;
	}


	public File getFile() {
		return this.mfile;
	}


	@Override
	public String getFileName() {
		return this.getName();
	}


	@Override
	public String getFilePath() {
		// Every backslash becomes a forward slash, so C:\a\b reads C:/a/b.
		return this.getPath().replaceAll("[\\\\]", "/");
	}


	@Override
	public long getLastModified() {
		return this.lastModified();
	}


	public long getLength() {
		return this.getFile().length();
	}


	@Override
	public File getLocalFile() {
		return this.getFile();
	}


	@Override
	public String getName() {
		return this.getFile().getName();
	}


	@Override
	public String getObjectID() {
		// The id is built once and cached, so later changes to the file do not alter it. A missing
		// file gives, for example, "File a.pdf (0 - 0 b) - 3f2a9", with the last part taken from 5
		// random UUID characters.
		if (this.mstrObjectID == null) this.mstrObjectID = "File " + this.getName() + " (" + this.lastModified() + " - " + this.getLength() + " b)" + " - " + UUID.randomUUID().toString().substring(0, 5);

		return this.mstrObjectID;
	}


	public String getParent() {
		return this.getFile().getParent();
	}


	public File getParentFile() {
		return this.getFile().getParentFile();
	}


	@Override
	public String getParentFileName() {
		return this.getParent();
	}


	@Override
	public String getParentFilePath() {
		return this.getParentFile().getPath();
	}


	public String getPath() {
		return this.getFile().getPath();
	}


	public String getPathFromRoot() {
		return this.mstrPathFromRoot == null ? "" : this.mstrPathFromRoot;
	}


	public boolean hasLocalFile() {
		return this.fileExists();
	}


	/**
	 * Returns null instead of throwing for directories and missing files. The caller owns the
	 * stream and must close it.
	 */
	public InputStream inputStream() {
		if (this.isFile() && this.fileExists()) {
			try {
				return new FileInputStream(this.getFile());
			} catch (FileNotFoundException e) {
				LUtil.log(Level.SEVERE, "Could not create input stream for " + this, e);
			}
		}

		return null;
	}


	@Override
	public boolean isDirectory() {
		return this.getFile().isDirectory();
	}


	public boolean isFile() {
		return this.getFile().isFile();
	}


	public boolean isHidden() {
		return LUtil.isHidden(this.getFile());
	}


	@Override
	public boolean isInCloud() {
		return false;
	}


	public boolean isSameFile(IFileItem file) {
		return this.equals(file) || (file != null && !file.isInCloud() && this.getFile() != null && this.getFile().equals(file.getLocalFile()));
	}


	@Override
	public boolean isWeakReference() {
		return false;
	}


	@Override
	public long lastModified() {
		return this.getFile().lastModified();
	}


	public String[] listFileNames() {
		return this.getFile().list();
	}


	public IFileItem[] listFiles() {
		File[] rgfile = this.getFile() == null ? new File[0] : this.getFile().listFiles();
		// listFiles returns null for non-folders and on I/O errors. An empty array is substituted
		// so callers can always iterate.
		if (rgfile == null) rgfile = new File[0];		// not a folder or not readable

		// switch to FILEITEM array 
		IFileItem[] rgData = new IFileItem[rgfile.length];
		for (int i = 0, iM = rgfile.length; i < iM; i++) rgData[i] = new FTFile(rgfile[i]);
		rgfile = null;

		return rgData;
	}


	/** Creates the folder including any missing parent folders
	 * 
	 */
	@Override
	public boolean mkdirs() {
		return this.getFile().mkdirs();
	}


	public OutputStream outputStream(boolean fAppend) throws IOException {
		// Only one stream is held per instance. Opening another closes the previous one first.
		if (this.moutput != null) this.closeOutputStream();		// just in case...

		try {
			this.moutput = this.createOutputStream(this.getFile(), fAppend);
		} catch (Exception e) {
			this.moutput = null;
			LUtil.log(Level.SEVERE, "Could not create output stream for " + this, e);
		}

		// Every failure, including the path guard, surfaces as IOException; the cause is only
		// logged.
		if (this.moutput == null) throw new IOException("Could not create output stream for " + this.toString());

		return this.moutput;
	}


	public void removeLocalFileListener(FileItemLocalListener listener) {

	}


	public boolean renameTo(IFileItem file) {
		// Cloud targets are refused without attempting a rename.
		if (!file.isInCloud() && this.getFile().renameTo(file.getLocalFile())) return true;

		return false;
	}


	public void setLastModifiedTime(long time) {
		this.getFile().setLastModified(time);
	}


	public void setFTPFile(LFtpFile fileFTP) {
		this.mfileFTP = fileFTP;
	}


	@Override
	public void setObjectID(String objectId) {
		this.mstrObjectID = objectId;
	}


	public void setPathFromRoot(String pathFromRoot) {
		this.mstrPathFromRoot = pathFromRoot;
	}


	@Override
	public String toString() {
		return "[File] " + this.getFilePath();		// "\\" -> "/"
	}


	/**
	 * Returns the FT version of this file item as a xml doc element; the other way around is "fromXML"
	 * @throws IOException
	 */
	@Override
	public Element toXML() throws IOException {
		Document doc = LUtil.getEmptyDocument("FTFile");	// not to be confused with doc for XML files
		Element elRoot = doc.getDocumentElement();
		Element elTmp = null;

		elRoot.setAttribute("object-id", this.getObjectID());

		// path
		elTmp = doc.createElement("path");
		// The fromRoot attribute is always written and is empty when unset, matching what fromXML
		// reads back.
		elTmp.setAttribute("fromRoot", this.getPathFromRoot() == null ? "" : this.getPathFromRoot());
		elTmp.appendChild(doc.createTextNode(this.getPath()));
		elRoot.appendChild(elTmp);

		// last modified
		elTmp = doc.createElement("lastMod");
		elTmp.appendChild(doc.createTextNode(this.lastModified() + ""));
		elRoot.appendChild(elTmp);

		// size (length)
		elTmp = doc.createElement("size");
		elTmp.appendChild(doc.createTextNode(this.getLength() + ""));
		elRoot.appendChild(elTmp);



		return elRoot;
	}


	/**
	 * Overwrites this file with everything read from input until end of stream and returns the
	 * byte count. The input stream is left open for the caller.
	 */
	public long writeFile(InputStream input) throws IOException {
		OutputStream output = null;
		byte[] rgb = null;
		boolean fRun = true;
		int iRead = 0;
		long lTot = 0;

		// writing
		output = this.outputStream(false);
		// This is 1,024,000 bytes, which is 1000 KiB read per call.
		rgb = new byte[1024000];	// ~1 mb

		try {
			while (fRun) {
				iRead = input.read(rgb);
				if (iRead == -1) {
					fRun = false;
					break;
				}
				// putting input into this file
				lTot += iRead;
				output.write(rgb, 0, iRead);
			}
		} finally {
			// transfer completed, closing stream
			this.closeOutputStream();
		}
		output = null;
		rgb = null;

		return lTot;
	}
}

/*
 * Handles an upload request by moving the requester's received files into a file folder and
 * gathering prefixed request parameters into one corbit-upload XML document saved in a data
 * folder. executeImpl builds the document first, then moves the files, then writes the XML either
 * once per file or once overall. It then answers with a redirect, a forward or the string 1.
 * getFolderInRoot keeps both folders under the servlet root, and isPathOnServer limits redirect
 * and forward targets.
 */
package se.obmevo.corbit.server.www.requesthandler;

import jakarta.servlet.ServletException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.corbit.server.www.CorbitServlet;
import se.obmevo.util.FileUtil;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

public class UnofficialAPIUpload extends AFTRequest {
	@Override
	public void executeImpl() throws IOException, TransformerException {
		log(Level.FINER, "Uploads files and/or data to Corbit");
		
		Document doc = StringUtil.getEmptyDocument("corbit-upload");
		// Both folders default to the same upload folder under the servlet root, and
		// getFolderInRoot throws IOException for either before anything is written.
		String strUploadFolderFile = getParameter("uploadFolderFile", new File(CorbitServlet.getRootFolder(), "upload").getPath());
		String strUploadFolderData = getParameter("uploadFolderData", new File(CorbitServlet.getRootFolder(), "upload").getPath());
		File fileUploadFolderFile = getFolderInRoot(strUploadFolderFile);
		File fileUploadFolderData = getFolderInRoot(strUploadFolderData);
		File fileDest = null;
		String strFirstFileStem = null;
		String strFileName = null;
		boolean fUploadOneDataFilePerFile = "true".equals(getParameter("uploadDataPerFile", "false"));
		boolean fDataNameAsFile = "true".equals(getParameter("uploadDataNameAsFile", "false"));
		boolean fHasData = false;
		boolean fHasFile = false;
		
		// Each prefix is stripped to give the name, so data-tag-title=Report adds a title element
		// with text Report under the root.
		for (String strKey : getParameterKeys()) {
			if (strKey.startsWith("data-parameter-")) {
				doc.getDocumentElement().setAttribute(strKey.substring("data-parameter-".length()), this.getParameter(strKey, ""));
				fHasData = true;
			}
			if (strKey.startsWith("data-tag-")) {
				Element el = doc.createElement(strKey.substring("data-tag-".length()));
				el.appendChild(doc.createTextNode(this.getParameter(strKey, "")));
				doc.getDocumentElement().appendChild(el);
				el = null;
				fHasData = true;
			}
			if (strKey.startsWith("data-xml-")) {
				Element	el = doc.createElement(strKey.substring("data-xml-".length()));
				// The value is parsed as its own document, so its root must be adopted before it
				// can be appended to doc.
				Element elSub = StringUtil.getXMLDocument(this.getParameter(strKey, "")).getDocumentElement();
				el.appendChild(doc.adoptNode(elSub));
				doc.getDocumentElement().appendChild(el);
				el = null;
				elSub = null;
				fHasData = true;
			}
		}
		
		fileUploadFolderFile.mkdirs();
		fileUploadFolderData.mkdirs();
		
		log(Level.FINER, LogUtil.wrapCollapsible("File count: "+this.getRequester().getUploadedFiles().size(),
				StringUtil.mapToHTMLTable(this.getRequester().getUploadedFiles())));
		
		for (File fileUpload : this.getRequester().getUploadedFiles().values()) {
			fHasFile = true;
			// The stem of the first file the loop visits names the single data file below.
			if (strFirstFileStem == null) strFirstFileStem = StringUtil.fileStem(fileUpload.getName());
			fileDest = new File(fileUploadFolderFile, fileUpload.getName());
			FileUtil.move(fileUpload, fileDest);
			log(Level.FINER, "Saved "+fileDest.getPath()+" ("+fileDest.length()+" bytes)");
			
			if (fHasData && fUploadOneDataFilePerFile) {
				// Each file gets a copy of the whole XML, so a.pdf gives a.xml.
				strFileName = StringUtil.fileStem(fileUpload.getName()) + ".xml";
				fileDest = new File(fileUploadFolderData, strFileName);
				FileUtil.writeFileBytes(fileDest, StringUtil.formatXML(doc).getBytes(), false);
				log(Level.FINER, "Wrote data XML "+fileDest.getPath()+" ("+fileDest.length()+" bytes)");
			}
		}
		
		// A single data file is written when data is not stored per file, or when no file was uploaded
		if (fHasData && (! fUploadOneDataFilePerFile || ! fHasFile)) {
			// With uploadDataNameAsFile on and a file present, photo.jpg gives photo.xml;
			// otherwise each request gets a random UUID name.
			strFileName = (fDataNameAsFile && fHasFile ? strFirstFileStem : UUID.randomUUID()) + ".xml";
			
			fileDest = new File(fileUploadFolderData, strFileName);
			FileUtil.writeFileBytes(fileDest, StringUtil.formatXML(doc).getBytes(), false);
			log(Level.FINER, "Wrote data XML "+fileDest.getPath()+" ("+fileDest.length()+" bytes)");
		}
		
		try {
			// A redirect target takes precedence over a forward target. A ServletException is only
			// logged, and saved files stay in place.
			if (isPathOnServer(this.getParameter("responseRedirect", ""))) {
				this.getRequester().responseRedirect(this.getParameter("responseRedirect", ""));
			} else if (isPathOnServer(this.getParameter("responseForward", ""))) {
				this.getRequester().responseForward(this.getParameter("responseForward", ""));
			} else {
				this.getRequester().responseString("1", null);
			}
		} catch (ServletException e) {
			log(Level.SEVERE, "Could not send response", e);
		}
		
		doc = null;
		strUploadFolderFile = null;
		strUploadFolderData = null;
		fileUploadFolderFile = null;
		fileUploadFolderData = null;
		fileDest = null;
		strFirstFileStem = null;
		strFileName = null;
	}
	
	private static File getFolderInRoot(String strFolder) throws IOException {
		File fileRoot = new File(CorbitServlet.getRootFolder(), ".").getCanonicalFile();
		// Canonical forms resolve .. and symbolic links, and Path.startsWith compares whole name
		// elements, so root /srv/a does not contain /srv/ab. A relative value resolves against the
		// working directory.
		File fileFolder = new File(strFolder).getCanonicalFile();
		if (! fileFolder.toPath().startsWith(fileRoot.toPath())) {
			throw new IOException("Folder is outside the root folder: " + strFolder);
		}
		return fileFolder;
	}
	
	/**
	 * A redirect or forward target stays on this server: a non-empty path without scheme or host.
	 */
	private static boolean isPathOnServer(String strTarget) {
		try {
			return ! strTarget.isEmpty() && ! strTarget.startsWith("//") && new URI(strTarget).getScheme() == null;
		} catch (URISyntaxException e) {
			return false;
		}
	}
}

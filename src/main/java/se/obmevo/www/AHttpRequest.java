/*
 * Wraps one servlet call for the program's request handlers. The constructor reads every form
 * field and uploaded file up front, from multipart bodies through commons-fileupload or else from
 * the servlet's parameter map, so the getters only read stored maps. Subclasses supply the logger,
 * command and session ID; the logger is made on first use and the session ID goes into each
 * application XML answer. The response methods write straight to the servlet response. release()
 * drops the logger by this call's ID and deletes the upload folders.
 */
package se.obmevo.www;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.util.Streams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.LogListener;
import se.obmevo.core.LUtil;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

/**
 * One call to the web server: its parameters (form fields, also from multipart posts), the files
 * uploaded with it, its own logger, and the answers. An application answer is
 * <pre>
 * &lt;ServerResponse&gt;&lt;ServerResponseHeader result="0" sid=".."/&gt;&lt;ServerResponseBody&gt;...&lt;/ServerResponseBody&gt;&lt;notificationList&gt;...&lt;/notificationList&gt;&lt;/ServerResponse&gt;
 * </pre>
 */
public abstract class AHttpRequest implements LogListener, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, as are the response and logger, so they are not written when the object is
	 * serialized.
	 */
	private final transient HttpServletRequest mrequest;
	private final transient HttpServletResponse mresponse;
	private final long mlTimeCreated = System.currentTimeMillis();
	/**
	 * A random UUID per call, returned by getLoggerID and handed to LogUtil.removeLogger on
	 * release.
	 */
	private final String mstrLoggerID = UUID.randomUUID().toString();
	/**
	 * Insertion-ordered; a repeated field name replaces the earlier value but keeps its first
	 * position.
	 */
	private final Map<String, String> mmapParameter = new LinkedHashMap<>();
	/**
	 * Each uploaded file sits in a temporary folder of its own, which release() deletes.
	 */
	private final Map<String, File> mmapUploadedFile = new LinkedHashMap<>();
	private final Map<String, Object> mmapSession = new HashMap<>();
	private transient Logger mlogger;
	/**
	 * Kept apart from mlogger being null, since createLogger may return null; the flag keeps
	 * createLogger to one call.
	 */
	private boolean mfLoggerCreated;

	public AHttpRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		mrequest = request;
		mresponse = response;
		// Reading happens here, so the body is consumed before any subclass constructor code runs,
		// and an upload error fails construction.
		readParameters();
	}

	private void readParameters() throws FileUploadException, IOException {
		String strContentType = mrequest.getContentType();
		// Case-insensitive, so "Multipart/form-data; boundary=x" streams the parts; a null content
		// type falls to the parameter map.
		if (strContentType != null && strContentType.toLowerCase().startsWith("multipart/")) {
			// The streaming iterator yields each part once, in body order, and each part's stream
			// is closed before the next.
			FileItemIterator iterator = new FileUpload().getItemIterator(new JakartaRequestContext(mrequest));
			while (iterator.hasNext()) {
				FileItemStream item = iterator.next();
				try (InputStream input = item.openStream()) {
					if (item.isFormField()) {
						// Field text is decoded as UTF-8 whatever charset the part declares.
						mmapParameter.put(item.getFieldName(), Streams.asString(input, StandardCharsets.UTF_8.name()));
					} else if (item.getName() != null && !item.getName().isEmpty()) {
						// Parts with no client file name are skipped. The unique temporary name
						// becomes a folder, deleted and remade as a directory, so the file keeps
						// its client name inside it.
						File folder = LUtil.createTempFile("L-upload", "");
						folder.delete();
						folder.mkdirs();
						// Keeps only the last path segment of the client's name, e.g.
						// "dir/photo.jpg" becomes "photo.jpg".
						File file = new File(folder, new File(item.getName()).getName());
						Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
						mmapUploadedFile.put(item.getFieldName(), file);
					}
				}
			}
		} else {
			for (Map.Entry<String, String[]> entry : mrequest.getParameterMap().entrySet()) {
				// Only the first value of a repeated parameter is kept, e.g. a=1&a=2 gives "1"; an
				// empty value array gives "".
				mmapParameter.put(entry.getKey(), entry.getValue().length > 0 ? entry.getValue()[0] : "");
			}
		}
	}

	/**
	 * The logger of this call, or null when it is not logged.
	 */
	public abstract Logger createLogger();

	public Logger getLogger() {
		if (!mfLoggerCreated) {
			mfLoggerCreated = true;
			mlogger = createLogger();
		}
		return mlogger;
	}

	public String getLoggerID() {
		return mstrLoggerID;
	}

	public String getParameter(String strKey, String strDefault) {
		String str = mmapParameter.get(strKey);
		// A field sent empty returns "", not the default; only an absent key gives strDefault.
		return str == null ? strDefault : str;
	}

	public Map<String, String> getParameters() {
		// A read-only view of the live map, not a copy.
		return Collections.unmodifiableMap(mmapParameter);
	}

	public HttpServletRequest getRequest() {
		return mrequest;
	}

	public abstract String getRequestCommand();

	public HttpServletResponse getResponse() {
		return mresponse;
	}

	/**
	 * The session's ID, sent back with each application answer.
	 */
	public abstract String getSessionID();

	/**
	 * Values kept for this call.
	 */
	public Object getSessionValue(String strKey) {
		return mmapSession.get(strKey);
	}

	public void setSessionValue(String strKey, Object value) {
		if (value == null) mmapSession.remove(strKey);
		else mmapSession.put(strKey, value);
	}

	/**
	 * Threads the call starts belong to the program's main thread group.
	 */
	public ThreadGroup getThreadGroup() {
		return LUtil.getMainThreadGroup();
	}

	public long getTimeCreated() {
		return mlTimeCreated;
	}

	/**
	 * The uploaded files by form field, kept in temporary files until release.
	 */
	public Map<String, File> getUploadedFiles() {
		// Returns the map itself, so a caller's changes affect what release() deletes.
		return mmapUploadedFile;
	}

	public void log(Level level, Object... rgMessage) {
		StringBuffer str = new StringBuffer();
		// The text built in the buffer and the Throwable returned by LogUtil.logMessages go on to
		// the three-argument log.
		Throwable t = LogUtil.logMessages(str, rgMessage);
		log(level, str.toString(), t);
	}

	/**
	 * Ends the call: its logger is closed and its uploaded files deleted.
	 */
	public void release() {
		LogUtil.removeLogger(getLoggerID());
		// Deletes the parent folder, since each upload got a folder of its own.
		for (File file : mmapUploadedFile.values()) LUtil.delete(file.getParentFile(), null);
		mmapUploadedFile.clear();
	}

	public void responseAppXML(int iResult) throws IOException {
		responseAppXML(iResult, null, null);
	}

	public void responseAppXML(int iResult, Element elBody) throws IOException {
		responseAppXML(iResult, elBody, null);
	}

	/**
	 * Answers with the result code, the body element and the notifications.
	 */
	public void responseAppXML(int iResult, Element elBody, LHttpNotification[] rgNotification) throws IOException {
		Document doc = StringUtil.getEmptyDocument("ServerResponse");
		Element elRoot = doc.getDocumentElement();
		Element elHeader = doc.createElement("ServerResponseHeader");
		elHeader.setAttribute("result", String.valueOf(iResult));
		// A null session ID is written as an empty sid attribute.
		elHeader.setAttribute("sid", getSessionID() == null ? "" : getSessionID());
		elRoot.appendChild(elHeader);
		Element elBodyRoot = doc.createElement("ServerResponseBody");
		// importNode copies the element deeply into this document, leaving the caller's element
		// where it was.
		if (elBody != null) elBodyRoot.appendChild(doc.importNode(elBody, true));
		elRoot.appendChild(elBodyRoot);
		Element elList = doc.createElement("notificationList");
		// Null entries are skipped; each notification builds its element in doc so it can be
		// appended here.
		if (rgNotification != null) for (LHttpNotification notification : rgNotification) if (notification != null) elList.appendChild(notification.toXML(doc));
		elRoot.appendChild(elList);
		try {
			responseString(StringUtil.formatXML(elRoot, true), "application/xml");
		} catch (TransformerException e) {
			// Transformer errors are rethrown as IOException, the one checked type this method
			// declares.
			throw new IOException("Could not write the response", e);
		}
	}

	/**
	 * A valid HTTP status (100-599) is answered as that status without body; any other code as
	 * an application answer with that result.
	 */
	public void responseCode(int iCode) throws IOException {
		// E.g. 404 sets that status and writes no body; 0 or 1000 become a ServerResponse with
		// result "0" or "1000".
		if (iCode >= 100 && iCode < 600) mresponse.setStatus(iCode);
		else responseAppXML(iCode, null);
	}

	public void responseForward(String strPath) throws ServletException, IOException {
		mrequest.getRequestDispatcher(strPath).forward(mrequest, mresponse);
	}

	public void responseJson(String strJson) throws IOException {
		responseString(strJson, "application/json");
	}

	public void responseRedirect(String strURL) throws IOException {
		mresponse.sendRedirect(strURL);
	}

	/**
	 * Answers with the text as UTF-8 of the content type (text/plain for null).
	 */
	public void responseString(String strText, String strContentType) throws IOException {
		// The length counts UTF-8 bytes, not characters: "é" is one char but two bytes. A null
		// text sends an empty body.
		byte[] rgb = (strText == null ? "" : strText).getBytes(StandardCharsets.UTF_8);
		mresponse.setContentType((strContentType == null ? "text/plain" : strContentType) + "; charset=UTF-8");
		mresponse.setContentLength(rgb.length);
		mresponse.getOutputStream().write(rgb);
		// flushBuffer commits the response, so status and headers cannot change afterwards.
		mresponse.flushBuffer();
	}

	/**
	 * The jakarta request as commons-fileupload reads it.
	 */
	private static class JakartaRequestContext implements RequestContext {
		private final HttpServletRequest mrequest;

		JakartaRequestContext(HttpServletRequest request) {
			mrequest = request;
		}

		@Override
		public String getCharacterEncoding() {
			return mrequest.getCharacterEncoding();
		}

		@Override
		public int getContentLength() {
			return mrequest.getContentLength();
		}

		@Override
		public String getContentType() {
			return mrequest.getContentType();
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return mrequest.getInputStream();
		}
	}
}

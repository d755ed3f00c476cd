package se.obmevo.core;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.obmevo.ChecksumType;
import se.obmevo.FolderManager;
import se.obmevo.IFileItem;
import se.obmevo.LogListener;
import se.obmevo.ProcessResponse;
import se.obmevo.external.AExternalToolManager;
import se.obmevo.external.IExternalTool;
import se.obmevo.log.ILogManager;
import se.obmevo.util.CommonUtil;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

/**
 * The shared library's static helpers: keyed application values with change listeners, logging
 * through the program's log manager, XML, strings and files.
 */
public class LUtil {
	public static final boolean WIN = System.getProperty("os.name", "").toLowerCase().startsWith("windows");

	private static final Map<String, Object> mmapValue = new ConcurrentHashMap<>();
	private static final PropertyChangeSupport msupport = new PropertyChangeSupport(LUtil.class);
	private static String mstrAppName = "";
	private static String mstrThreadNamePrefix = "";
	private static FolderManager mfolderManager;
	private static ILogManager mlogManager;
	private static AExternalToolManager mexternalToolManager;

	/*
	 * Application values
	 */

	public static void addPropertyChangeListener(String strKey, PropertyChangeListener listener) {
		msupport.addPropertyChangeListener(strKey, listener);
	}

	public static Object get(String strKey) {
		return strKey == null ? null : mmapValue.get(strKey);
	}

	public static void put(String strKey, Object value) {
		put(strKey, value, false);
	}

	/**
	 * Stores the value (null removes it); with fFire the key's listeners are told of the change.
	 */
	public static void put(String strKey, Object value, boolean fFire) {
		Object old = value == null ? mmapValue.remove(strKey) : mmapValue.put(strKey, value);
		if (fFire) msupport.firePropertyChange(strKey, old, value);
	}

	public static String getAppName() {
		return mstrAppName;
	}

	public static void init(String strAppName) {
		mstrAppName = strAppName == null ? "" : strAppName;
	}

	public static ThreadGroup getMainThreadGroup() {
		ThreadGroup group = (ThreadGroup) get("App.mainThreadGroup");
		return group == null ? Thread.currentThread().getThreadGroup() : group;
	}

	public static void setMainThreadGroup(ThreadGroup group) {
		put("App.mainThreadGroup", group);
	}

	public static String getThreadName(String strName) {
		return mstrThreadNamePrefix + strName;
	}

	public static void setThreadNamePrefix(String strPrefix) {
		mstrThreadNamePrefix = strPrefix == null ? "" : strPrefix;
	}

	public static void setExternalToolManager(AExternalToolManager manager) {
		mexternalToolManager = manager;
	}

	public static void setFolderManager(FolderManager manager) {
		mfolderManager = manager;
		LogUtil.setFolderManager(manager);
	}

	public static String getSystemEnvironmentValue(String strName) {
		String str = System.getenv(strName);
		return str == null || str.isEmpty() ? null : str;
	}

	/*
	 * Logging
	 */

	public static ILogManager getLogManager() {
		return mlogManager;
	}

	public static void setLogManager(ILogManager manager) {
		mlogManager = manager;
	}

	public static File getLogFolder() {
		return mfolderManager == null ? null : mfolderManager.getLogFolder();
	}

	public static boolean isLogging(Level level) {
		if (mlogManager != null) return mlogManager.isLogging(level);
		if (mfolderManager != null && mfolderManager.getLogLevel() != null) return level.intValue() >= mfolderManager.getLogLevel().intValue();
		return LogUtil.getCommonLogger().isLoggable(level);
	}

	public static void log(Level level, String strMessage) {
		log(level, strMessage, null);
	}

	public static void log(Level level, String strMessage, Throwable t) {
		if (mlogManager != null) mlogManager.log(level, strMessage, t);
		else LogUtil.getCommonLogger().log(level, strMessage, t);
	}

	/**
	 * Logs to a java.util.logging.Logger or a LogListener; other objects and null log nothing.
	 */
	private static void log(Object logger, Level level, String strMessage, Throwable t) {
		if (logger instanceof Logger) ((Logger) logger).log(level, strMessage, t);
		else if (logger instanceof LogListener) ((LogListener) logger).log(level, strMessage, t);
	}

	public static String logWrapCollapsible(String strTitle, String strContent) {
		return LogUtil.wrapCollapsible(strTitle, strContent);
	}

	public static String logWrapCollapsible(String strTitle, String strContent, Throwable t) {
		return LogUtil.wrapCollapsible(strTitle, strContent, t);
	}

	public static String logWrapDiv(Level level, String strMessage, Throwable t) {
		return LogUtil.wrapDiv(level, strMessage, t);
	}

	/**
	 * The stack of the calling thread as an HTML list.
	 */
	public static String getThreadStack() {
		StringBuilder sb = new StringBuilder("<ul>");
		for (StackTraceElement el : Thread.currentThread().getStackTrace()) sb.append("<li>").append(StringUtil.htmlEscape(el.toString())).append("</li>");
		return sb.append("</ul>").toString();
	}

	/**
	 * Text made safe to put into an XML or HTML log: escaped, without control characters.
	 */
	public static String string2safeXMLLog(String str) {
		return str == null ? "" : StringUtil.xmlEscape(str.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", ""));
	}

	/*
	 * XML
	 */

	public static String decodeXMLValue(String str) {
		try {
			return URLDecoder.decode(str, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return str;
		}
	}

	public static String formatXML(Node node) throws TransformerException {
		return StringUtil.formatXML(node);
	}

	public static Document getEmptyDocument(String strRootName) {
		return StringUtil.getEmptyDocument(strRootName);
	}

	public static Document getXMLDocument(String strXML) throws IOException {
		return StringUtil.getXMLDocument(strXML);
	}

	public static Object getXPathResult(Node node, String strExpression, NamespaceContext context, QName returnType) throws XPathExpressionException {
		return StringUtil.getXPathResult(node, strExpression, context, returnType);
	}

	public static String getNodeAttribute(Node node, String strName) {
		return node instanceof Element && ((Element) node).hasAttribute(strName) ? ((Element) node).getAttribute(strName) : null;
	}

	public static String getNodeValue(Node node) {
		return node == null ? null : node.getTextContent();
	}

	public static String htmlEscape(String str) {
		return StringUtil.htmlEscape(str);
	}

	public static Element string2Element(String strXML) throws IOException {
		return StringUtil.getXMLRootElement(strXML);
	}

	/**
	 * Reads the restriction rows of a schedule part's "when" XML: one map per restrictionRow,
	 * with the row's "id" and its value element as XML text under "value".
	 */
	public static List<Map<String, String>> parseRestrictionData(String strXML) throws XPathExpressionException {
		List<Map<String, String>> lst = new ArrayList<>();
		if (strXML == null || strXML.isBlank()) return lst;
		Document doc;
		try {
			doc = getXMLDocument(strXML);
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		NodeList lstRow = (NodeList) getXPathResult(doc.getDocumentElement(), "//restrictionRow", null, XPathConstants.NODESET);
		for (int i = 0; i < lstRow.getLength(); i++) {
			Element elRow = (Element) lstRow.item(i);
			Element elValue = (Element) getXPathResult(elRow, "./value/*[1]", null, XPathConstants.NODE);
			Map<String, String> map = new HashMap<>();
			map.put("id", elRow.getAttribute("id"));
			try {
				map.put("value", elValue == null ? null : formatXML(elValue));
			} catch (TransformerException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
			lst.add(map);
		}
		return lst;
	}

	/*
	 * Strings
	 */

	public static String createUUID(int iLength) {
		return CommonUtil.createUUID(iLength);
	}

	public static String[] convertFileSize(long lSize) {
		return CommonUtil.fileSize(lSize);
	}

	/**
	 * The total size of the given sizes as value and unit.
	 */
	public static String[] convertFileSize(long[] rglSize) {
		long lTotal = 0;
		for (long l : rglSize) lTotal += l;
		return CommonUtil.fileSize(lTotal);
	}

	/**
	 * Backslashes to slashes and runs of slashes to one ("C:\\a\\\\b" gives "C:/a/b").
	 */
	public static String deslashify(String str) {
		return str == null ? null : str.replace('\\', '/').replaceAll("/{2,}", "/");
	}

	/**
	 * Makes a text value storable in the database (it is bound as a statement parameter): null
	 * stays null and NUL characters go; for MySQL also the characters outside the basic plane,
	 * which its "utf8" columns refuse. Derby takes the rest as it is.
	 */
	public static String filterDBValue(String str, boolean fMySQL, boolean fDerby) {
		if (str == null) return null;
		String strResult = str.replace("\u0000", "");
		if (fMySQL) strResult = strResult.replaceAll("[^\\u0000-\\uFFFF]", "");
		return strResult;
	}

	/**
	 * Whether the value matches the filter, case-insensitively. The filter may hold several
	 * alternatives separated by ";", each with "*" (any text) and "?" (one character).
	 */
	public static boolean filterText(String strFilter, String strValue) {
		if (strFilter == null || strValue == null) return false;
		for (String strAlt : StringUtil.separateList(strFilter, ";", true, true)) {
			StringBuilder sbRegex = new StringBuilder();
			for (char c : strAlt.toCharArray()) {
				if (c == '*') sbRegex.append(".*");
				else if (c == '?') sbRegex.append('.');
				else sbRegex.append(Pattern.quote(String.valueOf(c)));
			}
			if (Pattern.compile(sbRegex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(strValue).matches()) return true;
		}
		return false;
	}

	/**
	 * Escapes the "#" of SVG path references ("url(#a)") so the path survives in a command line.
	 */
	public static String fixSVGPath(String str) {
		return str == null ? null : str.replace("url(#", "url(%23");
	}

	/**
	 * The number of letters and digits in the text, counting stops at iMax.
	 */
	public static int getAlphaCharacterCount(String str, int iMax) {
		int iCount = 0;
		for (int i = 0; str != null && i < str.length() && iCount < iMax; i++) if (Character.isLetterOrDigit(str.charAt(i))) iCount++;
		return iCount;
	}

	public static String getTime(String strFormat) {
		return CommonUtil.getTime(strFormat);
	}

	public static String getTime(long lTime, String strFormat) {
		return CommonUtil.getTime(lTime, strFormat);
	}

	public static String getTime(Date date, String strFormat) {
		return CommonUtil.getTime(date, strFormat);
	}

	public static String join(Collection<?> items, String strSeparator) {
		return StringUtil.join(items, strSeparator);
	}

	public static String mapToHTMLTable(Map<?, ?> map) {
		return StringUtil.mapToHTMLTable(map);
	}

	public static String[] separate(String str, String strSeparator, boolean fSkipEmpty) {
		return StringUtil.separateList(str, strSeparator, false, fSkipEmpty).toArray(new String[0]);
	}

	public static List<String> separateList(String str, String[] rgstrSeparator, boolean fTrim, boolean fSkipEmpty) {
		return StringUtil.separateList(str, Arrays.asList(rgstrSeparator), fTrim, fSkipEmpty);
	}

	/**
	 * A name usable as a file name: characters other than letters, digits, ".", "-", "_" and
	 * space become "_".
	 */
	public static String string2safeFileName(String str) {
		return str == null ? "" : str.replaceAll("[^\\p{L}\\p{N}._\\- ]", "_");
	}

	/*
	 * Files
	 */

	/**
	 * Whether a file can be created in the folder (the folder is created when missing).
	 */
	public static boolean checkFolderWrite(String strPath) {
		if (strPath == null) return false;
		File folder = new File(strPath);
		folder.mkdirs();
		if (!folder.isDirectory()) return false;
		try {
			File file = File.createTempFile("write-check", ".tmp", folder);
			return file.delete();
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The file's checksum as lowercase hex.
	 */
	public static String checksum(File file, ChecksumType type) throws NoSuchAlgorithmException, IOException {
		try (InputStream input = Files.newInputStream(file.toPath())) {
			MessageDigest digest = MessageDigest.getInstance(type.getAlgorithm());
			byte[] rgb = new byte[65536];
			int iRead;
			while ((iRead = input.read(rgb)) != -1) digest.update(rgb, 0, iRead);
			return HexFormat.of().formatHex(digest.digest());
		}
	}

	/**
	 * Copies a file or a whole folder, keeping modification times.
	 */
	public static boolean copy(File fileSource, File fileDestination) throws IOException {
		if (fileSource.isDirectory()) {
			fileDestination.mkdirs();
			String[] rgstr = fileSource.list();
			if (rgstr != null) for (String str : rgstr) copy(new File(fileSource, str), new File(fileDestination, str));
			return true;
		}
		if (fileDestination.getParentFile() != null) fileDestination.getParentFile().mkdirs();
		Files.copy(fileSource.toPath(), fileDestination.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		return true;
	}

	/**
	 * A new empty file in the temp folder of the folder manager (or the system's), named by the
	 * program's prefix, the given prefix, a unique part and the suffix (e.g. ".txt", or "" for
	 * none).
	 */
	public static File createTempFile(String strPrefix, String strSuffix) throws IOException {
		File folder = mfolderManager == null || mfolderManager.getTempFolder() == null ? new File(System.getProperty("java.io.tmpdir")) : mfolderManager.getTempFolder();
		String strAppPrefix = mfolderManager == null || mfolderManager.getTempFilePrefix() == null ? "" : mfolderManager.getTempFilePrefix();
		folder.mkdirs();
		return File.createTempFile(String.format("%-3s", strAppPrefix + strPrefix + "-").replace(' ', '-'), strSuffix == null ? "" : strSuffix, folder);
	}

	/**
	 * Deletes a file or a folder with all it holds. Failures go to the logger, a
	 * java.util.logging.Logger or a LogListener (or nowhere for null).
	 */
	public static boolean delete(File file, Object logger) {
		if (file == null || !file.exists()) return true;
		File[] rgfile = file.isDirectory() && !Files.isSymbolicLink(file.toPath()) ? file.listFiles() : null;
		boolean fOk = true;
		if (rgfile != null) for (File f : rgfile) fOk &= delete(f, logger);
		fOk &= file.delete();
		if (!fOk) log(logger, Level.WARNING, "Could not delete " + file, null);
		return fOk;
	}

	/**
	 * The suffix with its dot ("a.txt" gives ".txt") or, without fWithDot, without; "" when the
	 * name has none.
	 */
	public static String fileSuffix(String strName, boolean fWithDot) {
		int i = strName == null ? -1 : strName.lastIndexOf('.');
		if (i <= 0) return "";
		return strName.substring(fWithDot ? i : i + 1);
	}

	public static String getFileSuffix(String strName) {
		return fileSuffix(strName, false);
	}

	public static String fileStem(String strName) {
		return StringUtil.fileStem(strName);
	}

	/**
	 * Path, size and modification time of the file as an HTML list.
	 */
	public static String getFileLogInfo(IFileItem file) {
		if (file == null) return "";
		String[] rgstrSize = convertFileSize(file.fileSize());
		return new StringBuilder("<ul><li>Path: ").append(StringUtil.htmlEscape(file.getFilePath())).append("</li><li>Size: ").append(rgstrSize[0]).append(' ')
			.append(rgstrSize[1]).append("</li><li>Modified: ").append(getTime(file.lastModified(), "yyyy-MM-dd HH:mm:ss")).append("</li></ul>").toString();
	}

	/**
	 * The page count of a PDF (read with PDFBox), else the PageCount that ExifTool reports; 0 when
	 * neither gives one.
	 */
	public static int getFilePageCount(IFileItem file, Object logger) throws IOException, InterruptedException {
		File fileLocal = file.getLocalFile();
		if (isPDF(file, logger)) {
			try (PDDocument doc = Loader.loadPDF(fileLocal)) {
				return doc.getNumberOfPages();
			}
		}
		IExternalTool tool = mexternalToolManager == null ? null : mexternalToolManager.getExternalTool("exiftool");
		if (tool == null) return 0;
		ProcessResponse response = runCommandInFile(logger, Arrays.asList(tool.getExecutablePath() + " -s3 -PageCount \"" + fileLocal.getPath() + "\""));
		try {
			return Integer.parseInt(response.getOutput().trim());
		} catch (NumberFormatException e) {
			log(logger, Level.FINE, "No page count for " + fileLocal, null);
			return 0;
		}
	}

	/**
	 * Whether the file starts with the PDF signature "%PDF-".
	 */
	public static boolean isPDF(IFileItem file, Object logger) {
		File fileLocal = file == null ? null : file.getLocalFile();
		if (fileLocal == null || !fileLocal.isFile()) return false;
		byte[] rgb = new byte[5];
		try (InputStream input = Files.newInputStream(fileLocal.toPath())) {
			return input.read(rgb) == 5 && "%PDF-".equals(new String(rgb, StandardCharsets.US_ASCII));
		} catch (IOException e) {
			log(logger, Level.WARNING, "Could not read " + fileLocal, e);
			return false;
		}
	}

	/**
	 * Hidden files: those the system marks hidden and those whose name starts with a dot.
	 */
	public static boolean isHidden(File file) {
		return file != null && (file.isHidden() || isHidden(file.getName()));
	}

	public static boolean isHidden(String strName) {
		if (strName == null) return false;
		String strFileName = strName.replaceAll(".*[/\\\\]", "");
		return strFileName.startsWith(".");
	}

	/**
	 * Creates the folder and its parents; outside Windows each created folder gets the
	 * permissions (e.g. "755").
	 */
	public static boolean mkdirs(File folder, String strPermissions, LogListener logger) {
		if (folder.isDirectory()) return true;
		File parent = folder.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory()) mkdirs(parent, strPermissions, logger);
		if (!folder.mkdir() && !folder.isDirectory()) {
			log(logger, Level.WARNING, "Could not create folder " + folder, null);
			return false;
		}
		if (!WIN && strPermissions != null) {
			try {
				Files.setPosixFilePermissions(folder.toPath(), PosixFilePermissions.fromString(toPermissionString(strPermissions)));
			} catch (IOException | UnsupportedOperationException | IllegalArgumentException e) {
				log(logger, Level.WARNING, "Could not set permissions " + strPermissions + " on " + folder, e);
			}
		}
		return true;
	}

	/**
	 * "755" gives "rwxr-xr-x".
	 */
	private static String toPermissionString(String strOctal) {
		StringBuilder sb = new StringBuilder();
		for (char c : strOctal.toCharArray()) {
			int i = c - '0';
			sb.append((i & 4) != 0 ? 'r' : '-').append((i & 2) != 0 ? 'w' : '-').append((i & 1) != 0 ? 'x' : '-');
		}
		return sb.toString();
	}

	/**
	 * Moves the file (renaming, or copying and deleting across file systems).
	 */
	public static boolean move(File fileSource, File fileDestination) {
		try {
			if (fileDestination.getParentFile() != null) fileDestination.getParentFile().mkdirs();
			Files.move(fileSource.toPath(), fileDestination.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			try {
				copy(fileSource, fileDestination);
				return delete(fileSource, null);
			} catch (IOException e2) {
				log(Level.WARNING, "Could not move " + fileSource + " to " + fileDestination, e2);
				return false;
			}
		}
	}

	public static String readFile(File file, String strEncoding) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), strEncoding);
	}

	public static void sortfilesAlphabetically(File[] rgfile) {
		if (rgfile != null) Arrays.sort(rgfile, (f1, f2) -> f1.getName().compareToIgnoreCase(f2.getName()));
	}

	public static void writeFile(File file, String strContent, String strEncoding, boolean fAppend) throws IOException {
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		Files.write(file.toPath(), strContent.getBytes(strEncoding), fAppend ? new StandardOpenOption[] { StandardOpenOption.CREATE, StandardOpenOption.APPEND }
			: new StandardOpenOption[] { StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE });
	}

	/*
	 * Network and processes
	 */

	/**
	 * The IPv4 addresses of the machine's interfaces that are up, loopback left out.
	 */
	public static List<String> getAllLocalIP() {
		List<String> lst = new ArrayList<>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) continue;
				for (InetAddress address : Collections.list(ni.getInetAddresses())) if (address instanceof Inet4Address) lst.add(address.getHostAddress());
			}
		} catch (SocketException e) {
			log(Level.WARNING, "Could not list network interfaces", e);
		}
		return lst;
	}

	/**
	 * Prefers a public address, then a private (site-local) one; with none, "localhost".
	 */
	public static String selectPreferredPublicIP(List<String> lstIP, LogListener logger) {
		String strPrivate = null;
		for (String strIP : lstIP) {
			try {
				InetAddress address = InetAddress.getByName(strIP);
				if (!address.isSiteLocalAddress() && !address.isLinkLocalAddress()) return strIP;
				if (strPrivate == null && address.isSiteLocalAddress()) strPrivate = strIP;
			} catch (IOException e) {
				log(logger, Level.FINE, "Skips address " + strIP, e);
			}
		}
		if (strPrivate != null) return strPrivate;
		return lstIP.isEmpty() ? "localhost" : lstIP.get(0);
	}

	/**
	 * Interrupts the thread and waits for it to end.
	 */
	public static void interruptAndWait(Thread thread) {
		if (thread == null) return;
		thread.interrupt();
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Writes the command lines to a script file in the temp folder, runs it with the system
	 * shell and returns what it wrote (output and errors).
	 */
	public static ProcessResponse runCommandInFile(Object logger, List<String> lstCommand) throws IOException, InterruptedException {
		File fileScript = createTempFile("L-cmd", WIN ? ".bat" : ".sh");
		try {
			writeFile(fileScript, String.join(WIN ? "\r\n" : "\n", lstCommand), "UTF-8", false);
			ProcessBuilder builder = WIN ? new ProcessBuilder("cmd", "/c", fileScript.getPath()) : new ProcessBuilder("sh", fileScript.getPath());
			Process process = builder.redirectErrorStream(true).start();
			String strOutput = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			int iExit = process.waitFor();
			log(logger, iExit == 0 ? Level.FINE : Level.WARNING, "Ran " + String.join("; ", lstCommand) + " (exit " + iExit + ")", null);
			return new ProcessResponse(strOutput);
		} finally {
			delete(fileScript, logger);
		}
	}
}

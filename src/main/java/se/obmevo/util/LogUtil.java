package se.obmevo.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import se.obmevo.FolderManager;
import se.obmevo.core.LUtil;

/**
 * HTML log markup and the file loggers that write it: each logger added under an ID writes to its
 * own file below the log folder of the folder manager.
 */
public class LogUtil {
	private static final Logger COMMON_LOGGER = Logger.getLogger("se.obmevo");
	private static FolderManager mfolderManager;
	private static final Map<String, Logger> mmapLogger = new HashMap<>();
	private static final Map<String, String[]> mmapLoggerFile = new HashMap<>();

	/**
	 * Adds (or returns the already added) logger of the ID, writing to
	 * [log folder]/[sub folder]/[file name].html. Without a folder manager the logger has no file.
	 */
	public static Logger addLogger(String strID, String strSubFolder, String strFileName) {
		synchronized (mmapLogger) {
			Logger logger = mmapLogger.get(strID);
			if (logger == null) {
				logger = Logger.getLogger("se.obmevo.log." + strID + "." + UUID.randomUUID());
				logger.setUseParentHandlers(false);
				logger.setLevel(Level.ALL);
				mmapLogger.put(strID, logger);
				mmapLoggerFile.put(strID, new String[] { strSubFolder, strFileName });
				openFile(logger, null, strSubFolder, strFileName);
			}
			return logger;
		}
	}

	private static void openFile(Logger logger, File fileLogFolder, String strSubFolder, String strFileName) {
		File folder = fileLogFolder != null ? fileLogFolder : mfolderManager == null ? null : mfolderManager.getLogFolder();
		if (folder == null) return;
		try {
			File file = new File(new File(folder, strSubFolder == null ? "" : strSubFolder), StringUtil.fileNameEscape(strFileName) + ".html");
			file.getParentFile().mkdirs();
			FileHandler handler = new FileHandler(file.getPath().replace("%", "%%"), true);
			handler.setEncoding("UTF-8");
			handler.setFormatter(new HTMLFormatter());
			logger.addHandler(handler);
		} catch (IOException e) {
			COMMON_LOGGER.log(Level.WARNING, "Could not open log file " + strFileName, e);
		}
	}

	private static void closeHandlers(Logger logger) {
		for (Handler handler : logger.getHandlers()) {
			logger.removeHandler(handler);
			handler.close();
		}
	}

	public static Logger getCommonLogger() {
		return COMMON_LOGGER;
	}

	public static void log(Level level, Object... rgMessage) {
		StringBuffer str = new StringBuffer();
		Throwable t = logMessages(str, rgMessage);
		LUtil.log(level, str.toString(), t);
	}

	public static void log(Logger logger, Level level, Object... rgMessage) {
		log(logger, null, level, rgMessage);
	}

	/**
	 * Logs to the logger, naming the source object's class; without a logger it goes to the
	 * common log.
	 */
	public static void log(Logger logger, Object objSource, Level level, Object... rgMessage) {
		if (logger == null) {
			log(level, rgMessage);
			return;
		}
		if (!logger.isLoggable(level)) return;
		StringBuffer str = new StringBuffer();
		LogRecord rec = new LogRecord(level, null);
		rec.setThrown(logMessages(str, rgMessage));
		rec.setMessage(str.toString());
		rec.setLoggerName(logger.getName());
		if (objSource != null) rec.setSourceClassName(objSource.getClass().getName());
		logger.log(rec);
	}

	/**
	 * Appends every part that is not a Throwable to the buffer and returns the last Throwable.
	 */
	public static Throwable logMessages(StringBuffer str, Object[] rgMessage) {
		Throwable t = null;
		if (rgMessage != null) for (Object obj : rgMessage) {
			if (obj instanceof Throwable) t = (Throwable) obj;
			else str.append(obj);
		}
		return t;
	}

	public static void removeLogger(String strID) {
		synchronized (mmapLogger) {
			Logger logger = mmapLogger.remove(strID);
			mmapLoggerFile.remove(strID);
			if (logger != null) closeHandlers(logger);
		}
	}

	/**
	 * Reopens the files of all added loggers in the given log folder, or, with null, in the
	 * folder manager's current one.
	 */
	public static void resetAllLoggers(File fileLogFolder) {
		synchronized (mmapLogger) {
			for (Map.Entry<String, Logger> entry : mmapLogger.entrySet()) {
				String[] rgstr = mmapLoggerFile.get(entry.getKey());
				closeHandlers(entry.getValue());
				openFile(entry.getValue(), fileLogFolder, rgstr[0], rgstr[1]);
			}
		}
	}

	public static void setFolderManager(FolderManager manager) {
		mfolderManager = manager;
	}

	public static void shutdown() {
		synchronized (mmapLogger) {
			for (Logger logger : mmapLogger.values()) closeHandlers(logger);
			mmapLogger.clear();
			mmapLoggerFile.clear();
		}
	}

	public static String stackTrace(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	public static String wrapCollapsible(String strTitle, String strContent) {
		return wrapCollapsible(strTitle, strContent, null, null);
	}

	public static String wrapCollapsible(String strTitle, String strContent, Throwable t) {
		return wrapCollapsible(strTitle, strContent, t, null);
	}

	/**
	 * A button with the title that shows or hides the content (and the stack trace of t).
	 */
	public static String wrapCollapsible(String strTitle, String strContent, Throwable t, String strButtonClass) {
		String strID = "c" + UUID.randomUUID().toString().replace("-", "");
		StringBuilder sb = new StringBuilder("<div class=\"collapsible\"><button type=\"button\" class=\"btn btn-sm ")
			.append(strButtonClass == null ? "btn-outline-secondary" : strButtonClass)
			.append("\" data-toggle=\"collapse\" data-target=\"#").append(strID).append("\">").append(strTitle).append("</button>")
			.append("<div id=\"").append(strID).append("\" class=\"collapse\">").append(strContent == null ? "" : strContent);
		if (t != null) sb.append("<pre>").append(StringUtil.htmlEscape(stackTrace(t))).append("</pre>");
		return sb.append("</div></div>").toString();
	}

	/**
	 * The message in a div classed by its level, with the stack trace of t.
	 */
	public static String wrapDiv(Level level, String strMessage, Throwable t) {
		StringBuilder sb = new StringBuilder("<div class=\"log-").append(level == null ? "info" : level.getName().toLowerCase())
			.append("\">").append(strMessage);
		if (t != null) sb.append("<pre>").append(StringUtil.htmlEscape(stackTrace(t))).append("</pre>");
		return sb.append("</div>").toString();
	}

	private static class HTMLFormatter extends Formatter {
		@Override
		public String format(LogRecord rec) {
			return wrapDiv(rec.getLevel(), CommonUtil.getTime(rec.getMillis(), "yyyy-MM-dd HH:mm:ss.SSS") + " " + formatMessage(rec), rec.getThrown()) + "\n";
		}
	}
}

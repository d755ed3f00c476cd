/*
 * Acts as the central hub of the server process. Static getters hand out the shared services and
 * managers, creating each on its first call and caching it in a static field. An instance tracks
 * the state flags, a status code and reason, and the server and cleanup threads, and it tells
 * registered IServerListener objects when the state or the uptime changes. startServer and
 * stopServer run the thread life cycle, using per-key thread IDs that stopServer moves past the
 * values already handed out. The class also migrates an older XML setup file into the managers,
 * keeps a merged list of system notifications, and waits on external processes while logging their
 * output.
 */
package se.obmevo.corbit.server;

import com.jcraft.jsch.JSch;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.obmevo.ProcessReader;
import se.obmevo.ThreadIDHolder;
import se.obmevo.bucket.BucketString;
import se.obmevo.bucket.IBucketItem;
import se.obmevo.corbit.common.BucketModel;
import se.obmevo.corbit.common.IPTCModel;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.SMTPModel;
import se.obmevo.corbit.common.cargo.CargoServerModel;
import se.obmevo.corbit.common.googleAdManager.GAMServerModel;
import se.obmevo.corbit.common.notification.ASystemNotification;
import se.obmevo.corbit.common.notification.ErrorNotificationType;
import se.obmevo.corbit.common.notification.FTError;
import se.obmevo.corbit.common.notification.FTWarning;
import se.obmevo.corbit.common.notification.NotificationWhen;
import se.obmevo.corbit.common.notification.WarningNotificationType;
import se.obmevo.corbit.common.portfolio.PortfolioServerModel;
import se.obmevo.corbit.common.util.CorbitLoggerManager;
import se.obmevo.corbit.common.xmp.XMPModel;
import se.obmevo.corbit.migrate.MigrationV6Util;
import se.obmevo.corbit.server.manager.LiveWorkflowManager;
import se.obmevo.corbit.server.manager.ServerCargoServerManager;
import se.obmevo.corbit.server.manager.ServerCustomIPTCManager;
import se.obmevo.corbit.server.manager.ServerCustomXMPManager;
import se.obmevo.corbit.server.manager.ServerGAMServerManager;
import se.obmevo.corbit.server.manager.ServerPortfolioServerManager;
import se.obmevo.corbit.server.manager.ServerSMTPManager;
import se.obmevo.corbit.server.manager.ServerSystemBucketManager;
import se.obmevo.corbit.server.manager.ServerUserManager;
import se.obmevo.corbit.server.manager.WorkflowHandlerManager;
import se.obmevo.corbit.server.manager.WorkflowSetupManager;
import se.obmevo.corbit.server.service.ACorbitDBServer;
import se.obmevo.corbit.server.service.CorbitBroadcastServer;
import se.obmevo.corbit.server.service.CorbitDBServerDerby;
import se.obmevo.corbit.server.service.CorbitDBServerMySQL;
import se.obmevo.corbit.server.service.CorbitSystemBackupServer;
import se.obmevo.corbit.server.service.CorbitWebServer;
import se.obmevo.corbit.server.service.util.CleanupLogAndBackupThread;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;
import se.obmevo.corbit.server.util.ServerActionUtil;
import se.obmevo.corbit.server.util.ServerExternalToolManager;
import se.obmevo.corbit.server.util.ServerFilterUtil;
import se.obmevo.corbit.server.util.ServerInfoManager;
import se.obmevo.corbit.server.util.ServerPropertiesManager;
import se.obmevo.corbit.server.util.ServerSourceUtil;
import se.obmevo.corbit.server.util.ServerWComponentManager;
import se.obmevo.core.IPropertyModel;
import se.obmevo.core.LUtil;
import se.obmevo.database.DatabaseConnection;
import se.obmevo.external.IExternalTool;
import se.obmevo.external.pdftoolbox.CallasPDFToolbox;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

/**
 * Threads made here get an ID and a key; getCurrentThreadID returns the current ID for a key, and
 * stopServer raises both counters so the IDs handed out before stop matching.
 */
public class CorbitServer implements ThreadIDHolder {

	/**
	 * Static counter for the cleanup thread; it goes up in getCleanupLogThread when a thread is
	 * made and again in stopServer.
	 */
	private static int THREAD_ID_CLEANUP_LOG = 0;
	/**
	 * Key that getCurrentThreadID matches to return THREAD_ID_CLEANUP_LOG.
	 */
	private static final String THREAD_CLEANUP_LOG_KEY = "FTServer.cleanupLog";
	

	private CorbitServerThread serverThread;
	/**
	 * Holds the IServerListener registrations; add, remove and the fire methods all check for null
	 * before use, and add creates a new list if needed.
	 */
	protected transient EventListenerList listenerList = new EventListenerList();
	private ThreadGroup workflowThreadGroup;
	private ThreadGroup sourceThreadGroup;

	/**
	 * Set to true only when loadServerSetupFromFile gets through every plugin group and
	 * MigrationV6Util.postHandle without a caught checked or argument exception.
	 */
	private boolean preferencesLoaded;
	/**
	 * True while loadServerSetupFromFile is running; it is reset once any of its labelled exits is
	 * reached.
	 */
	private boolean loadingPreferences;
	private boolean startingUp;
	/**
	 * While true, isRunning reports false even if the server thread is alive.
	 */
	private boolean restoring;
	/**
	 * The service and manager singletons are static, so every CorbitServer instance shares them;
	 * releaseManagers clears only the thread-backed managers and leaves these service objects in
	 * place.
	 */
	private static CorbitWebServer webServer;
	private static ACorbitDBServer dbServer;
	private static CorbitSystemBackupServer systemBackupServer;
	private static CorbitBroadcastServer broadcastServer;
	private static ServerPropertiesManager prefManager;
	private static ServerInfoManager infoManager;
	private static CorbitLoggerManager logManager;
	private static ServerExternalToolManager externalToolManager;
	private static WorkflowHandlerManager handlerManager;
	private static WorkflowSetupManager workflowManager;
	private static LiveWorkflowManager liveWorkflowManager;
	private static ServerWComponentManager wComponentManager;
	private static ServerSMTPManager smtpManager;
	private static ServerCargoServerManager cargoServerManager;
	private static ServerGAMServerManager gamServerManager;
	private static ServerPortfolioServerManager portfolioServerManager;
	private static ServerSystemBucketManager systemBucketManager;
	private static ServerCustomIPTCManager customIPTCManager;
	private static ServerCustomXMPManager customXMPManager;
	private static ServerUserManager userManager;
	private static ServerSourceUtil sourceUtil;
	private static ServerFilterUtil filterUtil;
	private static ServerActionUtil actionUtil;

	/**
	 * Cached per instance; stopServer drops the reference so the next startServer builds a fresh
	 * thread, since a Java Thread can be started only once.
	 */
	private CleanupLogAndBackupThread cleanupLogThread;

	/**
	 * Set from outside through setRunning; isRunning also needs a live server thread.
	 */
	private boolean running;

	/**
	 * Code, reason and message are separate fields; setGeneralResponseCode always writes code and
	 * reason together, and the message is set on its own.
	 */
	private int generalResponseCode;
	private int generalResponseReason;
	private String generalResponseMessage;
	

	/**
	 * The constructor runs JVM-wide setup: the default uncaught-exception handler, LUtil property
	 * listeners, the folder and log managers for LogUtil and LUtil, and the JSch logger.
	 */
	public CorbitServer() {
		// pre-set, will be corrected on startServer()
		this.setGeneralResponseCode(503, 101); // not loaded

		// The default handler applies to every thread in the JVM and replaces any handler set
		// before.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thr, Throwable e) {
				LUtil.log(Level.SEVERE, "Uncaught exception in thread " + thr, e);
			}
		});
		// The new value is cast to Level, so a logLevel change that carries another type throws
		// ClassCastException inside the listener.
		LUtil.addPropertyChangeListener("logLevel", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				CorbitServer.getLogManager().setLogLevel(((Level) evt.getNewValue()).toString());
				LUtil.log(Level.INFO, "Log level set to <b>" + ((Level) evt.getNewValue()).toString() + (new StringBuilder()).append("</b>").toString());
				System.out.println("Corbit Server log level set to " + ((Level) evt.getNewValue()).toString());
			}
		});
		// getCleanupLogThread creates a thread first if none is cached, so reset always has a
		// target.
		LUtil.addPropertyChangeListener("logFolderCleanupDays", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				CorbitServer.this.getCleanupLogThread().reset();
			}
		});
		// Both logger sets are reset, the log manager's own and the ones held by LogUtil.
		LUtil.addPropertyChangeListener("logFolder", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				CorbitServer.getLogManager().resetLoggers();
				LogUtil.resetAllLoggers(null);
			}
		});
		// These calls create prefManager and logManager on first use, so both exist once the
		// constructor has run.
		LogUtil.setFolderManager(CorbitServer.getPrefManager());
		LUtil.setFolderManager(CorbitServer.getPrefManager());
		LUtil.setLogManager(CorbitServer.getLogManager());


		try {
			
			// The logger is looked up once here and captured by the adapter below, so later log
			// calls always go to this same instance.
			final Logger logger=getLogManager().getLogger("jsch", "FTP", "debug");
			
			// Maps JSch's integer levels to java.util.logging: DEBUG to FINER, INFO to INFO, WARN
			// to WARNING, and both ERROR and FATAL to SEVERE. Any other value falls back to INFO.
			com.jcraft.jsch.Logger jschLogger = new com.jcraft.jsch.Logger() {
				private Level getLevel(int iLevel){
					switch(iLevel){
					case DEBUG:		return Level.FINER;
					case INFO:		return Level.INFO;
					case WARN:		return Level.WARNING;
					case ERROR:		return Level.SEVERE;
					case FATAL:		return Level.SEVERE;
					default:		return Level.INFO;
					}
				}
				// The check asks the log manager at call time, so a later logLevel change takes
				// effect without replacing this adapter.
				@Override public boolean isEnabled(int iLevel) {
					return CorbitServer.getLogManager().isLogging(this.getLevel(iLevel));
				}
				@Override public void log(int iLevel, String strMessage) {
					logger.log(this.getLevel(iLevel), strMessage);
				}
			};
			
			// JSch.setLogger is static, so every JSch session in the JVM logs through this
			// adapter.
			JSch.setLogger(jschLogger);
		}
		catch (Exception e) {
			// A failure here is only logged; the constructor still finishes without the JSch
			// logger.
			LUtil.log(Level.SEVERE, "Could not set Jsch FTP logger", e);
		}
	}

	public void addServerListener(IServerListener listener) {
		if (listenerList == null)
			listenerList = new EventListenerList();
		listenerList.add(IServerListener.class, listener);
	}

	/**
	 * Merges duplicates. Every existing entry whose isSame matches gets the new creation time,
	 * because the loop does not stop at the first match. The notification is added only when
	 * nothing matched.
	 */
	public void addSystemNotification(ASystemNotification notification) {

		// check if exist
		boolean fExists = false;

		synchronized (systemNotifications) {
			for (int i = 0, iM = systemNotifications.size(); i < iM; i++) {
				if (systemNotifications.get(i).isSame(notification)) {
					fExists = true;
					systemNotifications.get(i).addTime(notification.getCreationTime());
				}
			}
			if (!fExists) {
				systemNotifications.add(notification);
			}
		}

		// Publishes the list after each call, whether the notification was merged or added; this
		// happens outside the synchronized block.
		LUtil.put("System.notifications", systemNotifications, true);
	}

	/**
	 * Only print(String) is overridden. Each such call writes to the wrapped stream first, then
	 * logs the same text at the given level inside a coloured div.
	 */
	public static PrintStream createLoggingProxy(final PrintStream realPrintStream, final Level level) {
		return new PrintStream(realPrintStream) {
			@Override
			public void print(String strMessage) {
				super.print(strMessage);
				LUtil.log(level, (new StringBuilder()).append("<div style='background: #91bfd6;'>").append(strMessage).append("</div>").toString());
			}
		};
	}

	/**
	 * EventListenerList stores a flat array of pairs: an even index holds the listener class and
	 * the next index holds the listener. Stepping by 2 and checking the class picks out the
	 * IServerListener entries, which are called in turn on the caller's thread.
	 */
	protected void fireStateChanged() {
		if (listenerList == null)
			return;
		Object rglistener[] = listenerList.getListenerList();
		for (int i = 0; i < rglistener.length - 1; i += 2)
			if (rglistener[i] == IServerListener.class)
				((IServerListener) rglistener[i + 1]).serverStateChanged(this);

		rglistener = null;
	}

	/**
	 * Same pair walk as fireStateChanged, but calls serverUptimeChange instead.
	 */
	protected void fireUptimeChanged() {
		if (listenerList == null)
			return;
		Object rglistener[] = listenerList.getListenerList();
		for (int i = 0; i < rglistener.length - 1; i += 2)
			if (rglistener[i] == IServerListener.class)
				((IServerListener) rglistener[i + 1]).serverUptimeChange(this);

		rglistener = null;
	}

	/**
	 * This getter and the other static getters below follow one pattern: create the object on the
	 * first call, store it in its static field and return that same object after that.
	 */
	public static ServerActionUtil getActionUtil() {
		if (CorbitServer.actionUtil == null)
			CorbitServer.actionUtil = new ServerActionUtil();
		return CorbitServer.actionUtil;
	}

	public int getGeneralResponseCode() {
		return generalResponseCode;
	}

	public String getGeneralResponseMessage() {
		return generalResponseMessage;
	}

	public int getGeneralResponseReason() {
		return generalResponseReason;
	}

	public static CorbitBroadcastServer getBroadcastServer() {
		if (CorbitServer.broadcastServer == null)
			CorbitServer.broadcastServer = new CorbitBroadcastServer();
		return CorbitServer.broadcastServer;
	}

	public static ServerCargoServerManager getCargoServerManager() {
		if (CorbitServer.cargoServerManager == null)
			CorbitServer.cargoServerManager = new ServerCargoServerManager();
		return cargoServerManager;
	}

	/**
	 * The counter is static and pre-incremented, so each new cleanup thread gets a number one
	 * higher than any before it, across instances too.
	 */
	public CleanupLogAndBackupThread getCleanupLogThread() {
		if (this.cleanupLogThread == null)
			this.cleanupLogThread = new CleanupLogAndBackupThread(
					++CorbitServer.THREAD_ID_CLEANUP_LOG, this,
					CorbitServer.THREAD_CLEANUP_LOG_KEY);
		return cleanupLogThread;
	}

	/**
	 * Returns the current ID for a known key and 0 for any other key. The server ID is per
	 * instance while the cleanup ID is static.
	 */
	public int getCurrentThreadID(String strThreadClass) {
		if (CorbitServer.THREAD_SERVER_KEY.equals(strThreadClass))
			return this.THREAD_ID_SERVER;
		if(CorbitServer.THREAD_CLEANUP_LOG_KEY.equals(strThreadClass))
			return CorbitServer.THREAD_ID_CLEANUP_LOG;
		return 0;
	}

	/**
	 * Drops the managers that run as threads once stopped. A thread starts only once, so the next
	 * server start creates new managers, which read their data from the database again.
	 */
	public static void releaseManagers() {
		// The live workflow manager is interrupted before it is dropped. The web, database,
		// preference, log, info, handler, component and tool managers are not cleared and so
		// survive a restart.
		if (liveWorkflowManager != null)
			liveWorkflowManager.interrupt();
		customXMPManager = null;
		customIPTCManager = null;
		smtpManager = null;
		cargoServerManager = null;
		gamServerManager = null;
		portfolioServerManager = null;
		systemBucketManager = null;
		userManager = null;
		workflowManager = null;
		liveWorkflowManager = null;
	}

	public static ServerCustomIPTCManager getCustomIPTCManager() {
		if (CorbitServer.customIPTCManager == null)
			CorbitServer.customIPTCManager = new ServerCustomIPTCManager();
		return CorbitServer.customIPTCManager;
	}

	public static ServerCustomXMPManager getCustomXMPManager() {
		if (CorbitServer.customXMPManager == null)
			CorbitServer.customXMPManager = new ServerCustomXMPManager();
		return CorbitServer.customXMPManager;
	}

	/**
	 * The implementation is picked on the first call from the preference's database type: MySQL
	 * gives the MySQL server, while INTERNAL and any other value give Derby. Nothing in this class
	 * clears dbServer, so a later change of type does not take effect here.
	 */
	public static ACorbitDBServer getDBServer() {
		if (CorbitServer.dbServer == null) {
			switch (CorbitServer.getPrefManager().getDatabaseType()) {
			case MySQL:
				CorbitServer.dbServer = new CorbitDBServerMySQL();
				break;
			case INTERNAL:
			default:
				CorbitServer.dbServer = new CorbitDBServerDerby();
			}
			CorbitServer.getLogManager().log(Level.INFO, (new StringBuilder())
					.append("Creates database manager: ").append(CorbitServer.dbServer.getDBType()).toString());
		}
		return CorbitServer.dbServer;
	}

	public static ServerExternalToolManager getExternalToolManager() {
		if (CorbitServer.externalToolManager == null)
			CorbitServer.externalToolManager = new ServerExternalToolManager();
		return CorbitServer.externalToolManager;
	}

	public static ServerFilterUtil getFilterUtil() {
		if (CorbitServer.filterUtil == null)
			CorbitServer.filterUtil = new ServerFilterUtil();
		return CorbitServer.filterUtil;
	}

	public static ServerGAMServerManager getGAMServerManager() {
		if (CorbitServer.gamServerManager == null)
			CorbitServer.gamServerManager = new ServerGAMServerManager();
		return gamServerManager;
	}

	public static WorkflowHandlerManager getHandlerManager() {
		if (CorbitServer.handlerManager == null)
			CorbitServer.handlerManager = new WorkflowHandlerManager();
		return handlerManager;
	}

	public static ServerInfoManager getInfoManager() {
		if (CorbitServer.infoManager == null)
			CorbitServer.infoManager = new ServerInfoManager();
		return infoManager;
	}

	public static LiveWorkflowManager getLiveWorkflowManager() {
		if (CorbitServer.liveWorkflowManager == null)
			CorbitServer.liveWorkflowManager = new LiveWorkflowManager();
		return CorbitServer.liveWorkflowManager;
	}

	public static CorbitLoggerManager getLogManager() {
		if (CorbitServer.logManager == null)
			CorbitServer.logManager = new CorbitLoggerManager();
		return logManager;
	}

	public static ServerPortfolioServerManager getPortfolioServerManager() {
		if (CorbitServer.portfolioServerManager == null)
			CorbitServer.portfolioServerManager = new ServerPortfolioServerManager();
		return CorbitServer.portfolioServerManager;
	}

	public static ServerPropertiesManager getPrefManager() {
		if (prefManager == null)
			prefManager = new ServerPropertiesManager();
		return prefManager;
	}

	public CorbitServerThread getServerThread() {
		return serverThread;
	}

	/**
	 * Returns 0 when no server thread has been created yet; getServerUptime below does the same.
	 */
	public long getServerStartTime() {
		return this.getServerThread() == null ? 0 : this.getServerThread()
				.getServerStartTime();
	}

	public long getServerUptime() {
		return this.getServerThread() == null ? 0 : this.getServerThread()
				.getServerUptime();
	}

	public static ServerSMTPManager getSMTPManager() {
		if (CorbitServer.smtpManager == null)
			CorbitServer.smtpManager = new ServerSMTPManager();
		return CorbitServer.smtpManager;
	}

	/**
	 * Created on first use as a child of LUtil's main thread group; getStationThreadGroup below
	 * does the same for the workflow group.
	 */
	public ThreadGroup getSourceThreadGroup() {
		if (sourceThreadGroup == null)
			sourceThreadGroup = new SourceThreadGroup(LUtil.getMainThreadGroup());
		return sourceThreadGroup;
	}

	public static ServerSourceUtil getSourceUtil() {
		if (CorbitServer.sourceUtil == null)
			CorbitServer.sourceUtil = new ServerSourceUtil();
		return CorbitServer.sourceUtil;
	}

	public ThreadGroup getStationThreadGroup() {
		if (workflowThreadGroup == null)
			workflowThreadGroup = new WorkflowThreadGroup(LUtil.getMainThreadGroup());
		return workflowThreadGroup;
	}

	public static CorbitSystemBackupServer getSystemBackupServer() {
		if (CorbitServer.systemBackupServer == null)
			CorbitServer.systemBackupServer = new CorbitSystemBackupServer();
		return CorbitServer.systemBackupServer;
	}

	/**
	 * Returns null when no bucket has the key. Otherwise it wraps the stored value in a new
	 * BucketString on each call.
	 */
	public static IBucketItem getSystemBucketValue(String strKey) {
		BucketModel bucket = getSystemBucketManager().getSystemBucketWithKey(strKey);
		return bucket == null ? null : new BucketString(bucket.getValue());
	}

	public static ServerSystemBucketManager getSystemBucketManager() {
		if (CorbitServer.systemBucketManager == null)
			CorbitServer.systemBucketManager = new ServerSystemBucketManager();
		return CorbitServer.systemBucketManager;
	}


	public static ServerUserManager getUserManager() {
		if (CorbitServer.userManager == null)
			CorbitServer.userManager = new ServerUserManager();
		return CorbitServer.userManager;
	}

	public static ServerWComponentManager getWComponentManager() {
		if (CorbitServer.wComponentManager == null)
			CorbitServer.wComponentManager = new ServerWComponentManager();
		return CorbitServer.wComponentManager;
	}

	public static CorbitWebServer getWebServer() {
		if (CorbitServer.webServer == null)
			CorbitServer.webServer = new CorbitWebServer();
		return CorbitServer.webServer;
	}

	public static WorkflowSetupManager getWorkflowManager() {
		if (CorbitServer.workflowManager == null)
			CorbitServer.workflowManager = new WorkflowSetupManager();
		return CorbitServer.workflowManager;
	}

	public boolean isPreferencesLoaded() {
		return preferencesLoaded;
	}

	public boolean isRestoring() {
		return restoring;
	}

	/**
	 * All four conditions must hold: the running flag is set, the thread exists and is alive, and
	 * no restore is in progress.
	 */
	public boolean isRunning() {
		return running && this.getServerThread() != null && this.getServerThread().isAlive()&& !this.isRestoring();
	}

	public boolean isStartingUp() {
		return startingUp;
	}

	/**
	 * Migrates a setup file from an older version. It copies the file to a version backup if
	 * asked, then sets up the external tools from the file, sets JVM system properties, and
	 * converts each old plugin into a model handed to the matching manager.
	 */
	public void loadServerSetupFromFile(File fileConfig, boolean fEnableAutoActivate, boolean fSaveOldVersion) {
		String strPref = null;
		BufferedInputStream input = null;
		Document doc = null;
		Element elRoot = null;
		NodeList lstTmp = null;
		Node elTmp = null;
		IPropertyModel mod = null;
		File fileBackup = null;

		// Plugin groups are migrated in this order, each found by the XPath "<group>/plugin"
		// relative to the root. For example, "workflowList" becomes "workflowList/plugin".
		String[] rgstrPluginList = { 
				"customIPTCList",
				"customXMPList",
				"unknown",
				"workflowGroupList",
				"sourceList",
				"filterList",
				"smtpList",
				"actionList",
				"workflowList",
				"smartViews" };

		String strCallasBinPath = null;
		String strCallasProfilePath = null;
		String strIMBinPath = null;

		NodeList lstExternal = null;
		String strToolID = null;
		IExternalTool tool = null;
		String strVersion = null;
		MessageFormat formatFileName = null;
		String strXMLTmp = null;
		// Reused for every plugin; its length is set back to 0 before each plugin's log text is
		// built.
		StringBuffer strLogTmp = new StringBuffer();
		// Each labelled block is an exit. A catch breaks to its own label, and the code just after
		// that block then breaks to done, so every caught failure ends at the reset of
		// loadingPreferences below with preferencesLoaded still false.
		done: {
			this.loadingPreferences = true;
			// A missing file only logs a warning; no backup or migration happens, and
			// preferencesLoaded keeps its earlier value.
			if (!fileConfig.exists())
				LUtil.log(Level.WARNING, "Old setup file <b>" + fileConfig + (new StringBuilder()).append("</b> was not found").toString());
			else {
				LUtil.log(Level.INFO, "Loads setup from older version file <b>" + fileConfig + (new StringBuilder()).append("</b>").toString());
				fileNotFound: {
					ioFailed: {
						xpathFailed: {
							argFailed: {
								pluginsDone: {
									try {
										try {
											strPref = LUtil.readFile(fileConfig, "UTF-8");
											doc = LUtil.getXMLDocument(strPref);
											elRoot = doc.getDocumentElement();

											// Any failure while reading the version attribute is
											// swallowed, leaving strVersion null.
											try {
												strVersion = (String) LUtil.getXPathResult(elRoot, "./@version", null,
														XPathConstants.STRING);
											}
											catch (Exception e) {}
											// A backup is made when asked and the version is not
											// exactly "8.0", including when the attribute is
											// missing. For version "6.1" the file is "Corbit
											// backup - version 6.1.xml". Without a version, the
											// file's last-modified date in yyyy-MM-dd form takes
											// its place.
											if (fSaveOldVersion && (strVersion == null || !strVersion.equals("8.0"))) {
												formatFileName = new MessageFormat("Corbit backup - version {0}.xml");
												fileBackup = CorbitServer.getPrefManager().getVersionBackupFolder();
												fileBackup.mkdirs();
												fileBackup = new File(fileBackup, formatFileName.format(new Object[] { strVersion == null ? LUtil.getTime(new Date(fileConfig.lastModified()), "yyyy-MM-dd") : strVersion }));
												try {
													// A failed copy is only logged; the migration goes
													// on.
													if (LUtil.copy(fileConfig, fileBackup))
														LUtil.log(Level.INFO, "Creates version backup since new version of Corbit is detected, backup file: <b>" + fileBackup.getPath() + (new StringBuilder()).append("</b>").toString());
												}
												catch (IOException e) {
													LUtil.log(Level.SEVERE, "Could not create version backup.", e);
												}
											}
					
											// Old pdfToolbox settings come from the first
											// callasSetup element. If an element is missing, the
											// exception is swallowed, so the profile path can stay
											// null while the binary path is already set.
											try {
												elTmp = ((Element) elRoot.getElementsByTagName("callasSetup").item(0)).getElementsByTagName("callasExecutablePath").item(0);
												strCallasBinPath = LUtil.getNodeValue(elTmp);
												elTmp = ((Element) elRoot.getElementsByTagName("callasSetup").item(0)).getElementsByTagName("callasProfileFolderPath").item(0);
												strCallasProfilePath = LUtil.getNodeValue(elTmp);
											}
											catch (Exception e) {}
											try {
												elTmp = ((Element) elRoot.getElementsByTagName("imageMagickSetup").item(0)).getElementsByTagName("globalBinPath").item(0);
												strIMBinPath = LUtil.getNodeValue(elTmp);
											}
											catch (Exception e) {}
											// For each externalTool element, the tool is looked up
											// by its id attribute and given the element's first
											// child as its setup. Ids the tool manager does not
											// know are skipped.
											lstExternal = (NodeList) LUtil.getXPathResult(elRoot, "./externalToolSetup/externalTool", null, XPathConstants.NODESET);
											for (int i = 0, iM = lstExternal == null ? 0 : lstExternal.getLength(); i < iM; i++) {
												strToolID = (String) LUtil.getXPathResult((Element) lstExternal.item(i), "./@id", null, XPathConstants.STRING);
												tool = CorbitServer.getExternalToolManager().getExternalTool(strToolID);
												if (tool != null)
													tool.setSetupXML((Element) LUtil.getXPathResult((Element) lstExternal.item(i), "./*[1]", null, XPathConstants.NODE), false, false);
											}

											// no external tool setup in the file, take the paths from the old tool settings
											if (lstExternal == null || lstExternal.getLength() < 1) {
												tool = CorbitServer.getExternalToolManager().getExternalTool("imagemagick");
												if (tool != null)
												{
													// The ImageMagick path is used only when it is
													// non-empty and not "systemPath". The folder and the
													// executable name are joined with exactly one slash:
													// "/opt/im" becomes "/opt/im/" plus the name, while
													// "/opt/im/" gets no extra slash.
													if(strIMBinPath!=null && strIMBinPath.length()>0 && !"systemPath".equals(strIMBinPath)) {
														tool.setUserExecutablePath(LUtil.deslashify(strIMBinPath + (strIMBinPath.endsWith("/")?"":"/") + tool.getExecutableName()));
													}
												}
												tool = CorbitServer.getExternalToolManager().getExternalTool("callas-pdftoolbox");
												if(tool!=null && strCallasBinPath!=null && strCallasBinPath.length()>0)
												{
													tool.setUserExecutablePath(LUtil.deslashify(strCallasBinPath));
												}
												// The cast expects the tool registered as
												// "callas-pdftoolbox" to be a CallasPDFToolbox.
												if(tool!=null && strCallasProfilePath!=null && strCallasProfilePath.length()>0)
												{
													((CallasPDFToolbox)tool).setUserProfilePath(LUtil.deslashify(strCallasProfilePath));
												}
											}

											// Each property element becomes a JVM-wide system
											// property, with its name attribute as the key and its
											// text as the value. Any failure stops the loop
											// silently, and properties set before that point stay
											// set.
											try {
												lstTmp = ((Element) elRoot.getElementsByTagName("properties")
														.item(0))
														.getElementsByTagName("property");
												for (int i = 0; i < (lstTmp == null ? 0 : lstTmp.getLength()); i++) {
													elTmp = lstTmp.item(i);
													System.setProperty(LUtil.getNodeAttribute(elTmp, "name"), LUtil.getNodeValue(elTmp));
												}
											}
											catch (Exception e) {}

											for (int i = 0, iM = rgstrPluginList.length; i < iM; i++) {
												lstTmp = (NodeList) LUtil.getXPathResult(elRoot, ((new StringBuilder()).append(rgstrPluginList[i]).append("/plugin")).toString(), null, XPathConstants.NODESET);
												LUtil.log(Level.INFO, "Loads plugin group <b>" + rgstrPluginList[i] + (new StringBuilder()).append("</b>, number of items: ").
														append(lstTmp == null ? 0 : lstTmp.getLength()).toString());
												// Per plugin, the old XML is formatted and logged
												// into strLogTmp, then MigrationV6Util converts it.
												// A null result is logged as a warning and the
												// plugin is skipped.
												for (int i1 = 0, iM1 = lstTmp == null ? 0 : lstTmp.getLength(); i1 < iM1; i1++) {
													elTmp = lstTmp.item(i1);
													mod = null;
													strXMLTmp = null;
													try {
														strXMLTmp = LUtil
																.formatXML(elTmp);
														strLogTmp.setLength(0);
														strLogTmp.append(
																LogUtil.wrapCollapsible(
																		"Old model XML",
																		StringUtil.htmlEscape(strXMLTmp)));
														mod = MigrationV6Util.formatV6Plugin(strXMLTmp, strLogTmp);
														if (mod == null)
															LUtil.log(
																	Level.WARNING,
																	LogUtil.wrapCollapsible(
																			"Could not migrate old plugin from XML",
																			LUtil.string2safeXMLLog(strXMLTmp)));
														else {
															mod.checkModelProperties();
															strLogTmp.append(
																	LogUtil.wrapCollapsible(
																			"New model",
																			mod.toHTMLString()));
															LUtil.log(
																	Level.INFO,
																	LogUtil.wrapCollapsible(
																			(new StringBuilder())
																					.append("Migration of <b>")
																					.append(mod.getName())
																					.append("</b>").toString(),
																			strLogTmp.toString()));
															// The instanceof chain is tested in order, and the
															// first matching type decides which manager receives
															// the model.
															if (mod instanceof ServerWorkflowSetupModel) {
																((ServerWorkflowSetupModel) mod)
																		.setPreferredAutoActivate(((ServerWorkflowSetupModel) mod)
																				.isAutoActivate());
																((ServerWorkflowSetupModel) mod).setAutoActivate(false);
																CorbitServer.getWorkflowManager().change((ServerWorkflowSetupModel) mod, "server load", true);
															}
															else if (mod instanceof IWComponentModel)
																CorbitServer.getWComponentManager().updateComponent((IWComponentModel) mod, "server load",
																				true, null, null);
															else if (mod instanceof SMTPModel)
																CorbitServer.getSMTPManager().change(
																				(SMTPModel) mod, "server load", true);
															else if (mod instanceof CargoServerModel)
																CorbitServer.getCargoServerManager().change((CargoServerModel) mod, "server load",true);
															else if( mod instanceof GAMServerModel)
																CorbitServer.getGAMServerManager().change((GAMServerModel)mod,"server load",true);
															else if(mod instanceof PortfolioServerModel)
																CorbitServer.getPortfolioServerManager().change((PortfolioServerModel)mod,"server load",true);
															else if (mod instanceof IPTCModel)
																CorbitServer.getCustomIPTCManager().change(
																				(IPTCModel) mod, "server load", true);
															else if (mod instanceof XMPModel)
																CorbitServer.getCustomXMPManager().change(
																				(XMPModel) mod, "server load", true);
															else if (LUtil.isLogging(Level.WARNING))
																LUtil.log(Level.WARNING, (new StringBuilder())
																				.append("Skipped old plugin (should be handled): ")
																				.append(mod.toHTMLString())
																				.toString());
														}
													}
													catch (Exception e) {
														// A failure on one plugin is logged and raised as a
														// startup error notification; the loop then goes on
														// with the next plugin.
														if (LUtil.isLogging(Level.WARNING))
															LUtil.log(Level.WARNING,
																	LogUtil.wrapCollapsible("Could not format old plugin from XML", LUtil.string2safeXMLLog(strXMLTmp), e));
														CorbitServerUtil.getServer().addSystemNotification(new FTError(ErrorNotificationType.CLASSLOAD_CONFIGURATION, NotificationWhen.AT_STARTUP, e.getMessage(), null));
													}
												}
											}

											// Runs once after every group has been processed;
											// preferencesLoaded is set only if this point is
											// reached.
											MigrationV6Util.postHandle();

									        preferencesLoaded = true;
										}
										catch (FileNotFoundException e) {
											if (LUtil.isLogging(Level.SEVERE))
												LUtil.log(Level.SEVERE, "Error loading server preferences", e);
											CorbitServerUtil.getServer().addSystemNotification(new FTError(ErrorNotificationType.CLASSLOAD_CONFIGURATION, NotificationWhen.AT_STARTUP, e.getMessage(), null));
											break fileNotFound;
										}
										catch (IOException e) {
											if (LUtil.isLogging(Level.SEVERE))
												LUtil.log(Level.SEVERE,
														"Error loading server preferences", e);
											CorbitServerUtil.getServer().addSystemNotification(
													new FTError(ErrorNotificationType.CLASSLOAD_CONFIGURATION,
															NotificationWhen.AT_STARTUP,
															e.getMessage(), null));
											break ioFailed;
										}
										catch (XPathExpressionException e) {
											if (LUtil.isLogging(Level.SEVERE))
												LUtil
														.log(Level.SEVERE,
																"Error loading server preferences",
																e);
											CorbitServerUtil
													.getServer()
													.addSystemNotification(
															new FTError(
																	ErrorNotificationType.CLASSLOAD_CONFIGURATION,
																	NotificationWhen.AT_STARTUP,
																	e
																			.getMessage(),
																	null));
											break xpathFailed;
										}
										catch (IllegalArgumentException e) {
											if (LUtil.isLogging(Level.SEVERE))
												LUtil
														.log(
																Level.SEVERE,
																"Error loading server preferences",
																e);
											CorbitServerUtil
													.getServer()
													.addSystemNotification(
															new FTError(
																	ErrorNotificationType.CLASSLOAD_CONFIGURATION,
																	NotificationWhen.AT_STARTUP,
																	e
																			.getMessage(),
																	null));
											break argFailed;
										}
									}
									finally {
										try {
											if (input != null)
												input.close();
										}
										catch (Exception e) {}
									}
					
									break pluginsDone;
								}
							}
							break done;
						}
						break done;
					}
					break done;
				}
				break done;
			}
		}
		// Every exit above that does not throw arrives here, including the missing-file case.
		this.loadingPreferences = false;
		if (LUtil.isLogging(Level.INFO))
			LUtil.log(Level.INFO, "Server preferences done loading");
		strPref = null;
		input = null;
		doc = null;
		elRoot = null;
		lstTmp = null;
		elTmp = null;
		rgstrPluginList = null;
		fileBackup = null;
		strCallasBinPath = null;
		strCallasProfilePath = null;
		strIMBinPath = null;
		lstExternal = null;
		strToolID = null;
		tool = null;
		strVersion = null;
		formatFileName = null;
		strXMLTmp = null;
	}

	public void removeServerListener(IServerListener listener) {
		if (listenerList == null)
			return;
		this.listenerList.remove(IServerListener.class, listener);
	}

	/**
	 * Matches with equals, not the isSame used by addSystemNotification. It removes every equal
	 * entry: decrementing i and iM after a removal keeps the index on the element that shifted
	 * into place. The list is republished only when something was removed.
	 */
	public void removeSystemNotification(ASystemNotification notification) {
		boolean fFound = false;
		synchronized (systemNotifications) {
			for (int i = 0, iM = systemNotifications.size(); i < iM; i++)
				if (systemNotifications.get(i).equals(notification)) {
					fFound = true;
					systemNotifications.remove(i);
					i--;
					iM--;
				}
			if (fFound)
				LUtil.put("System.notifications", systemNotifications, true);
		}
	}

	public void serverChange() {
		this.fireStateChanged();
	}

	public void serverUptimeChange() {
		this.fireUptimeChanged();
	}

	public void setGeneralResponseCode(int iCode, int iReason) {
		generalResponseCode = iCode;
		generalResponseReason = iReason;
	}

	public void setGeneralResponseMessage(String str) {
		generalResponseMessage = str;
	}

	public void setRestoring(boolean f) {
		restoring = f;
	}

	public void setRunning(boolean f) {
		running = f;
	}

	public void setStartingUp(boolean fStarting) {
		startingUp = fStarting;
	}

	/**
	 * A null item deletes the existing bucket by its VCID, or does nothing if there is none.
	 * Otherwise a bucket for the key is created when missing, given the value and saved through
	 * change. SQL, transform and IO errors go to the caller.
	 */
	public static void setSystemBucketValue(String strKey, BucketString item) throws SQLException, TransformerException, IOException {
		BucketModel bucket = getSystemBucketManager().getSystemBucketWithKey(strKey);
		if (item == null) {
			if (bucket != null)
				getSystemBucketManager().removeDataWithVCID(bucket.getVCID(), "server", true);
		} else {
			if (bucket == null) {
				bucket = new BucketModel();
				bucket.setKey(strKey);
			}
			bucket.setValue(item.getValue());
			getSystemBucketManager().change(bucket, "server", true);
		}
	}

	public void startServer() {
		// Also refuses when the thread is still alive but isRunning is false, for example during a
		// restore.
		if (this.isRunning() || (serverThread != null && serverThread.isAlive())) {
			CorbitServer.systemLog("Server is already running, no action");
			return;
		}

		// Old notifications are dropped so the list only shows problems from this start.
		systemNotifications.clear();
		// DATABASE_CLASS must have at least as many entries as DATABASE_TYPE. A linkage Error
		// while loading a driver becomes a warning notification, while a missing class is ignored.
		for (int i = 0; i < DatabaseConnection.DATABASE_TYPE.length; i++)
			try {
				Class.forName(DatabaseConnection.DATABASE_CLASS[i]);
			}
			catch (Error e) {
				this.addSystemNotification(new FTWarning(WarningNotificationType.DATABASE_DRIVER_NOT_LOADED, NotificationWhen.AT_STARTUP, e.getMessage(), null));
			}
			catch (ClassNotFoundException e) {}
		this.setStartingUp(true);
		this.setGeneralResponseCode(503, 201); // start up
		// The thread gets the next server ID. It is started before listeners are told, and the
		// cleanup thread is started last.
		serverThread = new CorbitServerThread(++this.THREAD_ID_SERVER, this, CorbitServer.THREAD_SERVER_KEY);
		serverThread.start();
		this.fireStateChanged();
		this.getCleanupLogThread().start();
	}

	/**
	 * Goes through getLiveWorkflowManager, so it creates a new manager if releaseManagers has
	 * cleared the old one, and marks each of its workflows as not running.
	 */
	public void stopAllWorkflows() {
		for (ServerLiveWorkflowModel mod : this.getLiveWorkflowManager().getDataModels()) {
			LUtil.log(Level.FINE, "Stops workflow: " + mod.getName());
			this.getLiveWorkflowManager().setWorkflowRunning(mod.getVCID(), false, 0);
		}
	}

	/**
	 * Must only be called after startServer has created serverThread. Both thread counters are
	 * raised first, so the IDs held by the current threads no longer equal getCurrentThreadID. The
	 * cleanup thread is only dropped here, not interrupted.
	 */
	public void stopServer() {
		this.THREAD_ID_SERVER++;
		CorbitServer.THREAD_ID_CLEANUP_LOG++;
		this.cleanupLogThread = null;

		serverThread.interrupt();
		// Polls every 20 ms until the server thread dies. An InterruptedException is swallowed, so
		// the wait goes on regardless.
		while (serverThread != null && serverThread.isAlive())
			try {
				Thread.sleep(20);
			}
			catch (InterruptedException e) {}

		this.fireStateChanged();
	}

	public static void systemLog(String strMessage) {
		CorbitServer.systemLog(strMessage, null);
	}

	/**
	 * The level is SEVERE whenever a throwable is given and INFO otherwise.
	 */
	public static void systemLog(String strMessage, Throwable e) {
		LUtil.log(e != null ? Level.SEVERE : Level.INFO, strMessage, e);
	}

	private static final String THREAD_SERVER_KEY = "FTServer";
	/**
	 * Per-instance counter, unlike the static cleanup counter; startServer and stopServer both
	 * raise it.
	 */
	private int THREAD_ID_SERVER = 0;
	public static int PREFERENCES_SAVE_ID = 0;

	/**
	 * Guarded by its own monitor in addSystemNotification and removeSystemNotification, and
	 * published to LUtil under "System.notifications".
	 */
	private List<ASystemNotification> systemNotifications = new ArrayList<ASystemNotification>();

	/**
	 * Wait until a running process has finished, also drain its output and error streams
	 * and log them together with the total time.
	 * 
	 * @param proc is the running process object
	 * @param strTitle is the process title, will be displayed in the log
	 * @return the exit value of the process
	 * @throws InterruptedException if interrupted while waiting for the process
	 */
	public static int waitForProcess(Process proc, String strTitle) throws InterruptedException{
		// Both streams are drained on separate threads while the process runs, so the child does
		// not block on a full output or error pipe.
		ProcessReader outputReader = new ProcessReader(("Process output reader [" + strTitle + "]"), new BufferedReader(new InputStreamReader(proc.getInputStream())));
		ProcessReader errorReader = new ProcessReader(("Process error reader [" + strTitle + "]"), new BufferedReader(new InputStreamReader(proc.getErrorStream())));

		String strOut = null;
		String strErr = null;
		long lStart = System.currentTimeMillis();

		outputReader.start();
		errorReader.start();
		
		int iResult = proc.waitFor();

		// After the process exits, a reader still running is interrupted and polled every 30 ms
		// until it ends; only then is its collected text read.
		if(outputReader!=null) {
			if (outputReader.isAlive()) {
				outputReader.interrupt();
				while(outputReader.isAlive() ){
					try {
						Thread.sleep(30);
					} catch (Exception e) {
					}
				}
			}
			strOut = outputReader.getString();
		}
		if(errorReader!=null) {
			if (errorReader.isAlive()) {
				errorReader.interrupt();
				while(errorReader.isAlive() ){
					try {
						Thread.sleep(30);
					} catch (Exception e) {
					}
				}
			}
			strErr = errorReader.getString();
		}
		
		// The reported time runs from before the readers start until both have finished, so it
		// includes draining the output as well as the process run.
		long lEnd = System.currentTimeMillis();
		
		LUtil.log(Level.FINE, LUtil.logWrapCollapsible(strTitle, 
				(new StringBuilder()).append("Total time: ").append(lEnd - lStart).append(" ms").
					append("<div><h5>Output</h5><pre>").append(strOut).append("</pre></div>").
					append("<div><h5>Error</h5><pre>").append(strErr).append("</pre></div>").toString()));
		return iResult;
		
	}

}

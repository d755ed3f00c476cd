/*
 * Sets up and controls one server process. The constructor installs the main thread group and
 * default uncaught-exception handler, registers this instance with LUtil, adds the Bouncy Castle
 * JCE provider, and wires property-change listeners for log settings. It then hands the static
 * managers to LUtil, LogUtil and FTUtil and tries to load each JDBC driver class. The managers and
 * services are static singletons that a getter creates on its first call, so every instance shares
 * them. startServer launches a CorbitServerThread and the cleanup thread; stopServer bumps the
 * thread IDs that getCurrentThreadID reports and then waits for the server thread to end.
 * loadServerSetupFromFile migrates an older XML setup into those managers, and problems along the
 * way are collected as deduplicated system notifications that are published through LUtil.
 */
package se.obmevo.corbit.core;

import com.bravea.IPropertyModel;
import com.bravea.util.LogUtil;
import com.bravea.util.StringUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.security.Security;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import javax.swing.event.EventListenerList;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.obmevo.ThreadIDHolder;
import se.obmevo.bucket.BucketString;
import se.obmevo.bucket.IBucketItem;
import se.obmevo.corbit.common.BucketModel;
import se.obmevo.corbit.common.IPTCModel;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.SMTPModel;
import se.obmevo.corbit.common.notification.ASystemNotification;
import se.obmevo.corbit.common.notification.FTError;
import se.obmevo.corbit.common.notification.FTWarning;
import se.obmevo.corbit.common.util.CorbitLoggerManager;
import se.obmevo.corbit.common.util.FTUtil;
import se.obmevo.corbit.common.xmp.XMPModel;
import se.obmevo.corbit.core.manager.ServerCustomIPTCManager;
import se.obmevo.corbit.core.manager.ServerCustomXMPManager;
import se.obmevo.corbit.core.manager.ServerSMTPManager;
import se.obmevo.corbit.core.manager.ServerSystemBucketManager;
import se.obmevo.corbit.core.manager.ServerUserManager;
import se.obmevo.corbit.core.manager.ServerWorkflowManager;
import se.obmevo.corbit.core.service.CorbitBroadcastServer;
import se.obmevo.corbit.core.service.CorbitDBServer;
import se.obmevo.corbit.core.service.CorbitSystemBackupServer;
import se.obmevo.corbit.core.service.CorbitWebServer;
import se.obmevo.corbit.core.util.ServerActionUtil;
import se.obmevo.corbit.core.util.ServerExternalToolManager;
import se.obmevo.corbit.core.util.ServerFilterUtil;
import se.obmevo.corbit.core.util.ServerHandlerManager;
import se.obmevo.corbit.core.util.ServerInfoManager;
import se.obmevo.corbit.core.util.ServerPropertiesManager;
import se.obmevo.corbit.core.util.ServerSourceUtil;
import se.obmevo.corbit.core.util.ServerWComponentManager;
import se.obmevo.corbit.core.util.ServerXMPManager;
import se.obmevo.corbit.migrate.MigrationV6Util;
import se.obmevo.corbit.service.util.CleanupLogAndBackupThread;
import se.obmevo.corbit.service.util.CorbitServerUtil;
import se.obmevo.core.LUtil;
import se.obmevo.database.DatabaseConnection;
import se.obmevo.external.IExternalTool;
import se.obmevo.external.pdftoolbox.CallasPDFToolbox;

/**
 * The main class for starting a new Corbit Server instance.
 * A current instance of the server can be fetched via the Key "Corbit.currentServer"
 * from the LUtil class.
 */
public class CorbitServer implements ThreadIDHolder {

	/**
	 * ID of the current server thread, reported by getCurrentThreadID for the "FTServer" key;
	 * startServer pre-increments it for each new thread and stopServer bumps it again.
	 */
	private int THREAD_ID_SERVER = 0;
	private static final String THREAD_SERVER_KEY = "FTServer";
	/**
	 * ID of the current cleanup thread, reported for the "FTServer.cleanupLog" key;
	 * pre-incremented when getCleanupLogThread builds a thread and bumped again by stopServer.
	 */
	private static int THREAD_ID_CLEANUP_LOG = 0;
	private static final String THREAD_CLEANUP_LOG_KEY = "FTServer.cleanupLog";
	
	/**
	 * Replaced by each startServer call; isRunning, the uptime getters and stopServer read it.
	 */
	private CorbitServerThread mthrServer;
	/**
	 * Holds IServerListener entries; add, remove and fire methods each cope with it being null.
	 */
	protected transient EventListenerList mlistenerList = new EventListenerList();
	
	/**
	 * Created on demand by getStationThreadGroup as a child of LUtil's main thread group.
	 */
	private ThreadGroup mthrgrpWorkflow;
	/**
	 * Created on demand by getSourceThreadGroup as a child of LUtil's main thread group.
	 */
	private ThreadGroup mthrgrpSource;
	
//********** Public static state variables **********
	public static int PREFERENCES_SAVE_ID = 0;

	/**
	 * Guarded by synchronizing on the list itself; the same list object is what gets published
	 * under "System.notifications".
	 */
	private List<ASystemNotification> mvSystemNotification = new ArrayList<ASystemNotification>();
	
//********** Private & protected state variables **********

	private boolean mfPreferencesLoaded;
	/**
	 * True only while loadServerSetupFromFile runs; it is set before the file check and cleared
	 * after the try block.
	 */
	private boolean mfLoadingPreferences;
	
	/**
	 * Set to true by startServer before the server thread is created; cleared through
	 * setStartingUp.
	 */
	private boolean mfStartingUp;
	/**
	 * While true, isRunning reports false whatever the server thread's state.
	 */
	private boolean mfRestoring;
	
	/**
	 * Like every static field below, it is created lazily by its getter and shared by all
	 * CorbitServer instances.
	 */
	private static CorbitWebServer mserverWeb;
	private static CorbitDBServer mserverDB;
	private static CorbitSystemBackupServer mserverAutoBackup;
	private static CorbitBroadcastServer mserverBroadcast;

	/**
	 * Also serves as the folder manager for both LogUtil and LUtil, as wired in the constructor.
	 */
	private static ServerPropertiesManager mmgrPref;
	private static ServerInfoManager mmgrInfo;
	private static CorbitLoggerManager mmgrLogger;
	private static ServerExternalToolManager mmgrExternalTool;
	private static ServerHandlerManager mmgrHandler;
	private static ServerWorkflowManager mmgrStation;
	private static ServerWComponentManager mmgrWComponent;
	private static ServerSMTPManager mmgrSMTP;

	private static ServerSystemBucketManager mmgrSystemBucket;
	
	private static ServerCustomIPTCManager mmgrCustomizedIPTC;
	private static ServerCustomXMPManager mmgrCustomizedXMP;

	private static ServerUserManager mmgrUser;

	private static ServerSourceUtil mmgrSource;

	private static ServerFilterUtil mmgrFilter;
	
	private static ServerActionUtil mmgrAction;
	
	/**
	 * Built lazily by getCleanupLogThread; stopServer drops it so the next start gets a new thread
	 * with a fresh ID.
	 */
	private CleanupLogAndBackupThread mthrCleanupLog;
	
//********** Constructor **********
	
	public CorbitServer() {
		// Must come first, because the uncaught-exception handler set below is this same thread
		// group.
		LUtil.setMainThreadGroup(new CorbitServerThreadGroup());
		LUtil.put("Corbit.currentServer", this);
		
		LUtil.setThreadNamePrefix("Corbit ");
		// Threads without their own handler report uncaught exceptions to the main thread group.
		Thread.setDefaultUncaughtExceptionHandler(LUtil.getMainThreadGroup());

		// Security.addProvider appends the provider at the lowest preference and does nothing if a
		// provider of that name is already installed.
		Security.addProvider(new BouncyCastleProvider());

		// The new value must be a java.util.logging.Level, because the cast throws otherwise; it
		// is pushed to the logger manager, logged and echoed to standard output.
		LUtil.addPropertyChangeListener("logLevel", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				getLogManager().setLogLevel(((Level)evt.getNewValue()).toString());
				LUtil.log(Level.INFO, new StringBuilder("Log level set to <b>").append(((Level)evt.getNewValue()).toString())
										.append("</b>").toString());
				System.out.println(new StringBuilder("Corbit Server log level set to ").append(((Level)evt.getNewValue()).toString()).toString());
			}
		});
		// If no cleanup thread exists yet, getCleanupLogThread creates one before it is reset.
		LUtil.addPropertyChangeListener("logFolderCleanupDays", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				getCleanupLogThread().reset();
			}
		});
		// A new log folder needs both the Corbit loggers and the LogUtil loggers rebuilt.
		LUtil.addPropertyChangeListener("logFolder", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				getLogManager().resetLoggers();
				LogUtil.resetAllLoggers(null);
			}
		});
		
		// These getters create the preference, logger, external tool and system bucket managers if
		// no earlier call did.
		LogUtil.setFolderManager(getPrefManager());
		LUtil.setFolderManager(getPrefManager());
		LUtil.setLogManager(getLogManager());
		LUtil.setExternalToolManager(getExternalToolManager());
		FTUtil.setSystemBucketManager(getSystemBucketManager());
		FTUtil.setXMPManager(new ServerXMPManager());

		mvSystemNotification.clear();
		
		//NOTE: Loads and initiates the JDBC driver classes
		for(int i = 0; i < DatabaseConnection.DATABASE_TYPE.length; i++) {
			// Loading each class by name lets the driver initialize itself. A missing class is
			// ignored, while an Error during loading becomes a warning notification. The loop
			// assumes DATABASE_CLASS has at least as many entries as DATABASE_TYPE.
			try {
				Class.forName(DatabaseConnection.DATABASE_CLASS[i]);
			}
			catch(Error e) {
				addSystemNotification(new FTWarning("databaseDriverNotLoaded", 1, e.getMessage(), null));
			}
			catch(ClassNotFoundException e) {
				//Do nothing
			}
		}
	}
	
//********** Methods **********
	
	/**
	 * Add a server thread state listener.
	 * @param listener to be added.
	 */
	public void addServerListener(IServerListener listener) {
		// Recreates the registry if it is null instead of failing.
		if(mlistenerList == null) {
			mlistenerList = new EventListenerList();
		}
		mlistenerList.add(IServerListener.class, listener);
	}
	
	/**
	 * Merges duplicates. Every existing entry that isSame as the new one gets its creation time
	 * added, and the new notification is appended only when nothing matched; for example, adding
	 * the same warning twice leaves one entry holding two times. The whole list is republished
	 * after each call, outside the lock.
	 */
	public void addSystemNotification(ASystemNotification notification) {
		synchronized(mvSystemNotification) {
			boolean fExists = false;
			for(int i = 0, iM = mvSystemNotification.size(); i < iM; i++) {
				if(mvSystemNotification.get(i).isSame(notification)) {
					fExists = true;
					mvSystemNotification.get(i).addTime(notification.getCreationTime());
				}
			}
			if(!fExists)
				mvSystemNotification.add(notification);
		}
		
		LUtil.put("System.notifications", mvSystemNotification, true);
	}
	
	/**
	 * Creates a printstream which logs every printed string to Corbits log and
	 * forwards it to the original printstream (System.out & System.err for example) 
	 * 
	 * @param realPrintStream the printstream to forward to
	 * @param level the log level to use
	 */
	public static PrintStream createLoggingProxy(
	                                final PrintStream realPrintStream, final Level level) {
	  // The text goes to the wrapped stream first and is then logged inside an HTML div with a
	  // coloured background. Only calls that reach print(String) are logged; other overloads go
	  // straight to the superclass.
	  return new PrintStream(realPrintStream) {
	    public void print(String strMessage) {
	      super.print(strMessage);
	      LUtil.log(level,
	          new StringBuilder("<div style='background: #91bfd6;'>").append(strMessage)
	              .append("</div>").toString());
	    }
	  };
	}

	/**
	 * Notify all interested server state listeners that this state has changed.
	 */
	protected void fireStateChanged() {
		// getListenerList returns (class, listener) pairs, so the class sits at even indexes and
		// the listener follows it. Stepping by 2 up to length - 1 keeps i + 1 in range; with one
		// listener the array has length 2 and only i = 0 runs.
		if(mlistenerList == null) {
			return;
		}
		Object[] rglistener = mlistenerList.getListenerList();
			
		for(int i = 0; i < rglistener.length - 1; i  += 2) {
			if(rglistener[i] == IServerListener.class) {
				 ((IServerListener)rglistener[i + 1]).serverStateChanged(this);
			}
		}
		rglistener = null;
	}
	
	/**
	 * Walks the same pair layout as fireStateChanged but calls serverUptimeChange.
	 */
	protected void fireUptimeChanged() {
		if(mlistenerList == null) {
			return;
		}
		Object[] rglistener = mlistenerList.getListenerList();
			
		for(int i = 0; i < rglistener.length - 1; i+=2) {
			if(rglistener[i] == IServerListener.class) {
				((IServerListener)rglistener[i + 1]).serverUptimeChange(this);
			}
		}
		rglistener = null;
	}
	
	/**
	 * Created on the first call and then reused; the null check is not synchronized.
	 */
	public static ServerActionUtil getActionUtil() {
		if(mmgrAction == null) {
			mmgrAction = new ServerActionUtil();
		}
		return mmgrAction;
	}
	
	public static CorbitSystemBackupServer getSystemBackupServer() {
		if(mserverAutoBackup == null) {
			mserverAutoBackup = new CorbitSystemBackupServer();
		}
		return mserverAutoBackup;
	}
	
	public static CorbitBroadcastServer getBroadcastServer() {
		if(mserverBroadcast == null) {
			mserverBroadcast = new CorbitBroadcastServer();
		}
		return mserverBroadcast;
	}
	
	public CleanupLogAndBackupThread getCleanupLogThread() {
		if(mthrCleanupLog == null) {
			// Pre-increment means the first cleanup thread gets ID 1, and getCurrentThreadID
			// returns 1 for its key until stopServer raises it to 2.
			mthrCleanupLog = new CleanupLogAndBackupThread(++THREAD_ID_CLEANUP_LOG, this, THREAD_CLEANUP_LOG_KEY);
		}
		return mthrCleanupLog;
	}

	public int getCurrentThreadID(String strThreadClass) {
		// Returns the live ID for a known key and 0 for any other key.
		if(THREAD_SERVER_KEY.equals(strThreadClass)) {
			return THREAD_ID_SERVER;
		}
		else if(THREAD_CLEANUP_LOG_KEY.equals(strThreadClass)) {
			return THREAD_ID_CLEANUP_LOG;
		}
		return 0;
	}

	public static ServerCustomIPTCManager getCustomIPTCManager() {
		if(mmgrCustomizedIPTC == null) {
			mmgrCustomizedIPTC = new ServerCustomIPTCManager();
		}
		return mmgrCustomizedIPTC;
	}
	
	public static ServerCustomXMPManager getCustomXMPManager() {
		if(mmgrCustomizedXMP == null) {
			mmgrCustomizedXMP = new ServerCustomXMPManager();
		}
		return mmgrCustomizedXMP;
	}

	public static CorbitDBServer getDBServer() {
		if(mserverDB == null) {
			mserverDB = new CorbitDBServer();
		}
		return mserverDB;
	}
	
	public static ServerExternalToolManager getExternalToolManager() {
		if(mmgrExternalTool == null) {
			mmgrExternalTool = new ServerExternalToolManager();
		}
		return mmgrExternalTool;
	}
	
	public static ServerFilterUtil getFilterUtil() {
		if(mmgrFilter == null) {
			mmgrFilter = new ServerFilterUtil();
		}
		return mmgrFilter;
	}
	
	public static ServerHandlerManager getHandlerManager() {
		if(mmgrHandler == null) {
			mmgrHandler = new ServerHandlerManager();
		}
		return mmgrHandler;
	}
	
	public static ServerInfoManager getInfoManager() {
		if(mmgrInfo == null) {
			mmgrInfo = new ServerInfoManager();
		}
		return mmgrInfo;
	}
	
	public static CorbitLoggerManager getLogManager() {
		if(mmgrLogger == null) {
			mmgrLogger = new CorbitLoggerManager();
		}
		return mmgrLogger;
	}
	
	public static ServerPropertiesManager getPrefManager() {
		if(mmgrPref == null) {
			mmgrPref = new ServerPropertiesManager();
		}
		return mmgrPref;
	}
	
	public CorbitServerThread getServerThread() {
		return mthrServer;
	}
	
	public long getServerStartTime() {
		// Both time getters return 0 until a server thread has been created.
		return getServerThread() == null ? 0 : getServerThread().getServerStartTime();
	}
	
	public long getServerUptime() {
		return getServerThread() == null ? 0 : getServerThread().getServerUptime();
	}
	
	public static ServerSMTPManager getSMTPManager() {
		if(mmgrSMTP == null) {
			mmgrSMTP = new ServerSMTPManager();
		}
		return mmgrSMTP;
	}
	
	public ThreadGroup getSourceThreadGroup() {
		if(mthrgrpSource == null) {
			mthrgrpSource = new FTSourceThreadGroup(LUtil.getMainThreadGroup());
		}
		return mthrgrpSource;
	}
	
	public static ServerSourceUtil getSourceUtil() {
		if(mmgrSource == null) {
			mmgrSource = new ServerSourceUtil();
		}
		return mmgrSource;
	}
	
	public ThreadGroup getStationThreadGroup() {
		if(mthrgrpWorkflow == null) {
			mthrgrpWorkflow = new FTStationThreadGroup(LUtil.getMainThreadGroup());
		}
		return mthrgrpWorkflow;
	}

	public static IBucketItem getSystemBucketValue(String strKey) {
		BucketModel bucket = getSystemBucketManager().getSystemBucketWithKey(strKey); 
		// Builds a new BucketString on every call; returns null when no bucket has the key.
		return bucket == null ? null : new BucketString(bucket.getValue());
	}
	
	public static ServerSystemBucketManager getSystemBucketManager() {
		if(mmgrSystemBucket == null) {
			mmgrSystemBucket = new ServerSystemBucketManager();
		}
		return mmgrSystemBucket;
	}
	
	public static ServerUserManager getUserManager() {
		if(mmgrUser == null) {
			mmgrUser = new ServerUserManager();
		}
		return mmgrUser;
	}
	
	public static ServerWComponentManager getWComponentManager() {
		if(mmgrWComponent == null) {
			mmgrWComponent = new ServerWComponentManager();
		}
		return mmgrWComponent;
	}
	
	public static CorbitWebServer getWebServer() {
		if(mserverWeb == null) {
			mserverWeb = new CorbitWebServer();
		}
		return mserverWeb;
	}
	
	public static ServerWorkflowManager getWorkflowManager() {
		if(mmgrStation == null) {
			mmgrStation = new ServerWorkflowManager();
		}
		return mmgrStation;
	}
	
	public boolean isPreferencesLoaded() {
		return mfPreferencesLoaded;
	}
	
	public boolean isRestoring() {
		return mfRestoring;
	}
	
	public boolean isRunning() {
		// Reports false during a restore even while the server thread is alive, so startServer
		// checks that thread itself as well.
		if(getServerThread() != null && getServerThread().isAlive() && !isRestoring()) {
			return true;
		}
		return false;
	}
	
	public boolean isStartingUp() {
		return mfStartingUp;
	}
	
	/**
	 * Loads the setup from an older version file and migrates its plugins.
	 * 
	 * @param fileConfig
	 *            The old version XML file.
	 * @param fEnableAutoActivate
	 *            not used
	 * @param fSaveOldVersion
	 *            if a version backup of the file is to be created
	 */
	public void loadServerSetupFromFile(File fileConfig, boolean fEnableAutoActivate, boolean fSaveOldVersion) {
		// The named file's existence is checked first. If it does not exist, nothing is migrated,
		// mfPreferencesLoaded keeps its old value, and only the loading flag and the final "done"
		// log run.
		String strPref = null;

		BufferedInputStream input = null;

		/** The setup XML document */
		Document doc = null;
		Element elRoot = null;
		NodeList lstTmp = null;
  	Node elTmp = null;

  	IPropertyModel mod = null;

  	File fileBackup = null;
  	// Group element names, processed in this order; each group's children are selected with the
  	// XPath "<group>/plugin".
  	String[] rgstrPluginList = {"customIPTCList", "customXMPList", "unknown", "workflowGroupList", "sourceList", 
  								"filterList", "smtpList", "actionList", "workflowList", "smartViews"};
  	
		String strCallasBinPath = null;
		String strCallasProfilePath = null;
		String strIMBinPath = null;
  	
		NodeList lstExternal = null;
		String strToolID = null;
		IExternalTool tool = null;
		
		String strVersion = null;
		
		MessageFormat formatFileName = null;
		String strXMLTmp = null;
		StringBuffer strLogTmp = new StringBuffer();

		mfLoadingPreferences = true;

		if(fileConfig.exists()) {

			LUtil.log(Level.INFO, new StringBuilder("Loads setup from older version file <b>").append(fileConfig).append("</b>").toString());
			try {
				// The old setup is read as UTF-8 text and parsed into a DOM whose root carries the
				// version attribute.
				strPref = LUtil.readFile(fileConfig, "UTF-8");
				doc = LUtil.getXMLDocument(strPref);
				elRoot = doc.getDocumentElement();
				
				try {
					// Any failure reading the version attribute leaves strVersion null.
					strVersion = (String)LUtil.getXPathResult(elRoot, "./@version", null,
									XPathConstants.STRING);
				}
				catch(Exception e) { }
				//Backup file
				if(fSaveOldVersion && (strVersion == null || !strVersion.equals("7.1.1"))) {
					// A backup is made only when fSaveOldVersion is set and the version is not
					// exactly "7.1.1". A version "6.2" gives "Corbit backup - version 6.2.xml";
					// with no version, the file's last-modified date in yyyy-MM-dd form takes its
					// place. A failed copy is only logged.
					formatFileName = new MessageFormat("Corbit backup - version {0}.xml");
					fileBackup = getPrefManager().getVersionBackupFolder();
					fileBackup.mkdirs();
					fileBackup = new File(fileBackup, formatFileName.format(new Object[] {
						strVersion == null ? LUtil.getTime(new Date(fileConfig.lastModified()), "yyyy-MM-dd"): strVersion
						}));
					try {
						if(LUtil.copy(fileConfig, fileBackup)) {
							LUtil.log(Level.INFO, new StringBuilder("Creates version backup since new version of Corbit is detected, backup file: <b>")
											.append(fileBackup.getPath())
											.append("</b>").toString());
						}
					}
					catch (IOException e) {
						LUtil.log(Level.SEVERE, "Could not create version backup.", e);
					}
				}
				
				try {
					// A missing callasSetup or child element makes item(0) null and the next call
					// throws, which the empty catch swallows; values read before the failure are
					// kept.
					elTmp = ((Element)elRoot.getElementsByTagName("callasSetup").item(0)).getElementsByTagName("callasExecutablePath").item(0);
					strCallasBinPath = LUtil.getNodeValue(elTmp);
					elTmp = ((Element)elRoot.getElementsByTagName("callasSetup").item(0)).getElementsByTagName("callasProfileFolderPath").item(0);
					strCallasProfilePath = LUtil.getNodeValue(elTmp);
				}
				catch(Exception e) { }
				
				try {
					// Same pattern for the ImageMagick global bin path; it stays null if the
					// element is absent.
					elTmp = ((Element)elRoot.getElementsByTagName("imageMagickSetup").item(0)).getElementsByTagName("globalBinPath").item(0);
					strIMBinPath = LUtil.getNodeValue(elTmp);
				}
				catch(Exception e) { }
				
				// Newer layout: each externalTool's id selects a registered tool, which receives
				// its first child element as setup XML. Unknown ids are skipped.
				lstExternal = (NodeList)LUtil.getXPathResult(elRoot, "./externalToolSetup/externalTool", null, XPathConstants.NODESET);
				for(int i = 0, iM = lstExternal == null ? 0 : lstExternal.getLength(); i < iM; i++) {
					strToolID = (String)LUtil.getXPathResult((Element)lstExternal.item(i), "./@id", null, XPathConstants.STRING);
					tool = getExternalToolManager().getExternalTool(strToolID);
					if(tool != null) {
						tool.setSetupXML((Element)LUtil.getXPathResult((Element)lstExternal.item(i), "./*[1]", null, XPathConstants.NODE), false, false);
					}
				}
				// The legacy paths are used only when there are no externalTool elements. For
				// ImageMagick, the value "systemPath" keeps the default; "/opt/im/bin" becomes
				// "/opt/im/bin/" plus the tool's executable name, then deslashified.
				if(lstExternal == null || lstExternal.getLength() < 1) {
					tool = getExternalToolManager().getExternalTool("imagemagick");
					if(tool != null && strIMBinPath != null && strIMBinPath.length() > 0 && !"systemPath".equals(strIMBinPath)) {
						tool.setUserExecutablePath(LUtil.deslashify(new StringBuilder(strIMBinPath).append(strIMBinPath.endsWith("/") ? "" : "/")
																										.append(tool.getExecutableName()).toString()));
					}
					
					tool = getExternalToolManager().getExternalTool("callas-pdftoolbox");
					if(tool != null && strCallasBinPath != null && strCallasBinPath.length() > 0) {
						tool.setUserExecutablePath(LUtil.deslashify(strCallasBinPath));
					}
					// Relies on the tool registered as "callas-pdftoolbox" being a
					// CallasPDFToolbox.
					if(tool != null && strCallasProfilePath != null && strCallasProfilePath.length() > 0) {
						((CallasPDFToolbox)tool).setUserProfilePath(LUtil.deslashify(strCallasProfilePath));
					}
				}
				
				//Set properties
				try {
					// Each property element becomes a JVM system property named by its name
					// attribute, with its text as the value; the first failure silently skips the
					// rest.
					lstTmp = ((Element)elRoot.getElementsByTagName("properties").item(0)).getElementsByTagName("property");
					for(int i = 0, iM = lstTmp == null ? 0 : lstTmp.getLength(); i < iM; i++) {
						elTmp = lstTmp.item(i);
						System.setProperty(LUtil.getNodeAttribute(elTmp, "name"), LUtil.getNodeValue(elTmp));
					}
				}
				catch(Exception e) { }
				
				//Load the new object
				for(int iP = 0, iPM = rgstrPluginList.length; iP < iPM; iP++) {
					// Each plugin is formatted to XML and migrated by MigrationV6Util. The
					// resulting model goes to the manager matching its type, with the source
					// "server load".
					lstTmp = (NodeList)LUtil.getXPathResult(elRoot, new StringBuilder(rgstrPluginList[iP]).append("/plugin").toString(), null, XPathConstants.NODESET);
					LUtil.log(Level.FINER, new StringBuilder("Loading plugin group <b>").append(rgstrPluginList[iP])
							.append("</b>, number of items: ").append(lstTmp == null ? 0 : lstTmp.getLength()).toString());
					for(int i = 0, iM = lstTmp == null ? 0 : lstTmp.getLength(); i < iM; i++) {
						elTmp = lstTmp.item(i);
						// Reset per plugin so a failure in formatXML logs null rather than the
						// previous plugin's XML.
						strXMLTmp = null;
						try {
							strXMLTmp = LUtil.formatXML(elTmp);
							// The buffer is reused across plugins, so it is cleared and then
							// seeded with the escaped old XML before migration appends its own
							// log.
							strLogTmp.setLength(0);
							strLogTmp.append(LogUtil.wrapCollapsible("Old model XML", StringUtil.htmlEscape(strXMLTmp)));
							mod = MigrationV6Util.formatV6Plugin(strXMLTmp, strLogTmp);
							// An unmigratable plugin only produces a warning, not a system
							// notification.
							if(mod == null) {
								LUtil.log(Level.WARNING, LogUtil.wrapCollapsible("Could not migrate old plugin from XML", 
									LUtil.string2safeXMLLog(strXMLTmp)));
							}
							else {
								LUtil.log(Level.INFO, LogUtil.wrapCollapsible(
										new StringBuilder("Migration of <b>").append(mod.getName()).append("</b>").toString(), 
												strLogTmp.toString()));
								// The type checks run in order, so a model matching several types
								// goes to the first manager that fits.
								if(mod instanceof ServerWorkflowModel) {
									getWorkflowManager().change((ServerWorkflowModel)mod, "server load");
								}
								else if(mod instanceof IWComponentModel) {
									getWComponentManager().updateComponent((IWComponentModel)mod, "server load", true, null, null);
								}
								else if(mod instanceof SMTPModel) {
									getSMTPManager().change((SMTPModel)mod, "server load");
								}
								else if(mod instanceof IPTCModel) {
									getCustomIPTCManager().change((IPTCModel)mod, "server load");
								}
								else if(mod instanceof XMPModel) {
									getCustomXMPManager().change((XMPModel)mod, "server load");
								}
								else if(LUtil.isLogging(Level.WARNING)) {
									LUtil.log(Level.WARNING, new StringBuilder("Skipped old plugin (should be handled): ").append(mod.toHTMLString()).toString());
								}
							}
						}
						catch(Exception e) {
							// A failure in one plugin is logged and turned into an error
							// notification, and the loop moves on to the next plugin.
							if(LUtil.isLogging(Level.WARNING)) {
								LUtil.log(Level.WARNING, LogUtil.wrapCollapsible("Could not format old plugin from XML",
									LUtil.string2safeXMLLog(strXMLTmp), e));
							}
							CorbitServerUtil.getServer().addSystemNotification(new FTError("classLoadConfiguration", 1, e.getMessage(), null));
						}
					}
				}

				// Runs once after every group has been processed.
				MigrationV6Util.postHandle();
				//Flag as loaded if nothing bad has happened
				mfPreferencesLoaded = true;
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before its superclass IOException; each of
				// these handlers logs and adds an error notification, leaving mfPreferencesLoaded
				// unset.
				if(LUtil.isLogging(Level.SEVERE)) {
					LUtil.log(Level.SEVERE, "Error loading server preferences", e);
				}
				CorbitServerUtil.getServer().addSystemNotification(new FTError("classLoadConfiguration", 1, e.getMessage(), null));
			}
			catch (IOException e) {
				if(LUtil.isLogging(Level.SEVERE)) {
					LUtil.log(Level.SEVERE, "Error loading server preferences", e);
				}
				CorbitServerUtil.getServer().addSystemNotification(new FTError("classLoadConfiguration", 1, e.getMessage(), null));
			}
			catch (XPathExpressionException e) {
				if(LUtil.isLogging(Level.SEVERE)) {
					LUtil.log(Level.SEVERE, "Error loading server preferences", e);
				}
				CorbitServerUtil.getServer().addSystemNotification(new FTError("classLoadConfiguration", 1, e.getMessage(), null));
			}
			catch(IllegalArgumentException e) {
				if(LUtil.isLogging(Level.SEVERE)) {
					LUtil.log(Level.SEVERE, "Error loading server preferences", e);
				}
				CorbitServerUtil.getServer().addSystemNotification(new FTError("classLoadConfiguration", 1, e.getMessage(), null));
			}
			finally {
				try {
					if (input != null) {
						input.close();	
					}
				}
				catch (Exception e) 	{
					//Do nothing
				}
			}
			
		}
		// Cleared whether the load succeeded or ended in one of the caught exceptions.
		mfLoadingPreferences = false;
		
		if(LUtil.isLogging(Level.INFO)) {
			LUtil.log(Level.INFO, "Server preferences done loading");
		}
		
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
		// Does nothing when there is no listener registry.
		if(mlistenerList == null) {
			return;
		}
		 mlistenerList.remove(IServerListener.class, listener);
	}
	
	/**
	 * Matches with equals, unlike addSystemNotification, which uses isSame. Every equal entry is
	 * removed; stepping i and iM back rechecks the element that shifted into the freed slot. For
	 * [A, A, B], removing A leaves [B]. The list is republished only if something was removed.
	 */
	public void removeSystemNotification(ASystemNotification notification) {
		boolean fFound = false;
		synchronized(mvSystemNotification) {
			for(int i = 0, iM = mvSystemNotification.size(); i < iM; i++) {
				if(mvSystemNotification.get(i).equals(notification)) {
					fFound = true;
					mvSystemNotification.remove(i);
					i--;
					iM--;
				}
			}
		}
		
		if(fFound) {
			LUtil.put("System.notifications", mvSystemNotification, true);
		}
	}
	
	public void serverChange() {
		// Public entry point that lets other code notify state listeners.
		fireStateChanged();
	}
	
	public void serverUptimeChange() {
		fireUptimeChanged();
	}
	
	public void setRestoring(boolean f) {
		// While set, isRunning reports false even if the server thread is alive.
		mfRestoring = f;
	}
	
	public void setStartingUp(boolean fStarting) {
		mfStartingUp = fStarting;
	}
	
	@SuppressWarnings("rawtypes") 
	public static void setSystemBucketValue(String strKey, BucketString item) throws SQLException, TransformerException, IOException {
		// A null item deletes the existing bucket by VCID, if there is one. Otherwise the bucket
		// is updated, or created with the key, and saved through change; manager exceptions
		// propagate to the caller.
		BucketModel bucket = getSystemBucketManager().getSystemBucketWithKey(strKey);
		if(item == null) {
			if(bucket != null) {
				getSystemBucketManager().removeDataWithVCID(bucket.getVCID(), "server");
			}
		}
		else {
			if(bucket == null) {
				bucket = new BucketModel();
				bucket.setKey(strKey);
			}
			bucket.setValue(item.getValue());
			getSystemBucketManager().change(bucket, "server");
		}
	}
	
	/**
	 * Starts the Corbit Server instance. Only logs and returns if the server is already running.
	 */
	public void startServer() {
		// The direct thread check also catches a live thread that isRunning reports as not running
		// during a restore.
		if(isRunning() || (mthrServer != null && mthrServer.isAlive())) {
			systemLog("Server is already running, no action");
			return;
		}

		setStartingUp(true);
		// Pre-increment gives the thread the same ID that getCurrentThreadID reports. After one
		// start (0 to 1) and a stop (1 to 2), the next start hands out 3.
		mthrServer = new CorbitServerThread(++THREAD_ID_SERVER, this, THREAD_SERVER_KEY);
		mthrServer.start();
		// Fired after the thread starts so listeners see the new thread.
		fireStateChanged();
		
		// Because stopServer cleared the reference, each start after a stop creates and starts a
		// new cleanup thread.
		getCleanupLogThread().start();

	}
	
	public void stopAllWorkflows() {
		// Stops each workflow by its VCID through the workflow manager.
		List<ServerWorkflowModel> rgWorkflow = getWorkflowManager().dataModels();
		for(int i = 0, iM = rgWorkflow.size(); i < iM; i++) {
			LUtil.log(Level.FINE, new StringBuilder("Stops workflow: ").append(rgWorkflow.get(i).getName()).toString());
			getWorkflowManager().setWorkflowRunning(rgWorkflow.get(i).getVCID(), false, 0);
		}
		rgWorkflow = null;
	}
	
	public void stopServer() {
		// Both counters move past the IDs held by running threads, so getCurrentThreadID no longer
		// matches them.
		THREAD_ID_SERVER++;
		THREAD_ID_CLEANUP_LOG++;
		// The cleanup thread reference is dropped without waiting for that thread.
		mthrCleanupLog = null;
		
		// Polls every 20 ms, ignoring interrupts, and blocks the caller until the server thread is
		// no longer alive.
		while(mthrServer != null && mthrServer.isAlive()) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		// Fired only after the wait, so listeners see the stopped state.
		fireStateChanged();
	}

  public static void systemLog(String strMessage) {
    // With no throwable the message is logged at INFO and printed to standard output.
    systemLog(strMessage, null);
  }

  public static void systemLog(String strMessage, Throwable e) {
    // A throwable switches the log to SEVERE and the console line to standard error, followed by
    // the stack trace. Both console lines carry a timestamp prefix and the app name in brackets.
    LUtil.log(e != null ? Level.SEVERE : Level.INFO, strMessage, e);
    if (e == null) {
      System.out.println(new StringBuilder()
          .append(LUtil.getTime("yyyy-MM-dd HH:mm:ss ")).append('[')
          .append(LUtil.getAppName()).append("] ").append(strMessage)
          .toString());
    } else {
      System.err.println(new StringBuilder()
          .append(LUtil.getTime("yyyy-MM-dd HH:mm:ss ")).append('[')
          .append(LUtil.getAppName()).append("] ").append(strMessage)
          .toString());
      e.printStackTrace();
    }
  }
	
}

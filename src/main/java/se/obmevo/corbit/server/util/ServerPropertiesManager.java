/*
 * Reads and writes the server's settings from config/CorbitServerConfig.prop under the working
 * directory, with typed getters and defaults for folder, database, logging, backup, web and
 * support settings. Folder getters create the configured folder and test it for write access; if
 * that fails they switch to a default and store that default back. The propertySet and
 * propertyRemoved hooks apply logging and temp-folder changes to LUtil and the JVM, then notify
 * ServerPropertiesManagerListener instances held in a shared EventListenerList. getAllowedKeys
 * lists the recognised keys with the default shown for each.
 */
package se.obmevo.corbit.server.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import se.obmevo.FolderManager;
import se.obmevo.corbit.common.SMTPModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;
import se.obmevo.core.LUtil;
import se.obmevo.util.PropertiesManager;
import se.obmevo.util.StringUtil;

public class ServerPropertiesManager
	extends PropertiesManager
	implements FolderManager
{


	/*
	 * 
	 * Constructors
	 * 
	 */

	public ServerPropertiesManager()
	{
		// The path is resolved against the JVM working directory at construction, so the file
		// location depends on where the server is started.
		super(new File(new File(System.getProperty("user.dir"), "config"), "CorbitServerConfig.prop"));
	}



	/*
	 * 
	 * ServerPropertiesManagerListener Management
	 * 
	 */

	public void addServerPropertiesManagerListener(ServerPropertiesManagerListener listener)
	{
		// Listeners are stored as class/instance pairs, and the fire methods pick out the entries
		// registered under this class.
		getListenerList().add(ServerPropertiesManagerListener.class, listener);
	}

	@Override
	protected void cleanupProperties(Properties prop)
		throws BackingStoreException
	{
		// After the superclass cleanup, the effective log level (the stored one, or INFO as
		// fallback) is pushed into LUtil so live logging matches the file.
		super.cleanupProperties(prop);
		// cleanup logging keys
		LUtil.put("logLevel", getLogLevel(), true);
	}

	protected void firePropertyRemoved(String strKey, String strOldValue)
	{
		// Guaranteed to return a non-null array
		Object[] rglistener = getListenerList().getListenerList();
		// Process the listeners, notifying
		// those that are interested in this event
		for (int i = 0; i < rglistener.length - 1; i = i + 2) {
			// EventListenerList lays the array out as [class, listener, class, listener...], so
			// the loop steps by two and reads the listener at i + 1; with two listeners the array
			// holds four entries and i takes 0 and 2.
			if (rglistener[i] == ServerPropertiesManagerListener.class) {
				((ServerPropertiesManagerListener) rglistener[i + 1]).serverPropertyRemoved(strKey, strOldValue);
			}
		}
		rglistener = null;
	}

	protected void firePropertySet(String strKey, String strOldValue, String strNewValue)
	{
		// Guaranteed to return a non-null array
		Object[] rglistener = getListenerList().getListenerList();
		// Process the listeners, notifying
		// those that are interested in this event
		for (int i = 0; i < rglistener.length - 1; i = i + 2) {
			// Same pair walk as firePropertyRemoved, passing both the old and the new value to
			// each matching listener.
			if (rglistener[i] == ServerPropertiesManagerListener.class) {
				((ServerPropertiesManagerListener) rglistener[i + 1]).serverPropertySet(strKey, strOldValue, strNewValue);
			}
		}
		rglistener = null;
	}



	/**
	 * On Windows caches live under the working-directory root; elsewhere they go under
	 * Library/Caches/Corbit in the user's home.
	 */
	public static final String SERVER_CONFIG_FOLDER_CACHE_DEFAULT = (LUtil.WIN ? new File(getRootFolder(), "caches").getPath() : new File(System
		.getProperty("user.home"), "Library/Caches/Corbit").getPath());

	/**
	 * The log folder default follows the same platform split as the cache folder.
	 */
	public static final String SERVER_CONFIG_FOLDER_LOG_DEFAULT = (LUtil.WIN ? new File(getRootFolder(), "logs").getPath() : new File(System
		.getProperty("user.home"), "Library/Logs/Corbit").getPath());

	/**
	 * Defaults built from getRootFolder() are fixed once at class initialization, so later
	 * working-directory changes do not move them.
	 */
	public static final String SERVER_CONFIG_FOLDER_VERSION_BACKUP_DEFAULT = new File(getRootFolder(), "backup/versionBackup").getPath();

	public static final int SERVER_CONFIG_LOG_FOLDER_CLEANUP_DAYS_DEFAULT = 6;

	public static final int SERVER_CONFIG_WORKFLOW_ACTIVITY_LOG_CLEANUP_DAYS_DEFAULT = 60;

	public static final Level SERVER_CONFIG_LOG_LEVEL_DEFAULT = Level.INFO;

	public static final String SERVER_CONFIG_SYSTEM_BACKUP_FOLDER_DEFAULT = new File(getRootFolder(), "backup/systemBackup").getPath();

	public static final int SERVER_CONFIG_SYSTEM_BACKUP_FOLDER_CLEANUP_DAYS_DEFAULT = 10;

	public static final String SERVER_CONFIG_SYSTEM_BACKUP_TIME_DEFAULT = "23:00";

	public static final int SERVER_CONFIG_SYSTEM_BACKUP_INTERVAL_DEFAULT = 24; // hours

	public static final String SERVER_CONFIG_WWW_SSL_KEYALIAS_DEFAULT = "corbit";

	public static final String SERVER_CONFIG_WWW_SSL_KEYFILE_DEFAULT = null;

	public static final String SERVER_CONFIG_WWW_SSL_KEYPASSWORD_DEFAULT = "password";

	public static final String SERVER_CONFIG_WWW_SSL_KEYTYPE_DEFAULT = "PKCS12";

	public static final int SERVER_CONFIG_WWW_SSL_PORT_DEFAULT = 3443;

	public static final String DEPRECATED_PREF_SUPPORT_SMTP = "supportSMTP";


	/** for initial admin client creation */
	public static final String PREF_INITIAL_ADMIN_LOGIN = "initial-admin.login";

	/** for initial admin client creation */
	public static final String PREF_INITIAL_ADMIN_PASSWORD = "initial-admin.password";

	/**
	 * id instead of SMTP string, must be a SMTP id from db
	 */
	public static final String PREF_SUPPORT_SMTP_VCID = "supportSMTPID";

	/**
	 * Folder path to store support cases
	 */
	public static final String PREF_SUPPORT_CASE_FOLDER = "supportCaseFolder";

	/**
	 * Support cases default to _supportCase under the root, and getSupportCaseFolder adds a
	 * per-case subfolder beneath it.
	 */
	public static final String DEFAULT_SUPPORT_CASE_FOLDER = new File(getRootFolder(), "_supportCase").getPath();

	/**
	 * integration tools to users by install
	 */
	public static final String PREF_INCLUDED_INTEGRATION_TOOLS = "includedIntegrationTools";

	/** core init license */
	public static final String PREF_INIT_LICENSE = "init-license";

	/**
	 * Pagesize for portfolios on the WWW interface.
	 */
	public static final String PREF_PORTFOLIO_PAGESIZE = "portfolio.pageSize";

	public static final int DEFAULT_PORTFOLIO_PAGESIZE = 5000;

	/**
	 * Path to the database dump executable. For example C:\install\mysqldump.exe
	 */
	public static final String PREF_DATABASE_DUMP_EXE_PATH = "db.dumpPath";

	public static final String PREF_DATABASE_HOST = "db.host";

	public static final String PREF_DATABASE_LOGIN = "db.login";

	public static final String PREF_DATABASE_PASSWORD = "db.pw";

	public static final String PREF_DATABASE_PASSWORD_INITIAL = "db.pwInit";

	public static final String PREF_DATABASE_PORT = "db.port";

	public static final String PREF_DATABASE_SCHEMA = "db.schema";

	public static final String PREF_DATABASE_TYPE = "db.type";

	public static final String PREF_DEBUG = "debug";

	public static final String PREF_PLUGIN_FILE_LIST = "PluginFileList";

	public static final int SERVER_CONFIG_BROADCAST_PORT_TCP_DEFAULT = 2002;

	/**
	 * Builds a fresh map from every recognised key to the default shown for it, with null marking
	 * keys that have no default. Several entries repeat the constants above as literal strings, so
	 * the two stay in step only if both are edited.
	 */
	public Map<String, String> getAllowedKeys()
	{
		Map<String, String> mapAllowed = new HashMap<String, String>();
		mapAllowed.put(PREF_INCLUDED_INTEGRATION_TOOLS, null);
		mapAllowed.put(PREF_INIT_LICENSE, null);
		mapAllowed.put(PREF_INITIAL_ADMIN_LOGIN, "");
		mapAllowed.put(PREF_INITIAL_ADMIN_PASSWORD, "");
		mapAllowed.put(PREF_PORTFOLIO_PAGESIZE, "5000");
		mapAllowed.put("logFolderCleanupDays", "6");
		mapAllowed.put("workflowActivityLogCleanupDays", "60");
		mapAllowed.put("logLevel", SERVER_CONFIG_LOG_LEVEL_DEFAULT.getName());
		mapAllowed.put("cacheFolder", SERVER_CONFIG_FOLDER_CACHE_DEFAULT);
		mapAllowed.put("logFolder", SERVER_CONFIG_FOLDER_LOG_DEFAULT);
		mapAllowed.put("systemBackupFolder", SERVER_CONFIG_SYSTEM_BACKUP_FOLDER_DEFAULT);
		// The temp folder default is whatever java.io.tmpdir holds when the map is built, and
		// getTempFolder may already have changed that value.
		mapAllowed.put("tempFolder", System.getProperty("java.io.tmpdir"));
		mapAllowed.put("versionBackupFolder", SERVER_CONFIG_FOLDER_VERSION_BACKUP_DEFAULT);
		mapAllowed.put("systemBackupFolderCleanupDays", "10");
		mapAllowed.put("systemBackupInterval", "24");
		mapAllowed.put("systemBackupTime", SERVER_CONFIG_SYSTEM_BACKUP_TIME_DEFAULT);
		mapAllowed.put("www.port", "1976");

		// TODO: empty by detault?
		mapAllowed.put("www.ssl.enabled", "not set");

		// TODO: how to support configuration of passwords? Needed?
		mapAllowed.put("www.ssl.keystoreFile", SERVER_CONFIG_WWW_SSL_KEYFILE_DEFAULT);
		mapAllowed.put("www.ssl.keystoreType", SERVER_CONFIG_WWW_SSL_KEYTYPE_DEFAULT);
		mapAllowed.put("www.ssl.keystorePass", SERVER_CONFIG_WWW_SSL_KEYPASSWORD_DEFAULT);
		mapAllowed.put("www.ssl.keyAlias", SERVER_CONFIG_WWW_SSL_KEYALIAS_DEFAULT);

		mapAllowed.put("www.ssl.port", "3443");
		mapAllowed.put(PREF_DATABASE_DUMP_EXE_PATH, "");
		mapAllowed.put(PREF_DATABASE_HOST, "");
		mapAllowed.put(PREF_DATABASE_LOGIN, "");
		mapAllowed.put(PREF_DATABASE_PASSWORD, "");
		mapAllowed.put(PREF_DATABASE_PASSWORD_INITIAL, "");
		mapAllowed.put(PREF_DATABASE_PORT, "");
		mapAllowed.put(PREF_DATABASE_SCHEMA, "");
		mapAllowed.put(PREF_DATABASE_TYPE, "");
		mapAllowed.put(PREF_DEBUG, "");
		// The broadcast host default is chosen from the machine's local addresses at call time;
		// when none is preferred it falls back to an empty string.
		List<String> lstIP = LUtil.getAllLocalIP();
		String strHost = LUtil.selectPreferredPublicIP(lstIP, null);
		mapAllowed.put("broadcast.host", strHost == null ? "" : strHost);
		mapAllowed.put("broadcast.port.tcp", "2002");
		return mapAllowed;
	}

	public File getCacheFolder()
	{
		// get the folder
		String strFolder = getProperty("cacheFolder", null);
		// create default if needed
		File file = (strFolder == null) || strFolder.isEmpty() ? new File(SERVER_CONFIG_FOLDER_CACHE_DEFAULT) : new File(strFolder);
		// create any parent folders if needed
		if (file != null) {
			file.mkdirs();
		}
		// If the configured folder cannot be written, the default is used instead. It is saved
		// back to the properties only when mkdirs left it existing; otherwise the default is
		// returned but not saved.
		if ((file == null) || !LUtil.checkFolderWrite(file.getPath())) {
			file = new File(SERVER_CONFIG_FOLDER_CACHE_DEFAULT);
			file.mkdirs();
			if (file.exists()) {
				setProperty("cacheFolder", SERVER_CONFIG_FOLDER_CACHE_DEFAULT);
			}
		}
		return file;
	}

	public File getClientResourceFolder()
	{
		// Resolved fresh from user.dir on each call, unlike getRootFolder, which caches it.
		File file = new File(System.getProperty("user.dir"));
		file = new File(file, "resources-desktop");
		return file;
	}

	public String getDatabaseDumpExePath()
	{
		return getProperty(PREF_DATABASE_DUMP_EXE_PATH, "");
	}

	public String getDatabaseHost()
	{
		return getProperty(PREF_DATABASE_HOST, "");
	}

	public String getDatabaseLogin()
	{
		return getProperty(PREF_DATABASE_LOGIN, "");
	}

	/**
	 * Uses two keys. A password placed in db.pwInit is encoded into db.pw, db.pwInit is cleared,
	 * and the unencoded value is returned; otherwise db.pw is decoded. The sentinel default
	 * separates "no initial password" from an empty one.
	 */
	public String getDatabasePassword()
	{
		String strD = "---no---";
		String strPW = getProperty(PREF_DATABASE_PASSWORD_INITIAL, new String(strD));
		LUtil.log(Level.INFO, "Loaded Database pw");
		if (!strPW.equals(strD)) {
			setProperty(PREF_DATABASE_PASSWORD, StringUtil.encodePassword(strPW));
			setProperty(PREF_DATABASE_PASSWORD_INITIAL, null);
		}
		else {
			strPW = StringUtil.decodePassword(getProperty(PREF_DATABASE_PASSWORD, ""));
		}
		return strPW;
	}

	public int getDatabasePort()
	{
		try {
			// An unset port gives "", which parseInt rejects, so the result is 3306; a stored
			// "5432" returns 5432.
			return Integer.parseInt(getProperty(PREF_DATABASE_PORT, ""));
		} catch (Exception excpt) {
			return 3306;
		}
	}

	public String getDatabaseSchema()
	{
		return getProperty(PREF_DATABASE_SCHEMA, "");
	}

	public DBType getDatabaseType()
	{
		// Parsing of the stored string, including the empty default, is left to DBType.parse.
		return DBType.parse(getProperty(PREF_DATABASE_TYPE, ""));
	}

	/**
	 * Special integration tool to be deployed
	 * 
	 * @return the list of tool ID's, or null if none is set
	 */
	public List<String> getIncludedIntegrationToolsID()
	{
		String strInclude = getProperty(PREF_INCLUDED_INTEGRATION_TOOLS, null);
		// Absent or whitespace-only values give null rather than an empty list, so callers have to
		// check for null.
		return (strInclude == null) || strInclude.trim().isEmpty() ? null : StringUtil.separateList(strInclude, ",", true, true);
	}

	/**
	 * Looks for an older FileTrain setup XML. On non-Windows it scans each folder under /Users and
	 * returns the first match, or null. On Windows it tries LOCALAPPDATA first, then each folder
	 * under C:/Users, logging each miss.
	 */
	public File getFTSetupFileVersion6()
	{
		File file = null;
		if (!LUtil.WIN) {
			// OSX
			// locate the setup file for any user
			File fileUsers = new File("/Users");
			String[] rgstr = fileUsers.list();
			File fileTmp = null;
			int iM = rgstr == null ? 0 : rgstr.length;
			for (int i = 0; i < iM; i++) {
				fileTmp = new File(fileUsers, rgstr[i]);
				fileTmp = new File(fileTmp, "Library/Preferences/FileTrain/FileTrainSetup.xml");
				if (fileTmp.exists()) {
					file = fileTmp;
					break;
				}
			}
		}
		else {
			// WIN
			String strTmp = LUtil.getSystemEnvironmentValue("LOCALAPPDATA");
			file = new File(new File(new File(strTmp, "FileTrain"), "Preferences"), "FileTrainSetup.xml");
			if (!file.exists()) {
				LUtil.log(Level.WARNING, "Old setup file from FileTrain was not found at " + file);
				// In the fallback scan, file doubles as the loop variable and is set to null after
				// each miss, so only a found path is kept when the loop breaks.
				file = new File("C:/Users");
				File[] rgf = file.listFiles();
				int iM = rgf == null ? 0 : rgf.length;
				for (int i = 0; i < iM; i++) {
					file = new File(rgf[i], "AppData/Local/FileTrain/Preferences/FileTrainSetup.xml");
					if (file.exists()) {
						LUtil.log(Level.INFO, "Found setup file from FileTrain: " + file);
						break;
					}
					else {
						LUtil.log(Level.WARNING, "Old setup file from FileTrain was not found at " + file);
						file = null;
					}
				}
			}
			strTmp = null;
		}
		return file;
	}

	public String getInitialAdminLogin()
	{
		return getProperty(PREF_INITIAL_ADMIN_LOGIN, "");
	}

	public String getInitialAdminPassword()
	{
		return getProperty(PREF_INITIAL_ADMIN_PASSWORD, "");
	}

	public File getLibFolder()
	{
		File file = new File(System.getProperty("user.dir"));
		file = new File(file, "lib");
		return file;
	}

	/**
	 * Return the ListenerList used to manage all event listeners of this manager.
	 * 
	 * @return the listener list supported by this manager
	 */
	protected EventListenerList getListenerList()
	{
		// The field is transient, so after deserialization it can be null even though it is
		// initialized at declaration; this creates the list on demand.
		if (mlistenerList == null) {
			mlistenerList = new EventListenerList();
		}
		return mlistenerList;
	}

	/**
	 * Return the live log cache limit.
	 */
	public double getLiveLogCacheLimit()
	{
		// A fixed value, not read from the properties.
		return 12;
	}

	public File getLogFolder()
	{
		// get the folder
		String strFolder = getProperty("logFolder", null);
		// create default if needed
		File file = (strFolder == null) || strFolder.isEmpty() ? new File(SERVER_CONFIG_FOLDER_LOG_DEFAULT) : new File(strFolder);
		// create any parent folders if needed
		if (file != null) {
			file.mkdirs();
		}
		// Same fallback as getCacheFolder: an unwritable configured log folder is replaced by the
		// platform default, which is stored only if it exists after mkdirs.
		if ((file == null) || !LUtil.checkFolderWrite(file.getPath())) {
			file = new File(SERVER_CONFIG_FOLDER_LOG_DEFAULT);
			file.mkdirs();
			if (file.exists()) {
				setProperty("logFolder", SERVER_CONFIG_FOLDER_LOG_DEFAULT);
			}
		}
		return file;
	}

	public int getLogFolderCleanupDays()
	{
		int i = SERVER_CONFIG_LOG_FOLDER_CLEANUP_DAYS_DEFAULT;
		try {
			// Any exception from reading or parsing the value leaves the default of 6 in place.
			i = getIntProperty("logFolderCleanupDays", SERVER_CONFIG_LOG_FOLDER_CLEANUP_DAYS_DEFAULT);
		} catch (Exception excpt) {
		}
		return i;
	}

	public Level getLogLevel()
	{
		try {
			// Level.parse accepts names such as "FINE" or numeric values; anything else throws and
			// yields INFO.
			return Level.parse(getProperty("logLevel", SERVER_CONFIG_LOG_LEVEL_DEFAULT.getName()));
		} catch (Exception excpt) {
			return SERVER_CONFIG_LOG_LEVEL_DEFAULT;
		}
	}

	public File getOldPreferenceFile()
	{
		String strTmp = System.getProperty("user.dir");
		// Path of the older XML settings file, which sits beside the current .prop file in the
		// config folder.
		return new File(new File(strTmp, "config"), "CorbitServerSetup.xml");
	}

	public List<File> getPlugins()
	{
		String strPluginList = getProperty(PREF_PLUGIN_FILE_LIST, "");
		StringTokenizer tokenFileList = null;
		String strTmp = null;
		File fileTmp = null;
		List<File> lstFile = new ArrayList<File>();
		try {
			// Tokens are split on commas and trimmed, so "a.jar, b.jar" gives two files.
			// StringTokenizer skips empty tokens from ",,", so an unset list yields an empty list.
			tokenFileList = new StringTokenizer(strPluginList, ",");
		} catch (Throwable excpt) {
		}
		while ((tokenFileList != null) && tokenFileList.hasMoreElements()) {
			strTmp = tokenFileList.nextToken().trim();
			fileTmp = new File(strTmp);
			lstFile.add(fileTmp);
		}
		strPluginList = null;
		tokenFileList = null;
		strTmp = null;
		fileTmp = null;
		return lstFile;
	}

	public static File getRootFolder()
	{
		// Cached on first use, so later changes to user.dir do not affect it.
		if (mfileRoot == null) {
			mfileRoot = new File(System.getProperty("user.dir"));
		}
		return mfileRoot;
	}

	/**
	 * Returns the per-case folder named strSupportUID under the configured support-case root and
	 * creates it; for example, root /srv/cases and UID abc give /srv/cases/abc.
	 */
	public File getSupportCaseFolder(String strSupportUID)
	{
		// get the folder setting
		// and create default if needed
		String str = getProperty(PREF_SUPPORT_CASE_FOLDER, DEFAULT_SUPPORT_CASE_FOLDER);
		if ((str == null) || str.isEmpty()) {
			str = DEFAULT_SUPPORT_CASE_FOLDER;
		}
		File file = new File(str);
		// add UID
		file = new File(file, strSupportUID);
		// confirm write access
		file.mkdirs();
		// On a write failure the UID folder is rebuilt under the default root, and only the root,
		// not the UID path, is stored back.
		if (!LUtil.checkFolderWrite(file.getPath())) {
			file = new File(DEFAULT_SUPPORT_CASE_FOLDER, strSupportUID);
			file.mkdirs();
			if (file.exists()) {
				setProperty(PREF_SUPPORT_CASE_FOLDER, DEFAULT_SUPPORT_CASE_FOLDER);
			}
		}
		return file;
	}

	public SMTPModel getSupportSMTPModel()
	{
		String strVCID = getProperty(PREF_SUPPORT_SMTP_VCID, "");
		SMTPModel smtp = null;

		// An unset id selects the default model from CorbitServerUtil; otherwise the id is looked
		// up in the database.
		if (strVCID.length() < 1) {
			// use the default
			if (smtp == null) {
				smtp = CorbitServerUtil.getDefaultSupportSMTPModel();
			}
		}
		else {
			// get by id
			List<SMTPModel> lst = null;
			try {
				lst = CorbitServer.getDBServer().getHandlerSMTP().getItems(strVCID, null, true);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The first matching row wins; no rows, or an IOException during the lookup, yields
			// null.
			smtp = lst != null && lst.size() > 0 ? lst.get(0) : null;
		}
		return smtp;
	}

	public File getSystemBackupFolder()
	{
		// get the folder
		String strFolder = getProperty("systemBackupFolder", null);
		// create default if needed
		File file = strFolder == null || strFolder.isEmpty() ? new File(SERVER_CONFIG_SYSTEM_BACKUP_FOLDER_DEFAULT) : new File(strFolder);
		// create any parent folders if needed
		if (file != null) {
			file.mkdirs();
		}
		// Same write check and default fallback as the other folder getters.
		if ((file == null) || !LUtil.checkFolderWrite(file.getPath())) {
			file = new File(SERVER_CONFIG_SYSTEM_BACKUP_FOLDER_DEFAULT);
			file.mkdirs();
			if (file.exists()) {
				setProperty("systemBackupFolder", SERVER_CONFIG_SYSTEM_BACKUP_FOLDER_DEFAULT);
			}
		}
		return file;
	}

	public int getSystemBackupFolderCleanupDays()
	{
		int i = SERVER_CONFIG_SYSTEM_BACKUP_FOLDER_CLEANUP_DAYS_DEFAULT;
		try {
			i = getIntProperty("systemBackupFolderCleanupDays", SERVER_CONFIG_SYSTEM_BACKUP_FOLDER_CLEANUP_DAYS_DEFAULT);
		} catch (Exception excpt) {
		}
		return i;
	}

	public String getTempFilePrefix()
	{
		return "Corbit8";
	}

	public File getTempFolder()
	{
		// get the folder
		String strFolder = getProperty("tempFolder", null);
		// Unlike the other folder getters, no default is stored here: an unset value leaves the
		// JVM temp folder untouched.
		File file = strFolder == null || strFolder.isEmpty() ? null : new File(strFolder);
		// create any parent folders if needed
		if (file != null) {
			file.mkdirs();
		}
		if ((file != null) && LUtil.checkFolderWrite(file.getPath())) {
			// As a side effect, a writable configured folder becomes the JVM-wide java.io.tmpdir,
			// so later temp files land there.
			System.setProperty("java.io.tmpdir", file.getPath());
		}
		else {
			file = new File(System.getProperty("java.io.tmpdir"));
		}
		return file;
	}

	public File getVersionBackupFolder()
	{
		// get the folder
		String strFolder = getProperty("versionBackupFolder", null);
		// null if not set
		File file = strFolder == null || strFolder.isEmpty() ? null : new File(strFolder);
		// create any parent folders if needed
		if (file != null) {
			file.mkdirs();
		}
		// An unset or unwritable value both resolve to the version-backup default under the root,
		// which is then saved if it exists.
		if ((file == null) || !LUtil.checkFolderWrite(file.getPath())) {
			file = new File(SERVER_CONFIG_FOLDER_VERSION_BACKUP_DEFAULT);
			file.mkdirs();
			if (file.exists()) {
				setProperty("versionBackupFolder", SERVER_CONFIG_FOLDER_VERSION_BACKUP_DEFAULT);
			}
		}
		return file;
	}

	public int getWorkflowActivityCleanupDays()
	{
		int i = SERVER_CONFIG_WORKFLOW_ACTIVITY_LOG_CLEANUP_DAYS_DEFAULT;
		try {
			// Read or parse failures leave the 60-day default in place.
			i = getIntProperty("workflowActivityLogCleanupDays", SERVER_CONFIG_WORKFLOW_ACTIVITY_LOG_CLEANUP_DAYS_DEFAULT);
		} catch (Exception excpt) {
		}
		return i;
	}

	public boolean isDebugging()
	{
		// Only the exact lowercase string "true" enables debugging; "TRUE" or "yes" do not.
		return "true".equals(getProperty(PREF_DEBUG, "false"));
	}


	@Override
	protected void propertyRemoved(String strKey, Object objValue)
	{
		super.propertyRemoved(strKey, objValue);
		// Listeners receive the removed value as a string, or null if none was stored.
		firePropertyRemoved(strKey, objValue == null ? null : objValue.toString());
	}

	@Override
	protected void propertySet(String strKey, Object objOldValue, String strNewValue)
	{
		// The superclass runs first, then key-specific side effects are applied, and listeners are
		// notified last with the old value as a string.
		super.propertySet(strKey, objOldValue, strNewValue);
		if ("tempFolder".equals(strKey)) {
			// change the temp folder
			setTempFolder(new File(strNewValue));
		}
		if ("logFolder".equals(strKey)) {
			// change the log folder
			setLogFolder(new File(strNewValue));
		}
		// A non-numeric value is ignored here and leaves LUtil's setting as it was.
		if ("logFolderCleanupDays".equals(strKey)) {
			// change the log folder cleanup days
			try {
				setLogFolderCleanupDays(Integer.parseInt(strNewValue));
			} catch (Exception excpt) {
			}
		}
		// The level change is deferred to the Swing event thread through invokeLater, so it takes
		// effect after this call returns; an invalid name throws there, not here.
		if ("logLevel".equals(strKey)) {
			// change the log level
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run()
				{
					setLogLevel(Level.parse(strNewValue));
				}
			});
		}
		firePropertySet(strKey, objOldValue == null ? null : objOldValue.toString(), strNewValue);
	}

	public void removeServerPropertiesManagerListener(ServerPropertiesManagerListener listener)
	{
		getListenerList().remove(ServerPropertiesManagerListener.class, listener);
	}

	public void setLogFolder(File file)
	{
		if (file != null) {
			// Only LUtil is updated here; the property itself is not written.
			LUtil.put("logFolder", file.getPath(), true);
		}
	}

	public void setLogFolderCleanupDays(int iDays)
	{
		setProperty("logFolderCleanupDays", String.valueOf(iDays));
		// Writes both the stored property and the live LUtil value.
		LUtil.put("logFolderCleanupDays", iDays, true);
	}

	public void setLogLevel(Level level)
	{
		if (level != null) {
			setProperty("logLevel", level.getName());
			LUtil.put("logLevel", level, true);
		}
	}

	public void setPlugins(List<File> lstPlugin)
	{
		// Inverse of getPlugins: paths are joined with commas and no spaces, so [a.jar, b.jar] is
		// stored as "a.jar,b.jar", and a null or empty list stores "".
		StringBuffer str = new StringBuffer();
		if (lstPlugin != null) {
			for (File fileTmp : lstPlugin) {
				if (str.length() > 0) {
					str.append(",");
				}
				str.append(fileTmp.getPath());
			}
		}
		setProperty(PREF_PLUGIN_FILE_LIST, str.toString());
	}

	private void setTempFolder(File file)
	{
		// An unwritable folder is ignored without notice, leaving LUtil and java.io.tmpdir
		// unchanged.
		if ((file != null) && LUtil.checkFolderWrite(file.getPath())) {
			LUtil.put("tempFolder", file.getPath(), true);
			System.setProperty("java.io.tmpdir", file.getPath());
		}
	}

	/**
	 * Shared by the add and remove methods and by both fire methods; it is transient, so it is not
	 * written when the object is serialized.
	 */
	protected transient EventListenerList mlistenerList = new EventListenerList();

	/**
	 * This field has no initializer, so the value getRootFolder() sets while the earlier static
	 * constants are being built is not overwritten later in class initialization.
	 */
	private static transient File mfileRoot;


}

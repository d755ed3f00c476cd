/*
 * Client preferences on top of PreferenceManager: folders for cache, logs and temporary files, log
 * level, log cleanup days and two workflow detail display switches. Folder getters read the stored
 * path, create it and fall back to a default when it cannot be written. Setters write to the
 * preference node, pass the value to LUtil.put and save. The two boolean properties save on every
 * change. Default folders hang off a root folder that depends on the operating system and is
 * cached once found.
 */
package se.obmevo.corbit.client;

import java.io.File;
import java.util.logging.Level;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import se.obmevo.FolderManager;
import se.obmevo.core.LUtil;
import se.obmevo.util.PreferenceManager;

public class ClientPreferenceManager extends PreferenceManager implements FolderManager {

	public static final String PREF_CACHE_FOLDER = "cacheFolder";

	/**
	 * Calls getRootFolder during static setup; mfileRoot has no initializer, so the value stored
	 * then is kept. A null Windows root makes this the relative path caches.
	 */
	public static final String DEFAULT_CACHE_FOLDER = LUtil.WIN ? new File(ClientPreferenceManager.getRootFolder(), "caches").getPath() : new File(System.getProperty("user.home"), "Library/Caches/CorbitClient").getPath(); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
	
	public static final String PREF_LOG_FOLDER = "logFolder";

	public static final String DEFAULT_LOG_FOLDER = LUtil.WIN ? new File(ClientPreferenceManager.getRootFolder(), "logs").getPath() : new File(System.getProperty("user.home"), "Library/Logs/CorbitClient").getPath(); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$

	public static final String PREF_LOG_FOLDER_CLEANUP_DAYS = "logFolderCleanupDays"; //$NON-NLS-1$
	
	public static final int DEFAULT_LOG_FOLDER_CLEANUP_DAYS = 3;
	
	public static final String PREF_LOG_LEVEL = "logLevel";
	
	public static final String DEFAULT_LOG_LEVEL = Level.INFO.getName();
	
	public static final String PREF_TEMP_FOLDER = "tempFolder";
	
	public static final String PREF_WORKFLOW_DETAILS_SHOW_COLOURED_TIMES = "workflowDetailsShowColouredTimes";
	
	public static final String PREF_WORKFLOW_DETAILS_SHOW_IGNORED_ITEMS = "workflowDetailsShowIgnoredItems";
	
	private static transient File mfileRoot;
	
	private static transient File mfilePref;

	/**
	 * Static, so the property made by the first call from any instance is shared by all, and its
	 * listener writes through that first instance's preferences.
	 */
	private static BooleanProperty mpropWorkflowDetailsShowIgnoredItems;
	
	private static BooleanProperty mpropWorkflowDetailsShowColouredTimes;
	
	public ClientPreferenceManager(Class<?> clsPrefNode) {
		super(null, clsPrefNode);
	}
	
	public File getCacheFolder() {
		File file = new File(ClientPreferenceManager.DEFAULT_CACHE_FOLDER);
		try {
			// A failed preference read leaves the default in place.
			file = new File(getPreferences().get(ClientPreferenceManager.PREF_CACHE_FOLDER, ClientPreferenceManager.DEFAULT_CACHE_FOLDER));
		} catch (Exception e) {}
		file.mkdirs();
		// An unwritable folder is swapped for the default, which is stored back only if it exists;
		// the default is returned even if it is not writable either.
		if (!LUtil.checkFolderWrite(file.getPath())) {
			file = new File(ClientPreferenceManager.DEFAULT_CACHE_FOLDER);
			file.mkdirs();
			if (file.exists()) {
				try {
					getPreferences().put(ClientPreferenceManager.PREF_CACHE_FOLDER, ClientPreferenceManager.DEFAULT_CACHE_FOLDER);
				} catch (Exception e) {}
			}
		}
		return file;
	}

	public File getLibFolder() {
		// Relative to the working directory, e.g. a working directory /app gives /app/lib.
		File file = new File(System.getProperty("user.dir")); //$NON-NLS-1$
		return new File(file, "lib"); //$NON-NLS-1$
	}

	public double getLiveLogCacheLimit() {
		return 12;
	}

	public File getLogFolder() {
		File file = new File(ClientPreferenceManager.DEFAULT_LOG_FOLDER);
		try {
			file = new File(getPreferences().get(ClientPreferenceManager.PREF_LOG_FOLDER, ClientPreferenceManager.DEFAULT_LOG_FOLDER));
		} catch (Exception e) {}
		file.mkdirs();
		// Same fallback as the cache folder, using the default log folder.
		if (!LUtil.checkFolderWrite(file.getPath())) {
			file = new File(ClientPreferenceManager.DEFAULT_LOG_FOLDER);
			file.mkdirs();
			if (file.exists()) {
				try {
					getPreferences().put(ClientPreferenceManager.PREF_LOG_FOLDER, ClientPreferenceManager.DEFAULT_LOG_FOLDER);
				} catch (Exception e) {}
			}
		}
		return file;
	}

	public int getLogFolderCleanupDays() {
		try {
			// Any preference error falls back to 3 days.
			return getPreferences().getInt(ClientPreferenceManager.PREF_LOG_FOLDER_CLEANUP_DAYS, ClientPreferenceManager.DEFAULT_LOG_FOLDER_CLEANUP_DAYS);
		} catch (Exception e) {}
		return ClientPreferenceManager.DEFAULT_LOG_FOLDER_CLEANUP_DAYS;
	}

	public Level getLogLevel() {
		try {
			// Level.parse takes a level name or number; a bad stored value throws and yields INFO.
			return Level.parse(this.getPreferences().get(ClientPreferenceManager.PREF_LOG_LEVEL, ClientPreferenceManager.DEFAULT_LOG_LEVEL));
		} catch (Throwable t) {
			return Level.parse(ClientPreferenceManager.DEFAULT_LOG_LEVEL);
		}
	}

	public static File getRootFolder() {
		// Found once, but on Windows a missing or empty LOCALAPPDATA leaves it null, so the lookup
		// runs again on each call.
		if (ClientPreferenceManager.mfileRoot == null) {
			if (LUtil.WIN) {
				String strTmp = LUtil.getSystemEnvironmentValue("LOCALAPPDATA"); //$NON-NLS-1$
				ClientPreferenceManager.mfileRoot = strTmp != null  && strTmp.length() > 0 ? new File(strTmp, "CorbitClient") : null; //$NON-NLS-1$
				strTmp = null;
			}
			else {
				// A non-empty app.bundlePath system property wins over the folder under the user's
				// home.
				if (System.getProperty("app.bundlePath") != null && !System.getProperty("app.bundlePath").isEmpty()) {
					ClientPreferenceManager.mfileRoot = new File(System.getProperty("app.bundlePath"));
				}
				else {
					ClientPreferenceManager.mfileRoot = new File(new StringBuilder(String.valueOf(System.getProperty("user.home"))).append("/Library/Application Support/CorbitClient").toString());
				}
			}
		}
		return ClientPreferenceManager.mfileRoot;
	}
	
	public String getTempFilePrefix() {
		return "CorbitC";
	}

	public File getTempFolder() {
		String strFolder = System.getProperty("java.io.tmpdir");
		File file = new File(strFolder);
		try {
			// Defaults to the JVM's current temp folder.
			file = new File(getPreferences().get(ClientPreferenceManager.PREF_TEMP_FOLDER, strFolder));
		} catch (Exception e) {}
		file.mkdirs();
		if (!LUtil.checkFolderWrite(file.getPath())) {
			file = new File(strFolder);
		}
		else {
			// A writable choice becomes java.io.tmpdir, so later temp files go there and it is
			// also the default on the next call.
			System.setProperty("java.io.tmpdir", file.getPath());
		}
		return file;
	}

	public void setLogFolder(File file) {
		// Null is ignored; otherwise the path is stored, passed to LUtil.put and saved.
		if (file != null) {
			try {
				getPreferences().put(ClientPreferenceManager.PREF_LOG_FOLDER, file.getPath());
			} catch (Exception e) {}
			LUtil.put(ClientPreferenceManager.PREF_LOG_FOLDER, file.getPath(), true);
			savePreferences();
		}
	}
	
	public void setLogFolderCleanupDays(int iDays) {
		try {
			// The count is stored as given.
			getPreferences().putInt(ClientPreferenceManager.PREF_LOG_FOLDER_CLEANUP_DAYS, iDays);
		} catch (Exception e) {}
		LUtil.put(ClientPreferenceManager.PREF_LOG_FOLDER_CLEANUP_DAYS, iDays, true);
		savePreferences();
	}
	
	public void setLogLevel(Level level) {
		if (level != null) {
			try {
				getPreferences().put(ClientPreferenceManager.PREF_LOG_LEVEL, level.getName());
			} catch (Exception e) {}
			LUtil.put(ClientPreferenceManager.PREF_LOG_LEVEL, level, true);
			savePreferences();
		}
	}

	public void setTempFolder(File file) {
		// Only a non-null, writable folder is taken, and it becomes java.io.tmpdir at once.
		if (file != null && LUtil.checkFolderWrite(file.getPath())) {
			try {
				getPreferences().put(ClientPreferenceManager.PREF_TEMP_FOLDER, file.getPath());
			} catch (Exception e) {}
			LUtil.put(ClientPreferenceManager.PREF_TEMP_FOLDER, file.getPath(), true);
			System.setProperty("java.io.tmpdir", file.getPath());
			savePreferences();
		}
	}
	
	public BooleanProperty workflowDetailsShowColouredTimesProperty() {
		if (mpropWorkflowDetailsShowColouredTimes == null) {
			// Starts from the stored value, false if none; every later change is stored and saved.
			mpropWorkflowDetailsShowColouredTimes = new SimpleBooleanProperty(this, "workflow details show coloured times", getPreferences().getBoolean(PREF_WORKFLOW_DETAILS_SHOW_COLOURED_TIMES, false));
			mpropWorkflowDetailsShowColouredTimes.addListener((o, oldV, newV) -> {
				getPreferences().putBoolean(PREF_WORKFLOW_DETAILS_SHOW_COLOURED_TIMES, newV);
				savePreferences();
			});
		}
		return mpropWorkflowDetailsShowColouredTimes;
	}

	public BooleanProperty workflowDetailsShowIgnoredItemsProperty() {
		if (mpropWorkflowDetailsShowIgnoredItems == null) {
			// Same pattern as the coloured times switch, under its own preference key.
			mpropWorkflowDetailsShowIgnoredItems = new SimpleBooleanProperty(this, "workflow details show ignored items", getPreferences().getBoolean(PREF_WORKFLOW_DETAILS_SHOW_IGNORED_ITEMS, false));
			mpropWorkflowDetailsShowIgnoredItems.addListener((o, oldV, newV) -> {
				getPreferences().putBoolean(PREF_WORKFLOW_DETAILS_SHOW_IGNORED_ITEMS, newV);
				savePreferences();
			});
		}
		return mpropWorkflowDetailsShowIgnoredItems;
	}
}

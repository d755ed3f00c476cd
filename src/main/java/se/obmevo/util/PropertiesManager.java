package se.obmevo.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;

import javax.swing.event.EventListenerList;

import se.obmevo.core.LUtil;

/**
 * Settings kept in a properties file. The file is read on first use and cleaned up then (keys
 * that are not allowed go, missing allowed keys get their default); every change is written to
 * the file at once.
 */
public class PropertiesManager implements Serializable {
	private static final long serialVersionUID = 1L;

	private final File mfile;
	private transient Properties mprop;
	private transient EventListenerList mlistenerList;

	public PropertiesManager(File file) {
		mfile = file;
	}

	/**
	 * Removes the keys not allowed and adds the missing allowed keys that have a default; an empty
	 * default adds nothing, so an unset key stays apart from an empty value.
	 */
	protected void cleanupProperties(Properties prop) throws BackingStoreException {
		Map<String, String> mapAllowed = getAllowedKeys();
		if (mapAllowed == null) return;
		for (String strKey : prop.stringPropertyNames()) if (!mapAllowed.containsKey(strKey)) prop.remove(strKey);
		for (Map.Entry<String, String> entry : mapAllowed.entrySet()) {
			if (entry.getValue() != null && !entry.getValue().isEmpty() && !prop.containsKey(entry.getKey())) prop.setProperty(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * The keys the file may hold with their defaults (null for no default); null allows all keys.
	 */
	public Map<String, String> getAllowedKeys() {
		return null;
	}

	public Map<String, String> getAllProperties() {
		Map<String, String> map = new TreeMap<>();
		synchronized (this) {
			Properties prop = getProperties();
			for (String strKey : prop.stringPropertyNames()) map.put(strKey, prop.getProperty(strKey));
		}
		return map;
	}

	public int getIntProperty(String strKey, int iDefault) {
		try {
			return Integer.parseInt(getProperty(strKey, String.valueOf(iDefault)).trim());
		} catch (NumberFormatException e) {
			return iDefault;
		}
	}

	protected EventListenerList getListenerList() {
		if (mlistenerList == null) mlistenerList = new EventListenerList();
		return mlistenerList;
	}

	private synchronized Properties getProperties() {
		if (mprop == null) {
			Properties prop = new Properties();
			boolean bRead = true;
			if (mfile.isFile()) {
				try (InputStream input = Files.newInputStream(mfile.toPath())) {
					prop.load(input);
				} catch (IOException e) {
					LUtil.log(Level.WARNING, "Could not read settings " + mfile, e);
					bRead = false;
				}
			}
			mprop = prop;
			try {
				cleanupProperties(prop);
			} catch (BackingStoreException e) {
				LUtil.log(Level.WARNING, "Could not clean up settings " + mfile, e);
			}
			if (bRead) save();
		}
		return mprop;
	}

	public String getProperty(String strKey, String strDefault) {
		synchronized (this) {
			return getProperties().getProperty(strKey, strDefault);
		}
	}

	/**
	 * Called after a key was removed.
	 */
	protected void propertyRemoved(String strKey, Object objValue) {
	}

	/**
	 * Called after a value was set.
	 */
	protected void propertySet(String strKey, Object objOldValue, String strNewValue) {
	}

	public void removeProperty(String strKey) {
		Object obj;
		synchronized (this) {
			obj = getProperties().remove(strKey);
			save();
		}
		if (obj != null) propertyRemoved(strKey, obj);
	}

	private void save() {
		try {
			if (mfile.getParentFile() != null) mfile.getParentFile().mkdirs();
			try (OutputStream output = Files.newOutputStream(mfile.toPath())) {
				mprop.store(output, null);
			}
		} catch (IOException e) {
			LUtil.log(Level.WARNING, "Could not write settings " + mfile, e);
		}
	}

	/**
	 * Sets the value (null removes the key); a changed value is written to the file and then told
	 * to propertySet.
	 */
	public void setProperty(String strKey, String strValue) {
		if (strValue == null) {
			removeProperty(strKey);
			return;
		}
		Object objOld;
		synchronized (this) {
			objOld = getProperties().setProperty(strKey, strValue);
			if (strValue.equals(objOld)) return;
			save();
		}
		propertySet(strKey, objOld, strValue);
	}
}

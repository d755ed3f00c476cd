package se.obmevo.util;

import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import se.obmevo.core.LUtil;

/**
 * Settings kept with java.util.prefs: in the node of the given path, or, without path, in the
 * node of the given class's package.
 */
public class PreferenceManager {
	private final String mstrNodePath;
	private final Class<?> mclsNode;

	public PreferenceManager(String strNodePath, Class<?> clsNode) {
		mstrNodePath = strNodePath;
		mclsNode = clsNode;
	}

	public Preferences getPreferences() {
		return mstrNodePath != null ? Preferences.userRoot().node(mstrNodePath) : Preferences.userNodeForPackage(mclsNode);
	}

	/**
	 * Writes the settings to the store now.
	 */
	public void savePreferences() {
		try {
			getPreferences().flush();
		} catch (BackingStoreException e) {
			LUtil.log(Level.WARNING, "Could not save preferences", e);
		}
	}
}

package se.obmevo.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The client's texts by key, from the resource bundle set at start.
 */
public class TextUtil {
	private static ResourceBundle mbundle;

	/**
	 * The text of the key with %1%, %2%, ... replaced by the arguments; the key itself when no
	 * text is found.
	 */
	public static String get(String strKey, String... rgstrArg) {
		String str = strKey;
		try {
			if (mbundle != null && strKey != null) str = mbundle.getString(strKey);
		} catch (MissingResourceException e) {
			str = strKey;
		}
		if (rgstrArg != null) for (int i = 0; i < rgstrArg.length; i++) str = str.replace("%" + (i + 1) + "%", rgstrArg[i] == null ? "" : rgstrArg[i]);
		return str;
	}

	public static void setResourceBundle(ResourceBundle bundle) {
		mbundle = bundle;
	}
}

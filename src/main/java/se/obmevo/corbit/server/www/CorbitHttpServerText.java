/*
 * Supplies the built-in English texts for the web server's error notifications as a
 * ListResourceBundle. The constructor fills a map from initTexts, then copies each key/text pair
 * into the two-column array that getContents returns. The key constants name those entries, and
 * the unknown-error text carries a {0} slot for an error message. The character constants hold
 * accented letters and an ellipsis.
 */
package se.obmevo.corbit.server.www;

import java.util.HashMap;
import java.util.Iterator;
import java.util.ListResourceBundle;
import java.util.Map;

public class CorbitHttpServerText extends ListResourceBundle {

	public CorbitHttpServerText() {
		Map<String, Object> hs = new HashMap<String, Object>();
		Iterator<String> enm = null;
		String strID = null;
		Object objValue = null;
		int iIndex = 0;

		initTexts(hs);
		
		// Rows come out in HashMap order, which does not matter because the bundle looks texts up
		// by key.
		for (enm = hs.keySet().iterator(), mrgrgContent = new Object[hs.size()][2]; enm.hasNext();) {
 			strID = enm.next();
 			objValue = hs.get(strID);
 			mrgrgContent[iIndex][0] = strID;
 			mrgrgContent[iIndex++][1] = objValue;
 		}
		
		hs = null;
		enm = null;
		strID = null;
		objValue = null;
	}
	
	@Override
	protected Object[][] getContents() {
		return mrgrgContent;
	}

	private static final void initTexts(Map<String, Object> hs) {
		hs.put(INVALID_USER_TEXT, "Invalid user name and/or password");
		hs.put(INVALID_USER_TITLE, "User authentication is needed");
		hs.put(UNKNOWN_ERROR_TEXT, "An unknown error was detected.\nError message:\n{0}");
		hs.put(UNKNOWN_ERROR_TITLE, "Unknown error");
	}
	
	private Object[][] mrgrgContent;
	
	public static final String aa = "\u00e5"; 
	public static final String ae = "\u00e4"; 
	public static final String oe = "\u00f6"; 
	public static final String AA = "\u00c5"; 
	public static final String AE = "\u00c4"; 
	public static final String OE = "\u00d6"; 
	public static final String eacute = "\u00e9";
	public static final String ELLIPSIS = "\u2026";
	
	public static final String INVALID_USER_TEXT = "invalidUserText";
	public static final String INVALID_USER_TITLE = "invalidUserTitle";
	public static final String UNKNOWN_ERROR_TEXT = "unknownErrorText";
	public static final String UNKNOWN_ERROR_TITLE = "unknownErrorTitle";
}

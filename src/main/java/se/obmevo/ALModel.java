package se.obmevo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A model of values of any type by key.
 */
public abstract class ALModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, Object> mmapProperty = new HashMap<>();

	/**
	 * The value, or the default when the key has none.
	 */
	public Object getProperty(String strKey, Object objDefault) {
		synchronized (mmapProperty) {
			Object obj = mmapProperty.get(strKey);
			return obj == null ? objDefault : obj;
		}
	}

	/**
	 * Stores the value; null removes the key.
	 */
	public void setProperty(String strKey, Object value) {
		synchronized (mmapProperty) {
			if (value == null) mmapProperty.remove(strKey);
			else mmapProperty.put(strKey, value);
		}
	}
}

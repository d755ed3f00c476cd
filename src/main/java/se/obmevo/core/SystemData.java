package se.obmevo.core;

import java.util.HashMap;
import java.util.Map;

/**
 * An item of a remote system's setup (a status, a profile, a metadata field), known by the
 * system's own ID and name. Temporary properties are kept with the item and never sent anywhere.
 */
public class SystemData {
	private int					miSystemID;
	private String				mstrDataName	= "";
	private Map<String, Object>	mmapTemp		= new HashMap<>();

	public String getDataName() {
		return mstrDataName;
	}

	public int getSystemID() {
		return miSystemID;
	}

	public Object getTempProperty(String strKey, Object objDefault) {
		return mmapTemp.getOrDefault(strKey, objDefault);
	}

	public void setDataName(String strName) {
		mstrDataName = strName == null ? "" : strName;
	}

	public void setSystemID(int iID) {
		miSystemID = iID;
	}

	public void setTempProperty(String strKey, Object objValue) {
		mmapTemp.put(strKey, objValue);
	}

	@Override
	public String toString() {
		return mstrDataName;
	}
}

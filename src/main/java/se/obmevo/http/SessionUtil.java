package se.obmevo.http;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's sessions: values kept by session ID across requests.
 */
public class SessionUtil {
	private static final Map<String, Map<String, Object>> mmapSession = new ConcurrentHashMap<>();

	public static void createSession(String strSessionID) {
		mmapSession.putIfAbsent(strSessionID, new ConcurrentHashMap<>());
	}

	/**
	 * Null for an unknown session or key.
	 */
	public static Object getSessionValue(String strSessionID, String strKey) {
		Map<String, Object> map = strSessionID == null ? null : mmapSession.get(strSessionID);
		return map == null || strKey == null ? null : map.get(strKey);
	}

	/**
	 * Stores the value (null removes it); nothing happens for an unknown session.
	 */
	public static void setSessionValue(String strSessionID, String strKey, Object value) {
		Map<String, Object> map = strSessionID == null ? null : mmapSession.get(strSessionID);
		if (map == null) return;
		if (value == null) map.remove(strKey);
		else map.put(strKey, value);
	}
}

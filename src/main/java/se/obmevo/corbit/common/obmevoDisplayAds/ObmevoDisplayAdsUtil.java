package se.obmevo.corbit.common.obmevoDisplayAds;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import se.obmevo.restapi.RESTCallType;
import se.obmevo.restapi.RESTConnection;

/**
 * Calls of the Display Ads server besides the ad upload itself (the action's PUT): a ping of the
 * upload end point and the server's config.
 */
public class ObmevoDisplayAdsUtil {

	/**
	 * The config end point sits beside the upload end point: ".../ads/upload" gives
	 * ".../ads/config".
	 */
	public static String calculateConfigEndPoint(String strServerURL) throws IOException {
		try {
			return new URI(strServerURL.trim()).resolve("config").toString();
		} catch (URISyntaxException | IllegalArgumentException e) {
			throw new IOException("Not a server URL: " + strServerURL, e);
		}
	}

	public static ObmevoDisplayAdsConfig doGetConfig(String strConfigEndPoint, Logger logger) throws IOException {
		Map<String, Object> map = new RESTConnection(strConfigEndPoint, RESTCallType.GET, null).call(10000, null);

		check(map, strConfigEndPoint);
		if (logger != null)
			logger.log(Level.FINER, "Config from " + strConfigEndPoint + ": " + map.get("response.raw"));
		try {
			return ObmevoDisplayAdsConfig.parse(new JSONObject((String) map.get("response.raw")));
		} catch (JSONException e) {
			throw new IOException("No config from " + strConfigEndPoint, e);
		}
	}

	/**
	 * An empty upload: the end point is there when it answers, and refuses the ad only for what
	 * it lacks (a 4xx answer other than 404).
	 */
	public static boolean doPingUploadAd(String strServerURL, Logger logger) throws IOException {
		Map<String, Object> map = new RESTConnection(strServerURL, RESTCallType.PUT, null).call(10000, null);

		if (map.containsKey("response.exception"))
			throw new IOException(((Exception) map.get("response.exception")).getMessage(), (Exception) map.get("response.exception"));
		int iCode = (Integer) map.get("response.code");

		if (logger != null)
			logger.log(Level.FINER, "Ping of " + strServerURL + ": " + iCode + " " + map.get("response.reason"));
		return iCode < 500 && iCode != 404;
	}

	private static void check(Map<String, Object> map, String strURL) throws IOException {
		if (map.containsKey("response.exception"))
			throw new IOException(((Exception) map.get("response.exception")).getMessage(), (Exception) map.get("response.exception"));
		if ((Integer) map.get("response.code") != 200)
			throw new IOException(strURL + " answered " + map.get("response.code") + " " + map.get("response.reason"));
	}
}

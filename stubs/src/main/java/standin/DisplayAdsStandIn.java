// Stand-in for a Display Ads server, which cannot be had here. Ads are uploaded with a PUT of a
// multipart form to ".../upload" (fields such as uuid, title, brand, category_id, and images
// main.<ext>, extra_<n>.<ext>); a form with filter_uuid, or filter_brand and filter_material_id,
// updates the ad it names instead. GET ".../config" gives the brands and categories to choose
// from (a fixed setup), GET ".../list" the ads it holds. All kept in memory.
// Start: DisplayAdsStandIn <port>   (upload URL: http://127.0.0.1:<port>/ads/upload)
package standin;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.catalina.LifecycleException;
import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInHttp.Exchange;

public class DisplayAdsStandIn {
	private static final String	CONFIG	= "{\"brands\":[{\"name\":\"All brands\",\"default\":true},{\"name\":\"Acme\"},{\"name\":\"Globex\"}],"
			+ "\"categories\":[{\"id\":1,\"name\":\"News\",\"children\":[{\"id\":2,\"name\":\"Sport\"}]},{\"id\":3,\"name\":\"Obituaries\"}]}";

	/**
	 * An ad as the server keeps it: its fields and its images by part name.
	 */
	public static class Ad {
		public Map<String, String>	mapField	= new LinkedHashMap<>();
		public Map<String, byte[]>	mapImage	= new LinkedHashMap<>();
	}

	private List<Ad>	mlstAd	= new CopyOnWriteArrayList<>();
	private StandInHttp	mserver	= new StandInHttp();

	public static void main(String[] args) throws Exception {
		System.out.println("Display Ads stand-in on port " + new DisplayAdsStandIn().start(Integer.parseInt(args[0])));
	}

	public List<Ad> ads() {
		return mlstAd;
	}

	public int start(int iPort) throws IOException {
		return mserver.start(iPort, this::handle);
	}

	public void stop() throws LifecycleException, IOException {
		mserver.stop();
	}

	private Ad find(Map<String, String> map) {
		for (Ad ad : mlstAd) {
			if (map.containsKey("filter_uuid") ? map.get("filter_uuid").equals(ad.mapField.get("uuid"))
					: map.get("filter_brand").equals(ad.mapField.get("brand")) && map.get("filter_material_id").equals(ad.mapField.get("material_id")))
				return ad;
		}
		return null;
	}

	private void handle(Exchange exchange) throws IOException {
		String strPath = exchange.path();

		if ("GET".equals(exchange.method()) && strPath.endsWith("/config")) {
			exchange.send(200, "application/json", CONFIG);
		} else if ("GET".equals(exchange.method()) && strPath.endsWith("/list")) {
			JSONArray json = new JSONArray();

			for (Ad ad : mlstAd)
				json.put(new JSONObject(ad.mapField).put("images", new JSONArray(ad.mapImage.keySet())));
			exchange.send(200, "application/json", json.toString());
		} else if ("PUT".equals(exchange.method()) && strPath.endsWith("/upload")) {
			upload(exchange);
		} else {
			exchange.send(404, "application/json", new JSONObject().put("error", "no such call").toString());
		}
	}

	private void upload(Exchange exchange) throws IOException {
		Map<String, byte[]> mapFiles = new LinkedHashMap<>();
		Map<String, String> map = exchange.multipart(mapFiles);
		boolean fUpdate = map.containsKey("filter_uuid") || (map.containsKey("filter_brand") && map.containsKey("filter_material_id"));
		JSONObject jsonConfig = new JSONObject(CONFIG);
		Ad ad = fUpdate ? find(map) : new Ad();

		if (ad == null) {
			refuse(exchange, 409, "no ad matches the filter");
			return;
		}
		if (!fUpdate && !map.containsKey("uuid")) {
			refuse(exchange, 400, "uuid missing");
			return;
		}
		for (String strBrand : map.getOrDefault("brand", "").split(",")) {
			if (!strBrand.isEmpty() && !jsonConfig.getJSONArray("brands").toString().contains("\"name\":" + JSONObject.quote(strBrand))) {
				refuse(exchange, 400, "unknown brand " + strBrand);
				return;
			}
		}
		if (map.containsKey("category_id") && !jsonConfig.getJSONArray("categories").toString().matches(".*\"id\":" + java.util.regex.Pattern.quote(map.get("category_id")) + "[,}].*")) {
			refuse(exchange, 400, "unknown category " + map.get("category_id"));
			return;
		}
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (!entry.getKey().startsWith("filter_") && !mapFiles.containsKey(entry.getKey()))
				ad.mapField.put(entry.getKey(), entry.getValue());
		}
		ad.mapImage.putAll(mapFiles);
		if (!fUpdate)
			mlstAd.add(ad);
		exchange.send(200, "application/json",
				new JSONObject().put("uuid", ad.mapField.get("uuid")).put("result", fUpdate ? "updated" : "created").toString());
	}

	private static void refuse(Exchange exchange, int iCode, String strError) throws IOException {
		exchange.send(iCode, "application/json", new JSONObject().put("error", strError).toString());
	}
}

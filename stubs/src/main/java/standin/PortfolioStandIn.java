// Stand-in for a Portfolio digital asset server (REST/JSON under /api/v1), which cannot be had
// here. It serves the catalogs found as sub-folders of a folder, each file in them an asset, and
// answers login (password sent RSA-encrypted with its public key), catalogs, field definitions,
// asset queries, originals, derivatives (made with ImageIO) and field value updates from that
// state. Start: PortfolioStandIn <port> <catalogs folder> <user:password> [API key]
package standin;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import org.apache.catalina.LifecycleException;

import standin.StandInHttp.Exchange;

public class PortfolioStandIn {
	private static final String[][]		FIELDS		= { {"1", "Filename", "string", "false"}, {"2", "File Size", "number", "false"},
			{"3", "Last Modified", "dateTime", "false"}, {"4", "Path", "string", "false"}, {"5", "Keywords", "string", "true"},
			{"6", "Description", "textBlock", "false"} };

	private File						mfolder;
	private String						mstrUser;
	private String						mstrPassword;
	private String						mstrAPIKey;
	private KeyPair						mkeys;
	private Set<String>					msetSession	= ConcurrentHashMap.newKeySet();
	/** Field values set through updates, by catalog, asset ID and field name. */
	private Map<String, Map<String, List<String>>>	mmapChanged	= new ConcurrentHashMap<>();
	private StandInHttp					mserver	= new StandInHttp();

	public PortfolioStandIn(File folder, String strUser, String strPassword, String strAPIKey) throws Exception {
		mfolder = folder;
		mstrUser = strUser;
		mstrPassword = strPassword;
		mstrAPIKey = strAPIKey;
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");

		gen.initialize(2048);
		mkeys = gen.generateKeyPair();
	}

	public static void main(String[] args) throws Exception {
		String[] rgUser = args[2].split(":", 2);
		PortfolioStandIn standIn = new PortfolioStandIn(new File(args[1]), rgUser[0], rgUser[1], args.length > 3 ? args[3] : null);

		System.out.println("Portfolio stand-in on port " + standIn.start(Integer.parseInt(args[0])));
	}

	public int start(int iPort) throws IOException {
		return mserver.start(iPort, this::handle);
	}

	public void stop() throws LifecycleException, IOException {
		mserver.stop();
	}

	/**
	 * The current values of an asset's field (after updates).
	 */
	public List<String> values(String strCatalog, String strAssetID, String strField) {
		return asset(strCatalog, strAssetID).get(strField);
	}

	private void handle(Exchange exchange) throws Exception {
		String strPath = exchange.path().replaceFirst("^/api/v1/", "");
		Map<String, String> mapQuery = exchange.query();
		String[] rgPath = strPath.split("/");

		if (strPath.equals("auth/public-key")) {
			RSAPublicKey key = (RSAPublicKey) mkeys.getPublic();

			json(exchange, 200, new JSONObject().put("modulusBase16", key.getModulus().toString(16)).put("exponent", key.getPublicExponent().toString()));
		} else if (strPath.equals("auth/login")) {
			login(exchange, new JSONObject(exchange.body()));
		} else if (!msetSession.contains(mapQuery.get("session")) && (mstrAPIKey == null || !mstrAPIKey.equals(mapQuery.get("session")))) {
			json(exchange, 401, new JSONObject().put("error", "not logged in"));
		} else if (strPath.equals("auth/logout")) {
			msetSession.remove(mapQuery.get("session"));
			json(exchange, 200, new JSONObject());
		} else if (strPath.equals("catalog")) {
			JSONArray json = new JSONArray();

			for (File dir : catalogs())
				json.put(new JSONObject().put("id", dir.getName()).put("name", dir.getName()));
			json(exchange, 200, json);
		} else if (rgPath.length < 3 || !new File(mfolder, rgPath[1]).isDirectory()) {
			json(exchange, 404, new JSONObject().put("error", "no such catalog or call: " + strPath));
		} else if (rgPath[2].equals("field_definition")) {
			JSONArray json = new JSONArray();

			for (String[] rgField : FIELDS)
				json.put(new JSONObject().put("id", rgField[0]).put("name", rgField[1]).put("valueType", rgField[2]).put("multiValued", Boolean.parseBoolean(rgField[3])));
			json(exchange, 200, json);
		} else if (rgPath.length == 3 && rgPath[2].equals("asset")) {
			JSONObject jsonQuery = new JSONObject(exchange.body());
			List<String> lstID = find(rgPath[1], jsonQuery.optJSONObject("term"));
			int iStart = jsonQuery.optInt("startingIndex", 0);
			JSONArray jsonAssets = new JSONArray();

			for (int i = iStart; i < Math.min(lstID.size(), iStart + jsonQuery.optInt("pageSize", 100)); i++) {
				JSONObject jsonAttr = new JSONObject();

				for (Map.Entry<String, List<String>> entry : asset(rgPath[1], lstID.get(i)).entrySet())
					jsonAttr.put(entry.getKey(), new JSONArray(entry.getValue()));
				jsonAssets.put(new JSONObject().put("id", lstID.get(i)).put("attributes", jsonAttr));
			}
			json(exchange, 200, new JSONObject().put("totalNumberOfAssets", lstID.size()).put("assets", jsonAssets));
		} else if (rgPath.length == 4 && rgPath[3].equals("updateFieldValues")) {
			update(exchange, rgPath[1], new JSONObject(exchange.body()));
		} else if (rgPath.length == 4 && (rgPath[3].equals("_original") || rgPath[3].equals("_derivative"))) {
			download(exchange, rgPath[1], new JSONObject(mapQuery.getOrDefault("query", "{}")),
					rgPath[3].equals("_derivative") ? new JSONObject(mapQuery.getOrDefault("imageOptions", "{}")) : null);
		} else {
			json(exchange, 404, new JSONObject().put("error", "no such call: " + strPath));
		}
	}

	private Map<String, List<String>> asset(String strCatalog, String strID) {
		File file = files(strCatalog).get(Integer.parseInt(strID) - 1);
		Map<String, List<String>> map = new LinkedHashMap<>();

		map.put("Filename", List.of(file.getName()));
		map.put("File Size", List.of(String.valueOf(file.length())));
		map.put("Last Modified", List.of(Instant.ofEpochMilli(file.lastModified()).truncatedTo(ChronoUnit.SECONDS).toString()));
		map.put("Path", List.of(file.getAbsolutePath()));
		map.put("Keywords", List.of());
		map.put("Description", List.of(""));
		map.putAll(mmapChanged.getOrDefault(strCatalog + "/" + strID, Map.of()));
		return map;
	}

	private List<File> catalogs() {
		File[] rgDir = mfolder.listFiles(File::isDirectory);

		Arrays.sort(rgDir);
		return Arrays.asList(rgDir);
	}

	private void download(Exchange exchange, String strCatalog, JSONObject jsonQuery, JSONObject jsonImage) throws IOException {
		List<String> lstID = find(strCatalog, jsonQuery.optJSONObject("term"));
		Map<String, byte[]> mapResult = new LinkedHashMap<>();

		for (String strID : lstID) {
			File file = files(strCatalog).get(Integer.parseInt(strID) - 1);

			if (jsonImage == null) {
				mapResult.put(file.getName(), Files.readAllBytes(file.toPath()));
			} else {
				String strError = derivative(file, jsonImage, mapResult);

				if (strError != null) {
					json(exchange, 422, new JSONObject().put("error", strError));
					return;
				}
			}
		}
		if (mapResult.isEmpty()) {
			json(exchange, 404, new JSONObject().put("error", "no asset matches"));
		} else if (mapResult.size() == 1) {
			exchange.setHeader("Content-Disposition", "attachment; filename=\"" + mapResult.keySet().iterator().next() + "\"");
			exchange.send(200, "application/octet-stream", mapResult.values().iterator().next());
		} else {
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			try (ZipOutputStream zip = new ZipOutputStream(out)) {
				for (Map.Entry<String, byte[]> entry : mapResult.entrySet()) {
					zip.putNextEntry(new ZipEntry(entry.getKey()));
					zip.write(entry.getValue());
				}
			}
			exchange.setHeader("Content-Disposition", "attachment; filename=\"assets.zip\"");
			exchange.send(200, "application/zip", out.toByteArray());
		}
	}

	/**
	 * Makes the derivative of an image file; returns why it could not, or null.
	 */
	private static String derivative(File file, JSONObject jsonImage, Map<String, byte[]> mapResult) throws IOException {
		BufferedImage image = ImageIO.read(file);
		String strFormat = jsonImage.optString("outputFileFormat", "jpeg");

		if (image == null)
			return file.getName() + " is not an image";
		if ("cmyk".equals(jsonImage.optString("colorMode")))
			return "CMYK output is not made by this server";
		int iW = jsonImage.optInt("resizeWidth", 0), iH = jsonImage.optInt("resizeHeight", 0);

		if (iW > 0 && iH <= 0)
			iH = Math.max(1, image.getHeight() * iW / image.getWidth());
		if (iH > 0 && iW <= 0)
			iW = Math.max(1, image.getWidth() * iH / image.getHeight());
		BufferedImage out = new BufferedImage(iW > 0 ? iW : image.getWidth(), iH > 0 ? iH : image.getHeight(),
				"grayscale".equals(jsonImage.optString("colorMode")) ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();

		g.drawImage(image, 0, 0, out.getWidth(), out.getHeight(), null);
		g.dispose();
		ByteArrayOutputStream data = new ByteArrayOutputStream();

		if (!ImageIO.write(out, strFormat, data))
			return "No writer for " + strFormat;
		mapResult.put(file.getName().replaceFirst("\\.[^.]*$", "") + "." + strFormat, data.toByteArray());
		return null;
	}

	private List<File> files(String strCatalog) {
		File[] rgFile = new File(mfolder, strCatalog).listFiles(File::isFile);

		Arrays.sort(rgFile);
		return Arrays.asList(rgFile);
	}

	/**
	 * The IDs (1-based positions in the catalog folder) of the assets that match the term.
	 */
	private List<String> find(String strCatalog, JSONObject jsonTerm) {
		List<String> lst = new ArrayList<>();

		for (int i = 1; i <= files(strCatalog).size(); i++) {
			if (jsonTerm == null || matches(strCatalog, String.valueOf(i), jsonTerm))
				lst.add(String.valueOf(i));
		}
		return lst;
	}

	private void json(Exchange exchange, int iCode, Object json) throws IOException {
		exchange.send(iCode, "application/json", json.toString());
	}

	private void login(Exchange exchange, JSONObject json) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		String strPassword;

		cipher.init(Cipher.DECRYPT_MODE, mkeys.getPrivate());
		try {
			strPassword = new String(cipher.doFinal(Base64.getDecoder().decode(json.getString("encryptedPassword"))), "UTF-8");
		} catch (Exception e) {
			strPassword = null;
		}
		if (mstrUser.equals(json.optString("userName")) && mstrPassword.equals(strPassword)) {
			String strSession = UUID.randomUUID().toString();

			msetSession.add(strSession);
			json(exchange, 200, new JSONObject().put("session", strSession));
		} else {
			json(exchange, 401, new JSONObject().put("error", "wrong user name or password"));
		}
	}

	private boolean matches(String strCatalog, String strID, JSONObject jsonTerm) {
		String strOperator = jsonTerm.optString("operator");
		JSONArray jsonValues = jsonTerm.optJSONArray("values", new JSONArray());

		if (strOperator.equals("and") || strOperator.equals("or")) {
			JSONArray jsonSub = jsonTerm.getJSONArray("subqueries");

			for (int i = 0; i < jsonSub.length(); i++) {
				if (matches(strCatalog, strID, jsonSub.getJSONObject(i)) != strOperator.equals("and"))
					return !strOperator.equals("and");
			}
			return strOperator.equals("and");
		}
		if (strOperator.equals("assetsById"))
			return jsonValues.toList().contains(strID);
		List<String> lstValue = asset(strCatalog, strID).getOrDefault(jsonTerm.optString("field"), List.of());

		if (strOperator.equals("null") || strOperator.equals("notNull"))
			return lstValue.stream().allMatch(String::isEmpty) == strOperator.equals("null");
		boolean fNot = strOperator.startsWith("not");
		String strOp = fNot ? Character.toLowerCase(strOperator.charAt(3)) + strOperator.substring(4) : strOperator;

		for (String strValue : lstValue) {
			for (Object objTerm : jsonValues) {
				String strTerm = String.valueOf(objTerm);
				boolean fMatch = switch (strOp) {
					case "equals" -> strValue.equalsIgnoreCase(strTerm);
					case "contains" -> strValue.toLowerCase().contains(strTerm.toLowerCase());
					case "startsWith" -> strValue.toLowerCase().startsWith(strTerm.toLowerCase());
					case "endsWith" -> strValue.toLowerCase().endsWith(strTerm.toLowerCase());
					case "lessThan", "lessThanOrEquals", "greaterThan", "greaterThanOrEquals" -> compare(strValue, strTerm, strOp);
					default -> false;
				};

				if (fMatch)
					return !fNot;
			}
		}
		return fNot;
	}

	private static boolean compare(String strValue, String strTerm, String strOp) {
		int iCmp;

		try {
			iCmp = new BigInteger(strValue).compareTo(new BigInteger(strTerm));
		} catch (NumberFormatException e) {
			iCmp = strValue.compareTo(strTerm);
		}
		return switch (strOp) {
			case "lessThan" -> iCmp < 0;
			case "lessThanOrEquals" -> iCmp <= 0;
			case "greaterThan" -> iCmp > 0;
			default -> iCmp >= 0;
		};
	}

	private void update(Exchange exchange, String strCatalog, JSONObject json) throws IOException {
		List<String> lstID = find(strCatalog, json.getJSONObject("query").optJSONObject("term"));
		JSONArray jsonChanges = json.getJSONArray("changes");

		for (String strID : lstID) {
			Map<String, List<String>> mapAsset = asset(strCatalog, strID);
			Map<String, List<String>> mapChanged = mmapChanged.computeIfAbsent(strCatalog + "/" + strID, k -> new ConcurrentHashMap<>());

			for (int i = 0; i < jsonChanges.length(); i++) {
				JSONObject jsonChange = jsonChanges.getJSONObject(i);
				String strField = jsonChange.getString("field");
				List<String> lstValue = new ArrayList<>(mapAsset.getOrDefault(strField, List.of()));
				List<String> lstNew = toList(jsonChange.optJSONArray("newValues"));
				List<String> lstExisting = toList(jsonChange.optJSONArray("existingValues"));

				switch (jsonChange.getString("action")) {
					case "add" -> lstValue.addAll(lstNew);
					case "append" -> lstValue.replaceAll(strValue -> strValue + String.join("", lstNew));
					case "delete" -> lstValue.removeAll(lstExisting);
					case "deleteAllValues" -> lstValue.clear();
					case "replace" -> lstValue.replaceAll(strValue -> lstExisting.contains(strValue) ? String.join("", lstNew) : strValue);
					case "replaceAllValues" -> {
						lstValue.clear();
						lstValue.addAll(lstNew);
					}
					default -> {
						json(exchange, 400, new JSONObject().put("error", "unknown action " + jsonChange.getString("action")));
						return;
					}
				}
				mapChanged.put(strField, lstValue);
				mapAsset.put(strField, lstValue);
			}
		}
		json(exchange, 200, new JSONObject().put("numberOfAssetsUpdated", lstID.size()));
	}

	private static List<String> toList(JSONArray json) {
		List<String> lst = new ArrayList<>();

		for (int i = 0; json != null && i < json.length(); i++)
			lst.add(json.getString(i));
		return lst;
	}
}

// Stand-in for Google Ad Manager (the SOAP API v202102 and its OAuth token server), which cannot
// be had here. The ads library reaches it through its configuration: "api.admanager.endpoint"
// (http://127.0.0.1:<port>/) and "api.admanager.tokenServerUrl" (http://127.0.0.1:<port>/token).
// A refresh token is traded for an access token; SOAP calls need that token. It holds a fixed
// setup of orders and line items and keeps the creatives (with their image data) and line item
// associations made through it.
// Start: GoogleAdManagerStandIn <port> <clientId:clientSecret:refreshToken>
package standin;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.LifecycleException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import standin.StandInHttp.Exchange;

public class GoogleAdManagerStandIn {
	private static final String	NS		= "https://www.google.com/apis/ads/publisher/v202102";
	private static final String	SOAP	= "http://schemas.xmlsoap.org/soap/envelope/";

	/**
	 * An object of the network: its fields by SOAP element name (a line item's creative
	 * placeholder sizes as "WxH" under "placeholders").
	 */
	public static class Entity extends LinkedHashMap<String, String> {
		private static final long serialVersionUID = 1L;

		Entity(String... rgKeyValue) {
			for (int i = 0; i < rgKeyValue.length; i += 2)
				put(rgKeyValue[i], rgKeyValue[i + 1]);
		}
	}

	private String				mstrClientID;
	private String				mstrClientSecret;
	private String				mstrRefreshToken;
	private Set<String>			msetToken	= ConcurrentHashMap.newKeySet();
	private AtomicLong			mlNextID	= new AtomicLong(9000);
	private List<Entity>		mlstOrder	= List.of(new Entity("id", "1", "name", "Spring campaign", "advertiserId", "501", "status", "APPROVED"),
			new Entity("id", "2", "name", "Autumn campaign", "advertiserId", "502", "status", "DRAFT"));
	private List<Entity>		mlstLineItem	= List.of(
			new Entity("id", "11", "orderId", "1", "name", "Spring banners", "status", "INACTIVE", "placeholders", "300x250,728x90"),
			new Entity("id", "12", "orderId", "2", "name", "Autumn box", "status", "INACTIVE", "placeholders", "300x250"));
	private List<Entity>		mlstCreative	= new CopyOnWriteArrayList<>();
	private List<Entity>		mlstLICA		= new CopyOnWriteArrayList<>();
	private StandInHttp			mserver			= new StandInHttp();

	public GoogleAdManagerStandIn(String strClientID, String strClientSecret, String strRefreshToken) {
		mstrClientID = strClientID;
		mstrClientSecret = strClientSecret;
		mstrRefreshToken = strRefreshToken;
	}

	public static void main(String[] args) throws Exception {
		String[] rg = args[1].split(":", 3);

		System.out.println("Google Ad Manager stand-in on port " + new GoogleAdManagerStandIn(rg[0], rg[1], rg[2]).start(Integer.parseInt(args[0])));
	}

	public List<Entity> creatives() {
		return mlstCreative;
	}

	public List<Entity> lineItemCreativeAssociations() {
		return mlstLICA;
	}

	public List<Entity> lineItems() {
		return mlstLineItem;
	}

	public int start(int iPort) throws IOException {
		return mserver.start(iPort, this::handle);
	}

	public void stop() throws LifecycleException, IOException {
		mserver.stop();
	}

	private static String child(Element el, String strName) {
		NodeList lst = el.getElementsByTagNameNS("*", strName);

		return lst.getLength() == 0 ? null : lst.item(0).getTextContent();
	}

	private static String header() {
		return "<soap:Header><ResponseHeader xmlns=\"" + NS + "\"><requestId>" + UUID.randomUUID() + "</requestId><responseTime>1</responseTime></ResponseHeader></soap:Header>";
	}

	private static String esc(String str) {
		return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * The entities that match the statement's "WHERE field = :bind" conditions (joined by AND);
	 * the total before LIMIT and OFFSET is what the page reports.
	 */
	private static List<Entity> filter(List<Entity> lst, Element elStatement) {
		String strQuery = child(elStatement, "query");
		Map<String, String> mapBind = new LinkedHashMap<>();
		NodeList lstValues = elStatement.getElementsByTagNameNS("*", "values");
		List<Entity> lstResult = new ArrayList<>();

		for (int i = 0; i < lstValues.getLength(); i++)
			mapBind.put(child((Element) lstValues.item(i), "key"), ((Element) lstValues.item(i)).getElementsByTagNameNS("*", "value").item(1).getTextContent());
		// Only conditions of the form field = :bind are read, and all of them must hold, so OR is
		// treated as AND and any other PQL condition such as IN or LIKE is skipped, while the
		// service evaluates all of them.
		Matcher matcher = Pattern.compile("(\\w+)\\s*=\\s*:(\\w+)").matcher(strQuery == null ? "" : strQuery);
		Map<String, String> mapWhere = new LinkedHashMap<>();

		while (matcher.find())
			mapWhere.put(matcher.group(1), mapBind.get(matcher.group(2)));
		for (Entity entity : lst) {
			if (mapWhere.entrySet().stream().allMatch(entry -> String.valueOf(entry.getValue()).equals(entity.get(entry.getKey()))))
				lstResult.add(entity);
		}
		return lstResult;
	}

	private void handle(Exchange exchange) throws Exception {
		if (exchange.path().equals("/token")) {
			token(exchange);
			return;
		}
		String strAuth = exchange.header("Authorization");

		if (strAuth == null || !msetToken.contains(strAuth.replaceFirst("^Bearer ", ""))) {
			exchange.send(401, "text/plain", "no valid access token");
			return;
		}
		Element elBody = (Element) DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().parse(new InputSource(new StringReader(exchange.body())))
				.getDocumentElement().getElementsByTagNameNS(SOAP, "Body").item(0);
		Element elCall = null;

		for (Node node = elBody.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element)
				elCall = (Element) node;
		}
		String strResult = switch (elCall.getLocalName()) {
			case "getOrdersByStatement" -> page(mlstOrder, elCall);
			case "getLineItemsByStatement" -> page(mlstLineItem, elCall);
			case "getLineItemCreativeAssociationsByStatement" -> page(mlstLICA, elCall);
			case "performLineItemAction" -> {
				// The action element is not read, so every matched line item becomes READY whether
				// the call asks to activate, pause or archive, while the service applies the
				// action it is sent.
				List<Entity> lst = filter(mlstLineItem, (Element) elCall.getElementsByTagNameNS("*", "filterStatement").item(0));

				// An activated line item is ready to serve (ComputedStatus READY)
				lst.forEach(entity -> entity.put("status", "READY"));
				yield "<rval><numChanges>" + lst.size() + "</numChanges></rval>";
			}
			case "createLineItemCreativeAssociations" -> {
				StringBuilder str = new StringBuilder();
				NodeList lst = elCall.getElementsByTagNameNS("*", "lineItemCreativeAssociations");

				for (int i = 0; i < lst.getLength(); i++) {
					// No check is made that the line item or the creative exists, which the
					// service requires before it creates an association.
					Entity lica = new Entity("lineItemId", child((Element) lst.item(i), "lineItemId"), "creativeId", child((Element) lst.item(i), "creativeId"), "status", "ACTIVE");

					mlstLICA.add(lica);
					str.append(xml("rval", lica));
				}
				yield str.toString();
			}
			case "createCreatives" -> {
				StringBuilder str = new StringBuilder();
				NodeList lst = elCall.getElementsByTagNameNS("*", "creatives");

				for (int i = 0; i < lst.getLength(); i++) {
					Element el = (Element) lst.item(i);
					String strWidth = child((Element) el.getElementsByTagNameNS("*", "size").item(0), "width");
					String strHeight = child((Element) el.getElementsByTagNameNS("*", "size").item(0), "height");
					// Only the decoded length of the asset bytes is kept, under imageBytes, not
					// the bytes themselves; the reply carries just advertiser, ID, name and size,
					// while the service returns the whole created creative.
					Entity creative = new Entity("advertiserId", child(el, "advertiserId"), "id", String.valueOf(mlNextID.incrementAndGet()), "name", child(el, "name"),
							"fileName", child(el, "fileName"), "imageBytes", String.valueOf(Base64.getDecoder().decode(child(el, "assetByteArray").trim()).length), "width", strWidth, "height", strHeight, "destinationUrl", String.valueOf(child(el, "destinationUrl")));

					mlstCreative.add(creative);
					str.append("<rval xsi:type=\"ImageCreative\"><advertiserId>").append(creative.get("advertiserId")).append("</advertiserId><id>")
							.append(creative.get("id")).append("</id><name>").append(esc(creative.get("name"))).append("</name><size><width>").append(strWidth)
							.append("</width><height>").append(strHeight).append("</height><isAspectRatio>false</isAspectRatio></size></rval>");
				}
				yield str.toString();
			}
			case "getPreviewUrl" -> "<rval>" + esc(child(elCall, "siteUrl") + (child(elCall, "siteUrl").contains("?") ? "&" : "?") + "gam_preview="
					+ child(elCall, "lineItemId") + "_" + child(elCall, "creativeId")) + "</rval>";
			default -> null;
		};

		if (strResult == null) {
			// An unhandled call gets HTTP 500 with plain text here, where the service would answer
			// with a SOAP fault.
			exchange.send(500, "text/plain", "no such call " + elCall.getLocalName());
			return;
		}
		exchange.send(200, "text/xml; charset=utf-8", "<soap:Envelope xmlns:soap=\"" + SOAP + "\">" + header() + "<soap:Body><"
				+ elCall.getLocalName() + "Response xmlns=\"" + NS + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" + strResult + "</"
				+ elCall.getLocalName() + "Response></soap:Body></soap:Envelope>");
	}

	private static String page(List<Entity> lst, Element elCall) {
		Element elStatement = (Element) elCall.getElementsByTagNameNS("*", "filterStatement").item(0);
		List<Entity> lstMatch = filter(lst, elStatement);
		Matcher matcher = Pattern.compile("(?i)LIMIT\\s+(\\d+)(\\s+OFFSET\\s+(\\d+))?").matcher(String.valueOf(child(elStatement, "query")));
		int iOffset = 0, iLimit = lstMatch.size();
		StringBuilder str = new StringBuilder("<rval><totalResultSetSize>").append(lstMatch.size()).append("</totalResultSetSize>");

		if (matcher.find()) {
			iLimit = Integer.parseInt(matcher.group(1));
			iOffset = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
		}
		str.append("<startIndex>").append(iOffset).append("</startIndex>");
		for (int i = iOffset; i < Math.min(lstMatch.size(), iOffset + iLimit); i++)
			str.append(xml("results", lstMatch.get(i)));
		return str.append("</rval>").toString();
	}

	private void token(Exchange exchange) throws IOException {
		Map<String, String> map = StandInHttp.decodeForm(exchange.body());
		String strAuth = exchange.header("Authorization");

		if (strAuth != null && strAuth.startsWith("Basic ")) {
			String[] rg = new String(Base64.getDecoder().decode(strAuth.substring(6)), "UTF-8").split(":", 2);

			map.put("client_id", rg[0]);
			map.put("client_secret", rg[1]);
		}
		if (!"refresh_token".equals(map.get("grant_type")) || !mstrRefreshToken.equals(map.get("refresh_token")) || !mstrClientID.equals(map.get("client_id"))
				|| !mstrClientSecret.equals(map.get("client_secret"))) {
			exchange.send(400, "application/json", new JSONObject().put("error", "invalid_grant").toString());
			return;
		}
		String strToken = UUID.randomUUID().toString();

		msetToken.add(strToken);
		exchange.send(200, "application/json", new JSONObject().put("access_token", strToken).put("expires_in", 3600).put("token_type", "Bearer").toString());
	}

	private static String xml(String strTag, Entity entity) {
		StringBuilder str = new StringBuilder("<").append(strTag).append(">");

		for (Map.Entry<String, String> entry : entity.entrySet()) {
			if (entry.getKey().equals("placeholders")) {
				for (String strSize : entry.getValue().split(","))
					str.append("<creativePlaceholders><size><width>").append(strSize.split("x")[0]).append("</width><height>").append(strSize.split("x")[1])
							.append("</height><isAspectRatio>false</isAspectRatio></size></creativePlaceholders>");
			} else {
				str.append("<").append(entry.getKey()).append(">").append(esc(entry.getValue())).append("</").append(entry.getKey()).append(">");
			}
		}
		return str.append("</").append(strTag).append(">").toString();
	}
}

/*
 * Talks to a remote asset server's /api/v1 REST interface through Apache HttpClient, turning
 * workflow task models into JSON queries and change sets and reading catalogs, field definitions
 * and assets back. Public operations render macro strings against the handler and item, build
 * parameters with createParamList, send them through execute and close the wrapped response in a
 * finally block. Connection settings live in lazily created JavaFX properties, and changing them
 * refetches the server's RSA key, which login uses to encrypt the password before storing the
 * returned session. Raw replies, status codes and reasons are also stored in the handler's buckets
 * under names prefixed by the action or model name.
 */
package se.obmevo.corbit.common.portfolio;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.KerberosSchemeFactory;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.obmevo.IItemWrapper;
import se.obmevo.auth.JCIFSNTLMSchemeFactory;
import se.obmevo.bucket.BucketString;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.wcomponent.action.ActionPortfolioModel;
import se.obmevo.core.Base64;
import se.obmevo.core.IPropertyModel;
import se.obmevo.http.BHttpResponse;
import se.obmevo.rsa.RSACryptoUtil;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

public class PortfolioUtil {

	/**
	 * Name/value pair used as a URL query parameter. It has no setters. createURI adds the pairs
	 * in list order, so duplicate keys become repeated parameters.
	 */
	public static class KeyValue {
		private String mstrKey;
		private String mstrValue;

		public KeyValue(String strKey, String strValue) {
			mstrKey = strKey;
			mstrValue = strValue;
		}

		/**
		 * Pairs the arguments as key, value, key, value. A trailing odd argument is dropped
		 * because the count is halved with integer division, so five strings give two pairs. A
		 * null array gives an empty list, and unlike createParamList no session parameter is
		 * added.
		 */
		public static List<KeyValue> createList(String...keyValuePair) {
			List<KeyValue> lst = new ArrayList<>();
			if (keyValuePair != null) {
				int iM = keyValuePair.length/2;
				for (int i=0; i<iM; i++) {
					lst.add(new KeyValue(keyValuePair[i*2], keyValuePair[i*2 + 1]));
				}
				return lst;
			}
			return lst;
		}

		public String getKey() {
			return mstrKey;
		}

		public String getValue() {
			return mstrValue;
		}
	}

	/**
	 * Created once by getContext and passed to every request, so the authentication state kept in
	 * the client context carries across calls of this instance.
	 */
	private HttpClientContext mcontext;
	/**
	 * Built on the first request from that request's URI scheme and reused afterwards; a later
	 * scheme change does not rebuild it.
	 */
	private CloseableHttpClient mclient;

	private StringProperty mpropScheme;
	private StringProperty mpropServerAddress;
	private StringProperty mpropSession;
	/**
	 * When non-empty, this key replaces the session token in every parameter list. It also makes
	 * login and logout return without a server call, and makes resetCache skip fetching the public
	 * key.
	 */
	private StringProperty mpropAPIKey;
	private IntegerProperty mpropServerPort;
	private IntegerProperty mpropConnectionTimeout;
	private IntegerProperty mpropConnectionRequestTimeout;
	private IntegerProperty mpropSocketTimeout;
	/**
	 * RSA key fetched by resetCache. The RSA helper's key spec is bound to this property, so login
	 * encrypts with whatever key was fetched last.
	 */
	private ObjectProperty<RSAPublicKeySpec> mpropPublicKey;

	private RSACryptoUtil mRSA;
	private Logger mlogger;
	/**
	 * Set by setData while it changes scheme, address and port, so the property listeners skip
	 * their key refetch until all three values are in place.
	 */
	private boolean mfSilent = false;

	private File mfilePrivateRSA;
	private File mfilePublicRSA;

	/**
	 * Number of assets requested per page when getAssets walks through the results.
	 */
	private int miPageSize;

	/**
	 * Optional. When set, each call made through the short execute overload writes its request
	 * line and status line here.
	 */
	private OutputStream mstreamDebug;

	/**
	 * Static, so field definitions fetched by any instance are shared. Keys are field IDs, and a
	 * later fetch replaces an entry with the same ID.
	 */
	private static ObservableMap<String, PortfolioFieldDefModel> mmapFieldDef;

	/**
	 * Static pool shared by the plain and SSL clients of every instance.
	 */
	private static PoolingHttpClientConnectionManager mcm;

	/**
	 * Only stores the key files and page size; nothing contacts the server until a property
	 * listener, setData or a request needs it.
	 */
	public PortfolioUtil(File filePrivateRSA, File filePublicRSA, int iPageSize) {
		mfilePrivateRSA = filePrivateRSA;
		mfilePublicRSA = filePublicRSA;
		miPageSize = iPageSize;
	}

	/**
	 * Created on first access, so the accessors never see an unset field. The default is empty
	 * text, which means requests carry the login session instead of a key.
	 */
	public StringProperty apiKeyProperty() {
		if (mpropAPIKey == null)
			mpropAPIKey = new SimpleStringProperty(this, "API key", "");

		return mpropAPIKey;
	}

	/**
	 * Timeouts are in milliseconds, as RequestConfig takes them. execute reads all three on every
	 * call, so a change applies from the next request on.
	 */
	public IntegerProperty connectionRequestTimeoutProperty() {
		if (mpropConnectionRequestTimeout == null)
			mpropConnectionRequestTimeout = new SimpleIntegerProperty(this, "connection request timeout", 60000);

		return mpropConnectionRequestTimeout;
	}

	public IntegerProperty connectionTimeoutProperty() {
		if (mpropConnectionTimeout == null)
			mpropConnectionTimeout = new SimpleIntegerProperty(this, "connection timeout", 5000);

		return mpropConnectionTimeout;
	}

	/**
	 * Gets a closable http client for http requests.
	 * @return
	 */
	protected static CloseableHttpClient createClient() {
		// NTLM, Basic, Digest, SPNEGO and Kerberos are registered so the client can answer a
		// challenge in any of these schemes. The resulting authentication state lives in the
		// shared context.
		@SuppressWarnings("deprecation")
		Registry<AuthSchemeProvider> authSchemeRegistry =
				RegistryBuilder.<AuthSchemeProvider>create()
				.register(AuthSchemes.NTLM, new JCIFSNTLMSchemeFactory())
				.register(AuthSchemes.BASIC, new BasicSchemeFactory())
				.register(AuthSchemes.DIGEST, new DigestSchemeFactory())
				.register(AuthSchemes.SPNEGO, new SPNegoSchemeFactory())
				.register(AuthSchemes.KERBEROS, new KerberosSchemeFactory())
				.build();

		return HttpClients.custom()
				.setDefaultAuthSchemeRegistry(authSchemeRegistry)
				.setConnectionManager(getPoolingConnectionManager())
				.build();

	}


	/**
	 * Gets a closable http client for https requests.
	 * @return
	 */
	protected static CloseableHttpClient createClientSsl()
			throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException  {
		SSLContext sslContext = SSLContextBuilder.create().loadTrustMaterial(
				new TrustSelfSignedStrategy()).build();

		HostnameVerifier hostnameVerifier = new NoopHostnameVerifier();
		SSLConnectionSocketFactory connectionFactory = new SSLConnectionSocketFactory(sslContext, hostnameVerifier);

		// Apart from the socket factory, this builder differs from createClient only in that it
		// sets no authentication scheme registry, so the builder's defaults apply. Connections
		// still come from the static pool.
		return HttpClients.custom()
				.setSSLSocketFactory(connectionFactory)
				.setConnectionManager(getPoolingConnectionManager())
				.build();

	}


	/**
	 * Creates a parameter list from key/value pairs and appends the session parameter.
	 * @param keyValuePair Alternating keys and values.
	 * @return
	 */
	public List<KeyValue> createParamList(String...keyValuePair) {
		// Pairs are copied as in KeyValue.createList, and then the session parameter is appended
		// last. For example, createParamList("catalog_id", "7") gives [catalog_id=7, session=key]
		// when an API key is set. Otherwise it carries the login session, which is empty text
		// before login.
		List<KeyValue> lst = new ArrayList<>();
		if (keyValuePair != null) {
			int iM = keyValuePair.length/2;
			for (int i=0; i<iM; i++) {
				lst.add(new KeyValue(keyValuePair[i*2], keyValuePair[i*2 + 1]));
			}
		}

		// An API key takes precedence over the login session; both are sent under the same
		// parameter name.
		if (!getAPIKey().isEmpty())
			lst.add(new KeyValue("session", getAPIKey()));
		else
			lst.add(new KeyValue("session", getSession()));

		return lst;
	}


	/**
	 * Scheme, host and port are read from the properties at call time. strMethod already carries
	 * the /api/v1/ prefix added by execute, and a null list gives a URI without a query.
	 */
	private URI createURI(String strMethod, List<KeyValue> lstParameter) throws URISyntaxException {
		URIBuilder builder = new URIBuilder()
				.setScheme(schemeProperty().get())
				.setHost(serverAddressProperty().get())
				.setPort(serverPortProperty().get())
				.setPath(strMethod);
		if (lstParameter != null) {
			for (PortfolioUtil.KeyValue kv : lstParameter) {
				builder.addParameter(kv.getKey(), kv.getValue());
			}
		}

		return builder.build();
	}


	/**
	 * Builds the query's term object. It returns null when there is neither an asset ID nor a
	 * usable term, a plain term when the count is exactly one, and an AND over subqueries when the
	 * count is higher. A term is usable only when it has an operator and a non-empty field name.
	 */
	private JSONObject createTermObject(String strAssetID, List<PortfolioAssetTermModel> lstAssetTerms,
			HandlingModel handler, IItemWrapper item)  throws ParseException {
		JSONObject jsonTerm = null;
		JSONObject jsonTermSubQuery = null;
		JSONArray jsonTermOperatorArray = null;
		JSONArray jsonTermValueArray = null;
		List<String> lstValue = new ArrayList<String>();
		int iTermCount = 0;

		String strTmp = null;

		// The asset ID counts as one term, so one ID plus one usable field term gives a count of 2
		// and takes the AND branch.
		if (strAssetID != null && !strAssetID.isEmpty())
			iTermCount++;

		for (PortfolioAssetTermModel term : lstAssetTerms) {
			if (term.getOperator() == null || term.getFieldName() == null || term.getFieldName().isEmpty())
				continue;
			iTermCount++;
		}

		boolean fMultiTerm = iTermCount > 1;
		boolean fSingleTerm = iTermCount == 1;


		if (iTermCount > 0) {
			jsonTerm = new JSONObject();
			if (fMultiTerm) {
				jsonTerm.put("operator", PortfolioQueryOperator.AND.getValue());
				jsonTermOperatorArray = new JSONArray();

				if (lstAssetTerms != null) {
					for (PortfolioAssetTermModel term : lstAssetTerms) {
						// The same usability test as in the count is used here, so the number of
						// subqueries written matches iTermCount.
						if (term.getOperator() == null || term.getFieldName() == null || term.getFieldName().isEmpty())
							continue;

						jsonTermSubQuery = new JSONObject();
						jsonTermSubQuery.put("operator", term.getOperator().getValue());

						strTmp = term.getFieldName();
						// Field names and values are macro-rendered for the current item before
						// they are sent.
						strTmp = CorbitMacroUtil.renderMacroString(strTmp, handler, item);
						jsonTermSubQuery.put("field", strTmp);

						jsonTermValueArray = new JSONArray();
						strTmp = term.getTermValue();
						strTmp = CorbitMacroUtil.renderMacroString(strTmp, handler, item);
						lstValue.clear();
						// The value text is separated at '|' so one term can match several values;
						// each part becomes one element of the values array.
						lstValue = StringUtil.separateList(strTmp, "|", null, true, false);

						for (String strValue : lstValue) {
							jsonTermValueArray.put(strValue);
						}
						jsonTermSubQuery.put("values", jsonTermValueArray);
						jsonTermOperatorArray.put(jsonTermSubQuery);
					}
				}

				// The asset ID becomes its own assetsById subquery, appended after the field
				// subqueries.
				if (strAssetID != null && !strAssetID.isEmpty()) {
					jsonTermSubQuery = new JSONObject();
					jsonTermSubQuery.put("operator", "assetsById");

					jsonTermValueArray = new JSONArray();

					strTmp = strAssetID;
					strTmp = CorbitMacroUtil.renderMacroString(strTmp, handler, item);
					lstValue.clear();
					// Asset IDs may be separated by either commas or pipes.
					lstValue = StringUtil.separateList(strTmp, Arrays.asList(",", "|"), true, true);

					for (String strValue : lstValue) {
						jsonTermValueArray.put(strValue);
					}
					jsonTermSubQuery.put("values", jsonTermValueArray);
					jsonTermOperatorArray.put(jsonTermSubQuery);
				}

				jsonTerm.put("subqueries", jsonTermOperatorArray);
			}
			else if (fSingleTerm) {
				// With a count of one, at most one of the two blocks below writes: either a lone
				// usable field term or an asset ID with no usable term.
				if (lstAssetTerms != null
						&& lstAssetTerms.size() == 1
						&& lstAssetTerms.get(0).getOperator() != null
						&& lstAssetTerms.get(0).getFieldName() != null
						&& !lstAssetTerms.get(0).getFieldName().isEmpty()) {
					jsonTerm.put("operator", lstAssetTerms.get(0).getOperator().getValue());
					jsonTerm.put("field", lstAssetTerms.get(0).getFieldName());

					jsonTermValueArray = new JSONArray();

					strTmp = lstAssetTerms.get(0).getTermValue();
					strTmp = CorbitMacroUtil.renderMacroString(strTmp, handler, item);
					lstValue.clear();
					lstValue = StringUtil.separateList(strTmp, "|", null, true, false);

					for (String strValue : lstValue) {
						jsonTermValueArray.put(strValue);
					}
					jsonTerm.put("values", jsonTermValueArray);
				}

				if (strAssetID != null && !strAssetID.isEmpty()) {
					jsonTerm.put("operator", "assetsById");
					jsonTermValueArray = new JSONArray();
					strTmp = strAssetID;
					strTmp = CorbitMacroUtil.renderMacroString(strTmp, handler, item);
					lstValue.clear();
					lstValue = StringUtil.separateList(strTmp, Arrays.asList(",", "|"), true, true);
					for (String strValue : lstValue) {
						jsonTermValueArray.put(strValue);
					}
					jsonTerm.put("values", jsonTermValueArray);
				}
			}
		}


		jsonTermSubQuery = null;
		jsonTermOperatorArray = null;
		jsonTermValueArray = null;
		lstValue = null;
		strTmp = null;
		return jsonTerm;
	}

	/**
	 * Asks the server to render a derivative of the assets matched by the task's query, and hands
	 * a status-200 response to the action for saving. The catalog ID goes into the path, while the
	 * gallery ID narrows the query only when it renders non-empty. Image options come from the
	 * task's enum settings, and width, height and resolution are optional macro strings.
	 */
	public void downloadAssetDerivative(
			ActionPortfolioModel action, PortfolioTaskGetAssetDerivativeModel task, HandlingModel handler, IItemWrapper item, FTFile fileSource)
					throws JSONException, ParseException, ClientProtocolException, URISyntaxException, IOException, WorkflowRuntimeException {
		BHttpResponse response = null;
		JSONObject jsonQuery = null;
		JSONObject jsonTerm = null;
		JSONObject jsonImageOptions = null;

		String strCatalogID = null, strGalleryID = null;
		String strTmp = null;

		strCatalogID = task.getCatalogID();
		strCatalogID = CorbitMacroUtil.renderMacroString(strCatalogID, handler, item);

		strGalleryID = task.getGalleryID();
		// A null gallery ID stays null instead of being rendered.
		strGalleryID = (strGalleryID == null) ? null : CorbitMacroUtil.renderMacroString(strGalleryID, handler, item);

		if (handler != null)
			handler.log(Level.FINER, "Gets asset derivative");

		jsonQuery = new JSONObject();
		jsonTerm = createTermObject(task.getAssetID(), task.assetTerms(), handler, item);

		if (jsonTerm != null)
			jsonQuery.put("term", jsonTerm);

		if (strGalleryID != null && !strGalleryID.isEmpty())
			jsonQuery.put("galleryId", strGalleryID);

		jsonImageOptions = new JSONObject();
		jsonImageOptions.put("outputFileFormat", task.getFileFormat().getValue());
		jsonImageOptions.put("colorMode", task.getColorspace().getValue());

		// Width is rendered only when it is set, and sent only if the rendered text is non-empty.
		// Text that is not an integer, such as "800px", makes Integer.parseInt throw
		// NumberFormatException.
		strTmp = task.getResizeWidth();
		if (strTmp != null && !strTmp.isEmpty())
			strTmp = CorbitMacroUtil.renderMacroString(strTmp, handler, item);

		if (strTmp != null && !strTmp.isEmpty())
			jsonImageOptions.put("resizeWidth", Integer.parseInt(strTmp));

		strTmp = task.getResizeHeight();
		if (strTmp != null && !strTmp.isEmpty())
			strTmp = CorbitMacroUtil.renderMacroString(strTmp, handler, item);

		if (strTmp != null && !strTmp.isEmpty())
			jsonImageOptions.put("resizeHeight", Integer.parseInt(strTmp));

		jsonImageOptions.put("compressionQuality", task.getCompressionQuality());
		jsonImageOptions.put("source", task.getSource().getValue());
		jsonImageOptions.put("compressionType", task.getCompressionType().getValue());

		strTmp = task.getResolution();
		if (strTmp != null && !strTmp.isEmpty())
			strTmp = CorbitMacroUtil.renderMacroString(strTmp, handler, item);

		if (strTmp != null && !strTmp.isEmpty())
			jsonImageOptions.put("resolution", Integer.parseInt(strTmp));

		// Query and options are HTML-escaped because the log text is wrapped as HTML, and
		// unescaped JSON could be read as markup.
		if (handler != null)
			handler.log(Level.FINER, LogUtil.wrapCollapsible("Query", StringUtil.htmlEscape(jsonQuery.toString())));

		if (handler != null)
			handler.log(Level.FINER, LogUtil.wrapCollapsible("Image Options", StringUtil.htmlEscape(jsonImageOptions.toString())));

		try {
			// Sends async=false, with the query and the image options as JSON strings in URL
			// parameters, not in a request body. The path is catalog/{id}/asset/_derivative.
			response = execute(
					PortfolioMethod.ASSET_DERIVATIVE,
					new StringBuilder()
					.append("catalog").append("/")
					.append(strCatalogID)
					.append("/")
					.append("asset").append("/")
					.append("_derivative")
					.toString(),
					createParamList(
							"catalog_id", strCatalogID,
							"async", "false",
							"query", jsonQuery.toString(),
							"imageOptions", jsonImageOptions.toString()),
							null, false);

			// The response must still be open here because the action reads the download from it;
			// the finally block closes it afterwards.
			handleDownload(response, action, handler, item, fileSource);
		}
		finally {
			// Errors from close are ignored so they cannot replace an exception thrown by the call
			// or the download.
			if (response != null) try {response.close();}catch (Exception e){}
		}

		response = null;
		jsonQuery = null;
		jsonTerm = null;
		jsonImageOptions = null;

		strCatalogID = null;
		strGalleryID = null;

		strTmp = null;
	}

	/**
	 * Follows the same flow as downloadAssetDerivative but without image options. The originals of
	 * the matched assets are requested from catalog/{id}/asset/_original and passed on only on
	 * status 200.
	 */
	public void downloadAssetOriginal(ActionPortfolioModel action, PortfolioTaskGetAssetOriginalModel task, HandlingModel handler, IItemWrapper item, FTFile fileSource)
			throws JSONException, ParseException, ClientProtocolException, URISyntaxException, IOException, WorkflowRuntimeException {
		BHttpResponse response = null;
		JSONObject jsonQuery = null;
		JSONObject jsonTerm = null;

		String strCatalogID = null, strGalleryID = null;

		strCatalogID = task.getCatalogID();
		strCatalogID = CorbitMacroUtil.renderMacroString(strCatalogID, handler, item);

		strGalleryID = task.getGalleryID();
		strGalleryID = (strGalleryID == null) ? null : CorbitMacroUtil.renderMacroString(strGalleryID, handler, item);

		if (handler != null)
			handler.log(Level.FINER, "Gets asset original");

		jsonQuery = new JSONObject();
		jsonTerm = createTermObject(task.getAssetID(), task.assetTerms(), handler, item);

		if (jsonTerm != null)
			jsonQuery.put("term", jsonTerm);

		if (strGalleryID != null && !strGalleryID.isEmpty())
			jsonQuery.put("galleryId", strGalleryID);

		if (handler != null)
			handler.log(Level.FINER, LogUtil.wrapCollapsible("Query", StringUtil.htmlEscape(jsonQuery.toString())));

		try {
			response = execute(
					PortfolioMethod.ASSET_ORIGINAL,
					new StringBuilder()
					.append("catalog").append("/")
					.append(strCatalogID)
					.append("/")
					.append("asset").append("/")
					.append("_original")
					.toString(),
					createParamList(
							"catalog_id", strCatalogID,
							"async", "false",
							"query", jsonQuery.toString()),
							null, false);

			handleDownload(response, action, handler, item, fileSource);
		}
		finally {
			if (response != null) try {response.close();}catch (Exception e){}
		}

		response = null;
		jsonQuery = null;
		jsonTerm = null;

		strCatalogID = null;
		strGalleryID = null;
	}


	/**
	 * Short overload that writes the debug transcript to the stream given to setData.
	 */
	private BHttpResponse execute(PortfolioMethod methodPortfolio, String strMethod, List<KeyValue> lstParameter, String strBodyEntity, boolean fJSon)
			throws URISyntaxException, ClientProtocolException, IOException {
		return execute(methodPortfolio, strMethod, lstParameter, strBodyEntity, fJSon, mstreamDebug);
	}

	/**
	 * Builds the URI, logs the call as collapsible HTML, creates the request for the method's HTTP
	 * verb, applies the timeouts and sends it through the shared client and context. The returned
	 * wrapper holds the open response, so the caller owns it and must close it; every caller in
	 * this class does so in a finally block. Only POST gets a body and a JSON content type.
	 */
	private BHttpResponse execute(PortfolioMethod methodPortfolio, String strMethod, List<KeyValue> lstParameter, String strBodyEntity, boolean fJSon,
			OutputStream streamDebug) throws URISyntaxException, ClientProtocolException, IOException {
		URI uri = null;
		RequestConfig requestConfig = null;
		Object methodRequest = null;
		CloseableHttpResponse response = null;
		BHttpResponse responseWrapper = null;

		// For example, strMethod "catalog/7/asset" becomes the path /api/v1/catalog/7/asset on the
		// configured host and port.
		uri = createURI(new StringBuilder().append("/api/v1/").append(strMethod).toString(), lstParameter);

		StringBuffer strT = new StringBuffer();
		strT.append("Method: <b>").append(strMethod).append("</b>");

		if (lstParameter != null) {
			// Keys and values are HTML-escaped so that parameter text cannot break the log table.
			strT.append("<br />Parameters").append("<table class=\"table table-sm\"><tbody>");
			for (PortfolioUtil.KeyValue kv : lstParameter) {
				strT.append("<tr><th>").append(StringUtil.htmlEscape(kv.getKey())).append("</th>");
				strT.append("<td>").append(StringUtil.htmlEscape(kv.getValue())).append("</td>");
				strT.append("</tr>");
			}
			strT.append("</tbody></table>");
		}

		strT.append("<br />URI: <b>").append(StringUtil.htmlEscape(uri.toString())).append("</b><br />");
		if (strBodyEntity != null) strT.append("<br />Body: <i>").append(StringUtil.htmlEscape(strBodyEntity)).append("</i><br />");
		log(Level.FINER, LogUtil.wrapCollapsible(
				new StringBuilder().append("Portfolio Call <b>").append(strMethod).append("</b>").toString(), strT.toString()));

		// The verb comes from the PortfolioMethod constant, not from the caller, so the same path
		// can be sent with different verbs by choosing another constant.
		switch (methodPortfolio.getHttpMethod()) {
		case GET:
			methodRequest = new HttpGet(uri);
			break;
		case PUT:
			methodRequest = new HttpPut(uri);
			break;
		case POST:
			methodRequest = new HttpPost(uri);
			if (fJSon) {
				((HttpRequestBase)methodRequest).setHeader("Content-Type", "application/json");
			}

			// A null or empty body leaves the POST without an entity. A body that is present is
			// encoded as UTF-8.
			if (strBodyEntity != null && strBodyEntity.length() > 0)
				((HttpPost)methodRequest).setEntity(new StringEntity(strBodyEntity, Charset.forName("UTF-8")));
			break;
		default:
			break;
		}

		//Specify timeouts
		requestConfig = RequestConfig.custom()
				.setConnectTimeout(connectionTimeoutProperty().get())
				.setSocketTimeout(socketTimeoutProperty().get())
				.setConnectionRequestTimeout(connectionRequestTimeoutProperty().get())
				.build();
		((HttpRequestBase)methodRequest).setConfig(requestConfig);

		// getClient picks the plain or SSL client from this URI's scheme, but only on the first
		// call of the instance.
		response = getClient(uri).execute((HttpUriRequest)methodRequest, getContext());
		responseWrapper = new BHttpResponse(response);
		// Each transcript entry is the verb, a space and the URI, then the status line, each
		// ending with a newline and encoded as UTF-8.
		if (streamDebug != null) {
			streamDebug.write(new StringBuilder().append(methodPortfolio.getHttpMethod()).append(" ").append(uri).append("\n")
					.append(response.getStatusLine()).append("\n").toString().getBytes(Charset.forName("UTF-8")));
		}
		// Only the status and headers are logged, and the body is left unread so the caller can
		// still consume it.
		log(Level.FINER, LogUtil.wrapCollapsible("Portfolio Response", logResponse(responseWrapper)));

		uri = null;
		HttpRequestBase methodHttp = null;
		response = null;

		return responseWrapper;
	}

	public String getAPIKey() {
		return apiKeyProperty().get();
	}

	/**
	 * Looks up an asset that getAssets cached in the handler under System.Portfolio.AssetList. It
	 * returns null for a null handler, a missing map or an unknown ID. A bucket value that cannot
	 * be read is treated as no map.
	 */
	@SuppressWarnings("unchecked")
	public static PortfolioAssetModel getAssetFromHandler(HandlingModel handler, String strID) {
		if (handler != null) {
			Map<String, PortfolioAssetModel> mapAsset = null;

			try { mapAsset = (Map<String, PortfolioAssetModel>) handler.getWeakBucketValue("System.Portfolio.AssetList");}
			catch (Exception e) {}

			if (mapAsset != null && mapAsset.containsKey(strID)) {
				return mapAsset.get(strID);
			}
		}

		return null;
	}

	/**
	 * Fetches the field definitions first, because each asset is parsed against them. It then
	 * builds the query and collects every page into one list, and also caches each asset in the
	 * handler as it is parsed.
	 */
	public List<PortfolioAssetModel> getAssets(PortfolioTaskGetAssetModel task, HandlingModel handler, IItemWrapper item, String strActionName)
			throws ClientProtocolException, URISyntaxException, IOException, ParseException {
		JSONObject json = null;
		JSONObject jsonTerm = null;

		List<PortfolioFieldDefModel> lstFieldDef = new ArrayList<>();
		List<PortfolioAssetModel> lstData = new ArrayList<>();

		String strCatalogID = null, strGalleryID = null;

		strCatalogID = task.getCatalogID();
		strCatalogID = CorbitMacroUtil.renderMacroString(strCatalogID, handler, item);

		strGalleryID = task.getGalleryID();
		strGalleryID = (strGalleryID == null) ? null : CorbitMacroUtil.renderMacroString(strGalleryID, handler, item);

		log(Level.FINER, "Gets assets, first gets fields definitions");

		lstFieldDef = getFieldDefinitions(strCatalogID, handler, strActionName);

		json = new JSONObject();
		jsonTerm = createTermObject(task.getAssetID(), task.assetTerms(), handler, item);

		if (jsonTerm != null)
			json.put("term", jsonTerm);

		if (strGalleryID != null && !strGalleryID.isEmpty())
			json.put("galleryId", strGalleryID);

		log(Level.FINER, LogUtil.wrapCollapsible("Gets assets", new StringBuilder().append("Filter: ").append(StringUtil.htmlEscape(String.valueOf(jsonTerm))).toString()));
		lstData = new ArrayList<>();
		// Paging starts at offset 0 with the page size given to the constructor.
		getAssets(lstData, lstFieldDef, strCatalogID, json, getPageSize(), 0, handler, strActionName);

		json = null;
		jsonTerm = null;

		lstFieldDef = new ArrayList<>();
		strCatalogID = null;
		strGalleryID = null;

		return lstData;
	}

	/**
	 * Fetches one page, appends its assets to lstData and recurses with the next offset while more
	 * assets remain. json is reused across pages, so its pageSize and startingIndex are
	 * overwritten each time. For example, a page size of 100 and a total of 250 give requests at
	 * offsets 0, 100 and 200; at 200, 300 < 250 fails and recursion stops. Each page adds one
	 * stack frame.
	 */
	private void getAssets(List<PortfolioAssetModel> lstData, List<PortfolioFieldDefModel> lstFieldDef, String strCatalogID, 
			JSONObject json, int iPageSize, int iOffset,
			HandlingModel handler, String strActionName)
					throws ClientProtocolException, URISyntaxException, IOException {
		BHttpResponse response = null;
		String strResponse = null;
		JSONObject jsonResponse = null;
		JSONArray jsonArray = null;
		PortfolioAssetModel asset = null;
		int iTotalCount = 0;

		log(Level.FINER, new StringBuilder().append("Gets asset, page size: ").append(iPageSize).append(", current offset: ").append(iOffset).toString());

		json.put("pageSize", iPageSize);
		json.put("startingIndex", iOffset);

		try {
			response = execute(
					PortfolioMethod.ASSET,
					new StringBuilder()
					.append("catalog").append("/")
					.append(strCatalogID)
					.append("/")
					.append("asset")
					.toString(),
					createParamList("catalog_id", strCatalogID),
					json.toString(), true);

			// If the body cannot be read, strResponse stays null and the JSON parse below fails.
			try { strResponse = response.getRawText(); }
			catch (Exception e) {}

			// The raw text, status code and reason are stored in strong buckets named after the
			// action. Each page overwrites them, so after paging they hold the last page's reply.
			if (handler != null) {
				if (strResponse != null)
					handler.setStrongBucketValue(new StringBuilder().append(strActionName).append(".portfolio.call.resultRaw").toString(), new BucketString(strResponse));

				handler.setStrongBucketValue(new StringBuilder().append(strActionName).append(".portfolio.call.resultCode").toString(), new BucketString(Integer.toString(response.getRawResponse().getStatusLine().getStatusCode())));
				handler.setStrongBucketValue(new StringBuilder().append(strActionName).append(".portfolio.call.resultReason").toString(), new BucketString(response.getRawResponse().getStatusLine().getReasonPhrase()));
			}

			jsonResponse = new JSONObject(strResponse);

		}
		finally {
			if (response != null) try {response.close();}catch (Exception e){}
		}

		if (handler != null && jsonResponse != null) {
			handler.setStrongBucketValue(new StringBuilder().append(strActionName).append(".portfolio.call.resultJSON").toString(), new BucketString(jsonResponse.toString()));
		}

		try {
			// With the count missing, the fallback of 1 stops paging after this page for any page
			// size of at least 1; for example, 0 + 100 < 1 is false.
			iTotalCount = jsonResponse.getInt("totalNumberOfAssets");
		}
		catch (Exception e) {
			log(Level.WARNING, LogUtil.wrapCollapsible(
					"The json parameter <b>totalNumberOfAssets</b> could not be read from json response", new StringBuilder().append("<pre>").append(jsonResponse.toString(3)).append("</pre>").toString()));
			iTotalCount = 1; //Continuing a bit longer if not set
		}

		// A reply without an assets array throws JSONException here, after the buckets have
		// already been set.
		jsonArray = jsonResponse.getJSONArray("assets");
		int iM = jsonArray.length();
		for (int i=0; i<iM; i++) {
			asset = PortfolioAssetModel.parseFromJSON(jsonArray.getJSONObject(i), strCatalogID, lstFieldDef);
			lstData.add(asset);

			// Each parsed asset replaces any earlier asset with the same ID in the handler's map.
			updateAssetInHandler(handler, asset);
		}

		if (iOffset + iPageSize < iTotalCount)
			getAssets(lstData, lstFieldDef, strCatalogID, json, iPageSize, iOffset + iPageSize, handler, strActionName);


		response = null;
		strResponse = null;
		jsonResponse = null;
		jsonArray = null;
		asset = null;
	}

	/**
	 * Returns null for an ID that no getFieldDefinitions call in this JVM has fetched.
	 */
	public static PortfolioFieldDefModel getCachedFieldDefinition(String strID) {
		return getCachedFieldDefinitions().get(strID);

	}

	/**
	 * Created lazily on first use. Listeners on the returned map see each put made by
	 * getFieldDefinitions.
	 */
	public static ObservableMap<String, PortfolioFieldDefModel> getCachedFieldDefinitions() {
		if (mmapFieldDef == null)
			mmapFieldDef = FXCollections.observableMap(new HashMap<String, PortfolioFieldDefModel>());

		return mmapFieldDef;
	}

	/**
	 * Reads the status line and body while the response is still open, closes it, and only then
	 * parses. parseCatalogs can also be fed by a caller that used getCatalogsResponse directly.
	 */
	public List<PortfolioCatalogModel> getCatalogs(HandlingModel handler, String strActionName) throws ClientProtocolException, URISyntaxException, IOException {
		BHttpResponse response = null;
		String strResponse = null;
		StatusLine status = null;

		try {
			response = getCatalogsResponse(handler, mstreamDebug);
			status = response.getRawResponse().getStatusLine();
			// If the body cannot be read, parseCatalogs receives null text and returns an empty
			// list.
			try {strResponse = response.getRawText();}
			catch (Exception e) {}
		}
		finally {
			if (response != null) try {response.close();}catch (Exception e){}
		}

		return parseCatalogs(strResponse, status, handler, strActionName);
	}

	/**
	 * Returns the open response, which the caller must close.
	 */
	public BHttpResponse getCatalogsResponse(HandlingModel handler, OutputStream streamDebug) throws ClientProtocolException, URISyntaxException, IOException {
		if (handler != null)
			handler.log(Level.FINER, "Gets catalogs");

		return execute(PortfolioMethod.CATALOG, "catalog", createParamList(), null, false, streamDebug);
	}

	/**
	 * Reads the catalogs from the JSON array of a catalog call; with a handler, the call's result
	 * is also put into buckets named after the action.
	 */
	public List<PortfolioCatalogModel> parseCatalogs(String strResponse, StatusLine status, HandlingModel handler, String strActionName) {
		// status must be non-null whenever a handler is given, because its code and reason are
		// stored. Null response text yields an empty list, and text that is not a JSON array
		// throws JSONException.
		JSONArray json = null;
		List<PortfolioCatalogModel> lstData = new ArrayList<PortfolioCatalogModel>();

		if (handler != null) {
			if (strResponse != null)
				handler.setStrongBucketValue(new StringBuilder().append(strActionName).append(".portfolio.call.resultRaw").toString(), new BucketString(strResponse));

			handler.setStrongBucketValue(new StringBuilder().append(strActionName).append(".portfolio.call.resultCode").toString(), new BucketString(Integer.toString(status.getStatusCode())));
			handler.setStrongBucketValue(new StringBuilder().append(strActionName).append(".portfolio.call.resultReason").toString(), new BucketString(status.getReasonPhrase()));
		}

		if (strResponse != null) {
			json = new JSONArray(strResponse);

			if (handler != null && json != null) {
				handler.setStrongBucketValue(new StringBuilder().append(strActionName).append(".portfolio.call.resultJSON").toString(), new BucketString(json.toString()));
			}

			int iM = json.length();
			for (int i=0; i<iM; i++) {
				lstData.add(PortfolioCatalogModel.parseFromJSON(json.getJSONObject(i)));
			}
		}

		json = null;

		return lstData;
	}

	/**
	 * Chooses the client from the first URI's scheme; any scheme starting with https, in any
	 * letter case, gets the SSL client. If building the SSL client fails, the error is printed,
	 * null is returned, and the next call tries again.
	 */
	private CloseableHttpClient getClient(URI uri) {
		if (mclient == null) {
			try {mclient = uri.getScheme().toLowerCase().startsWith("https") ? createClientSsl() : createClient();}
			catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
				e.printStackTrace();
			}
		}
		return mclient;
	}

	private HttpClientContext getContext() {
		if (mcontext == null)
			mcontext = HttpClientContext.create();

		return mcontext;
	}

	/**
	 * Returns the list cached in the handler's weak bucket when one is present, without a server
	 * call. Otherwise it fetches the catalog's definitions with predefined values, adds each to
	 * the static cache and stores the list in the handler.
	 */
	@SuppressWarnings("unchecked")
	public List<PortfolioFieldDefModel> getFieldDefinitions(String strCatalogID, HandlingModel handler, String strActionName)
			throws ClientProtocolException, URISyntaxException, IOException {
		BHttpResponse response = null;
		JSONArray jsonArray = null;
		List<PortfolioFieldDefModel> lstData = new ArrayList<PortfolioFieldDefModel>();
		PortfolioFieldDefModel fd = null;
		String strResponse = null;

		if (handler != null && handler.getWeakBucketValue("System.Portfolio.Catalog.FieldDefinitionList") != null)
			lstData = (List<PortfolioFieldDefModel>) handler.getWeakBucketValue("System.Portfolio.Catalog.FieldDefinitionList");
		else {
			try {
				response = execute(PortfolioMethod.FIELD_DEFINITION, new StringBuilder().append("catalog").append("/").append(strCatalogID).append("/").append("field_definition").toString(), 
						createParamList("catalog_id", strCatalogID, "predefined_values", "true"), null, false);
				try {strResponse = response.getRawText();}
				catch (Exception e) {
					handler.log(Level.SEVERE, "Could not get the response text from Portfolio call", e);
				}

				if (handler != null) {
					if (strResponse != null)
						handler.setStrongBucketValue(new StringBuilder().append(strActionName).append(".portfolio.call.resultRaw").toString(), new BucketString(strResponse));
					handler.setStrongBucketValue(new StringBuilder().append(strActionName).append(".portfolio.call.resultCode").toString(), new BucketString(Integer.toString(response.getRawResponse().getStatusLine().getStatusCode())));
					handler.setStrongBucketValue(new StringBuilder().append(strActionName).append(".portfolio.call.resultReason").toString(), new BucketString(response.getRawResponse().getStatusLine().getReasonPhrase()));
				}	
			}
			finally {
				if (response != null) try {response.close();}catch (Exception e){}
			}

			// A null body leaves the list empty, and that empty list is still stored in the
			// handler below, so later calls with the same handler reuse it.
			if (strResponse != null) {
				jsonArray = new JSONArray(strResponse);

				if (handler != null && jsonArray != null) {
					handler.setStrongBucketValue(new StringBuilder().append(strActionName).append(".portfolio.call.resultJSON").toString(), new BucketString(jsonArray.toString()));
				}


				int iM = jsonArray.length();
				for (int i=0; i<iM; i++) {
					fd = PortfolioFieldDefModel.parseFromJSON(jsonArray.getJSONObject(i));
					// The static cache is filled even without a handler, so
					// getCachedFieldDefinition works after any fetch.
					getCachedFieldDefinitions().put(fd.getID(), fd);

					lstData.add(fd);
				}
			}

			if (handler != null) {
				handler.setWeakBucketValue("System.Portfolio.Catalog.FieldDefinitionList", lstData);
			}
		}

		response = null;
		strResponse = null;
		fd = null;

		return lstData;
	}

	/**
	 * Fetches job/{id}/_errorDetails and returns the JSON as text; runJob calls it only for a
	 * failed job.
	 */
	private String getJobErrorDetails(String strJobID, HandlingModel handler) throws ClientProtocolException, URISyntaxException, IOException {
		BHttpResponse response = null;
		JSONObject json = null;

		if (handler != null)
			handler.log(Level.FINER, new StringBuilder().append("Gets error details for job '").append(strJobID).append("'").toString());

		try {
			response = execute(PortfolioMethod.JOB_GET_STATUS, new StringBuilder().append("job").append("/").append(strJobID).append("/").append("_errorDetails").toString(),
					createParamList(), null, false);
			json = response.getJSON();
		}
		finally {
			if (response != null) try {response.close();}catch (Exception e){}
		}

		if (handler != null) {
			handler.log(Level.FINER, LogUtil.wrapCollapsible(
					new StringBuilder().append("Error details for job '").append(strJobID).append("'").toString(),
					(json == null ? "-null-" : json.toString())));
		}

		response = null;

		return json.toString();
	}

	/**
	 * Fetches job/{id}/_status and returns its status field, which runJob compares with
	 * inProgress, cancelled and failed. A reply without a status field throws JSONException.
	 */
	private String getJobStatus(String strJobID, HandlingModel handler) throws ClientProtocolException, URISyntaxException, IOException {
		BHttpResponse response = null;
		JSONObject json = null;
		String strStatus = null;

		if (handler != null)
			handler.log(Level.FINER, new StringBuilder().append("Gets status for job '").append(strJobID).append("'").toString());

		try {
			response = execute(PortfolioMethod.JOB_GET_STATUS, new StringBuilder().append("job").append("/").append(strJobID).append("/").append("_status").toString(), createParamList(), null, false);

			if (handler != null)
				handler.log(Level.FINER, LogUtil.wrapCollapsible(new StringBuilder()
						.append("Status for job '").append(strJobID).append("'").toString()
						, response.getRawText()));

			json = response.getJSON();
			strStatus = json.getString("status");

			if (handler != null)
				handler.log(Level.FINER, LogUtil.wrapCollapsible(new StringBuilder()
						.append("Status for job '").append(strJobID).append("'").toString()
						, json.toString()));
		}
		finally {
			if (response != null) try {response.close();}catch (Exception e){}
		}

		response = null;
		json = null;

		return strStatus;
	}

	public Logger getLogger() {
		return mlogger;
	}

	private int getPageSize() {
		return miPageSize;
	}

	/**
	 * Created once on first use and shared by every client of every instance, so the limits below
	 * cover all of them together.
	 */
	private static PoolingHttpClientConnectionManager getPoolingConnectionManager() {
		if (mcm == null) {
			mcm = new PoolingHttpClientConnectionManager();
			// Increase max total connection to 200
			mcm.setMaxTotal(200);
			// Increase default max connection per route to 40
			mcm.setDefaultMaxPerRoute(40);
		}
		return mcm;
	}

	/**
	 * Fetches the server's RSA key without a session parameter and retries after any exception,
	 * pausing 500 ms between attempts. The counter starts at 3, is decremented before each try,
	 * and the loop still runs at 0, so there are up to four attempts. The logged trials-left
	 * values are 2, 1, 0 and -1, and no pause follows the last two.
	 */
	private RSAPublicKeySpec getPublicKey() throws ClientProtocolException, URISyntaxException, IOException {
		BHttpResponse response = null;
		JSONObject json = null;
		String strModulusBase16 = null;
		String strExponent = null;
		RSAPublicKeySpec ks = null;
		int iTrialsLeft = 3;
		boolean fTmpSuccess = true;

		do {
			iTrialsLeft--;
			fTmpSuccess = false;

			try {
				response = execute(PortfolioMethod.PUBLIC_KEY, "auth/public-key", null, null, false);
				fTmpSuccess = response.getRawResponse().getStatusLine().getStatusCode() == 200;

				if (response != null) {
					json = response.getJSON();
					strModulusBase16 = json.getString("modulusBase16");
					strExponent = json.getString("exponent");

					// The modulus arrives as hexadecimal text and the exponent as decimal text.
					ks = new RSAPublicKeySpec(new BigInteger(strModulusBase16, 16), new BigInteger(strExponent));
				}

			}
			catch (Exception e) {
				log(Level.WARNING, new StringBuilder().append("Error getting public key from Portfolio (trials left=").append(iTrialsLeft).append(")").toString(), e);

				try {if (iTrialsLeft > 0) Thread.sleep(500);}
				catch (Exception e1){}
			}
			finally {
				if (response != null) try {response.close();}catch (Exception e){}
			}

		}	while(	iTrialsLeft >= 0 && !fTmpSuccess);

		response = null;
		json = null;
		strModulusBase16 = null;
		strExponent = null;

		// Holds null when no attempt parsed a key; otherwise it holds the key from the last
		// attempt that parsed.
		return ks;
	}

	/**
	 * Created on first use with the key files from the constructor. The binding makes its public
	 * key spec follow publicKeyProperty from then on, so a key fetched later by resetCache is used
	 * without rebuilding the helper.
	 */
	private RSACryptoUtil getRSAUtil() {
		if (mRSA == null) {
			mRSA = new RSACryptoUtil(mfilePrivateRSA, mfilePublicRSA);
			mRSA.publicKeySpecProperty().bind(publicKeyProperty());
		}

		return mRSA;
	}


	public String getSession() {
		return sessionProperty().get();
	}

	/**
	 * Only status 200 reaches the action. Any other status returns without a download and without
	 * an exception.
	 */
	private void handleDownload(BHttpResponse response, ActionPortfolioModel action, HandlingModel handler, IItemWrapper item, FTFile fileSource)
			throws WorkflowRuntimeException {
		int iStatusCode = response.getRawResponse().getStatusLine().getStatusCode();

		if (iStatusCode == 200)
			action.fileDownloaded(response, handler, item, fileSource);
	}


	public boolean isLoggedIn() {
		return (getAPIKey().isEmpty()) ? true : (getSession() != null && !getSession().isEmpty());
	}

	private boolean isSilent() {
		return mfSilent;
	}

	private void log(Level level, String strMessage) {
		log(level, strMessage, null);
	}

	/**
	 * Messages are dropped when no logger has been set with setLogger.
	 */
	private void log(Level level, String strMessage, Throwable e) {
		if (getLogger() != null)
			getLogger().log(level, strMessage, e);
	}


	/**
	 * Returns true at once when an API key is set. Otherwise it retries the way getPublicKey does,
	 * up to four attempts, and stops after the first 200. parseLogin stores the session from the
	 * reply; a reply without one throws and leads to another attempt, unless the status was
	 * already 200. The result depends only on the last status code seen.
	 */
	public boolean login(String strUser, String strPassword)
			throws InvalidKeyException, JSONException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, ClientProtocolException, URISyntaxException, IOException {
		if (!getAPIKey().isEmpty())
			return true;

		BHttpResponse response = null;
		int iResponseCode = -1;

		int iTrialsLeft = 3;
		boolean fTmpSuccess = true;

		do {
			iTrialsLeft--;
			fTmpSuccess = false;

			try {
				response = loginResponse(strUser, strPassword, mstreamDebug);

				iResponseCode = response.getRawResponse().getStatusLine().getStatusCode();
				fTmpSuccess = iResponseCode == 200;

				parseLogin(response.getRawText());
			}
			catch (Exception e) {
				log(Level.WARNING, new StringBuilder().append("Error logging in to Portfolio (trials left=").append(iTrialsLeft).append(")").toString(), e);
				try {if (iTrialsLeft > 0) Thread.sleep(500);}
				catch (Exception e1){}
			}
			finally {
				if (response != null) try {response.close();}catch (Exception e1){}
			}

		}	while(	iTrialsLeft >= 0 && !fTmpSuccess);

		response = null;

		if (iResponseCode == 200)
			return true;

		return false;
	}

	/**
	 * Sends the login, the password encrypted with the server's public key.
	 */
	public BHttpResponse loginResponse(String strUser, String strPassword, OutputStream streamDebug)
			throws InvalidKeyException, JSONException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, ClientProtocolException, URISyntaxException, IOException {
		// The password is encrypted with the RSA helper's public key, whose spec follows
		// publicKeyProperty. The encrypted bytes are Base64-encoded into the JSON body, and no
		// session parameter is sent.
		JSONObject json = new JSONObject();

		json.put("userName", strUser);
		json.put("encryptedPassword", Base64.encodeBytes(RSACryptoUtil.encrypt(getRSAUtil().getPublicKey(), strPassword)));

		return execute(PortfolioMethod.LOGIN, "auth/login", null, json.toString(), true, streamDebug);
	}

	/**
	 * Takes the session from a login answer; throws when the answer holds none.
	 */
	public void parseLogin(String strResponse) throws JSONException {
		setSession(new JSONObject(strResponse).getString("session"));
	}

	/**
	 * Does nothing when an API key is set, because login then creates no session. Otherwise it
	 * sends the session to auth/logout and only closes the reply.
	 */
	public void logout() throws ClientProtocolException, URISyntaxException, IOException {
		if (!getAPIKey().isEmpty())
			return;

		BHttpResponse response = null;

		try {
			response = execute(PortfolioMethod.LOGOUT, "auth/logout", createParamList(), null, false);
		}
		finally {
			if (response != null) try {response.close();}catch (Exception e){}
		}

		response = null;
	}

	/**
	 * Runs logout on a new thread so the caller does not wait; any failure, including an Error, is
	 * only logged.
	 */
	public void logoutAsync() {
		new Thread(() -> {
			try {
				logout();
			}
			catch (Throwable e) {
				log(Level.WARNING, "Could not logout", e);
			}
		}).start();
	}

	/**
	 * Produces HTML for the log: one div per header, then the status code and reason, with the
	 * headers placed in a collapsible block. A null response gives empty text.
	 */
	private String logResponse(BHttpResponse response) {
		StringBuffer strRes = new StringBuffer();
		StringBuffer strT = new StringBuffer();

		if (response != null) {
			for (Header hdr : response.getRawResponse().getAllHeaders()) {
				strT.append(LogUtil.wrapDiv(Level.INFO, new StringBuilder().append(StringUtil.htmlEscape(hdr.getName())).append(": <b>")
						.append(StringUtil.htmlEscape(hdr.getValue()))
						.append("</b>")
						.toString(), null));
			}

			strRes.append("<div>");
			strRes.append("Response status: ").append(response.getRawResponse().getStatusLine().getStatusCode()).append(" ").append(response.getRawResponse().getStatusLine().getReasonPhrase());
			strRes.append("</div>");
			strRes.append(LogUtil.wrapCollapsible("Response headers", strT.toString()));
		}

		strT = null;

		return strRes.toString();
	}



	/**
	 * Has no initial value, so it holds null until resetCache sets a key.
	 */
	public ObjectProperty<RSAPublicKeySpec> publicKeyProperty() {
		if (mpropPublicKey == null)
			mpropPublicKey = new SimpleObjectProperty<RSAPublicKeySpec>(this, "public key");

		return mpropPublicKey;
	}

	/**
	 * Refetches the public key after a connection setting changes. It is skipped while setData is
	 * silenced and when an API key is set. An empty server address sets the key to null without
	 * calling out, and because getPublicKey catches its own errors and returns null after failed
	 * attempts, a failed fetch also clears the key.
	 */
	private void resetCache() {
		if (isSilent())
			return;

		if ((getAPIKey() != null && !getAPIKey().isEmpty()))
			return;

		try {
			publicKeyProperty().set(serverAddressProperty().get().isEmpty() ? null : getPublicKey());
		}
		catch (URISyntaxException | IOException e) {
			log(Level.SEVERE, "Could not get public key", e);
		}
	}


	/**
	 * Wraps the job with the task's query, posts it to job/run, and then polls the job's status
	 * every 100 ms until it leaves inProgress. A cancelled job stores a text result, and a failed
	 * one stores the error-details JSON under the model's name. Exceptions while reading the job
	 * ID or polling are logged and not rethrown.
	 */
	private void runJob(PortfolioTaskUpdateFileNameModel task,
			HandlingModel handler, IItemWrapper item, IPropertyModel mod, JSONObject jsonJob)
					throws ClientProtocolException, URISyntaxException, IOException, ParseException {
		BHttpResponse response = null;
		JSONObject json = null;
		JSONObject jsonQuery = null;
		JSONObject jsonTerm = null;
		String strJobID = null;
		List<String> lstValue = new ArrayList<String>();

		String strCatalogID = null, strGalleryID = null;
		String strTmp = null;
		String strJobStatus = null;

		strCatalogID = task.getCatalogID();
		strCatalogID = CorbitMacroUtil.renderMacroString(strCatalogID, handler, item);

		if (mod != null)
			mod.log(Level.FINER, "Has catalog ID: <b>" + strCatalogID + "</b>");


		strGalleryID = task.getGalleryID();
		strGalleryID = (strGalleryID == null) ? null : CorbitMacroUtil.renderMacroString(strGalleryID, handler, item);

		if (mod != null && strGalleryID != null && !strGalleryID.isEmpty())
			mod.log(Level.FINER, "Has gallery ID: <b>" + strGalleryID + "</b>");

		json = new JSONObject();
		jsonQuery = new JSONObject();
		jsonTerm = createTermObject(task.getAssetID(), task.assetTerms(), handler, item);
		if (jsonTerm != null) {
			if (mod != null) mod.log(Level.FINER, LogUtil.wrapCollapsible("Has term", StringUtil.htmlEscape(jsonTerm.toString())));
			jsonQuery.put("term", jsonTerm);
		}

		if (strGalleryID != null && !strGalleryID.isEmpty())
			jsonQuery.put("galleryId", strGalleryID);

		json.put("query", jsonQuery);


		json.put("job", jsonJob);

		if (mod != null)
			mod.log(Level.FINER, LogUtil.wrapCollapsible("Caller JSON is ready", StringUtil.htmlEscape(json.toString())));

		if (handler != null) handler.log(Level.FINER, LogUtil.wrapCollapsible("Updates file name", StringUtil.htmlEscape(json.toString())));
		try {
			// The catalog is sent in a parameter named catalog here, not catalog_id as in the
			// other calls.
			response = execute(PortfolioMethod.JOB_RUN, "job/run", createParamList("catalog", strCatalogID), json.toString(), true);

			try {
				strJobID = response.getJSON().getString("jobId");
				do {
					Thread.sleep(100l);
					strJobStatus = getJobStatus(strJobID, handler);
				} while (strJobStatus.equals("inProgress"));
				
				if ("cancelled".equals(strJobStatus))
					handler.setStrongBucketValue(new StringBuilder().append(mod.getName()).append(".portfolio.call.resultText").toString(), new BucketString("Job cancelled"));

				if ("failed".equals(strJobStatus))
					handler.setStrongBucketValue(new StringBuilder().append(mod.getName()).append(".portfolio.call.error.json").toString()
							, new BucketString(getJobErrorDetails(strJobID, handler)));
			}
			catch (Exception e) {
				if (handler != null)
					handler.log(Level.SEVERE, "Error when running job", e);
			}
			
			if (handler != null && mod != null) {
				if (strJobID != null)
					handler.setStrongBucketValue(new StringBuilder().append(mod.getName()).append(".portfolio.call.jobID").toString(), new BucketString(strJobID));

				// The code and reason stored here belong to the job/run call, not to the last
				// status poll.
				handler.setStrongBucketValue(new StringBuilder().append(mod.getName()).append(".portfolio.call.resultCode").toString(), new BucketString(Integer.toString(response.getRawResponse().getStatusLine().getStatusCode())));
				handler.setStrongBucketValue(new StringBuilder().append(mod.getName()).append(".portfolio.call.resultReason").toString(), new BucketString(response.getRawResponse().getStatusLine().getReasonPhrase()));
			}

		}
		finally {
			if (response != null) try {response.close();}catch (Exception e){}
		}

		response = null;
		json = null;
		jsonQuery = null;
		jsonTerm = null;
		strJobID = null;
		lstValue = null;

		strCatalogID = null;
		strGalleryID = null;

		strTmp = null;

		strJobStatus = null;
	}

	/**
	 * Defaults to http. A null value is replaced by http, and that second set runs the listener
	 * again, which then calls resetCache. Every other change calls resetCache directly.
	 */
	public StringProperty schemeProperty() {
		if (mpropScheme == null) {
			mpropScheme = new SimpleStringProperty(this, "scheme", "http");

			mpropScheme.addListener((observable, oldV, newV) -> {
				if (newV == null) {schemeProperty().set("http"); return;}

				resetCache();
			});
		}

		return mpropScheme;
	}

	/**
	 * Follows the same pattern as schemeProperty, with empty text as both the default and the null
	 * replacement. An empty address makes resetCache clear the key.
	 */
	public StringProperty serverAddressProperty() {
		if (mpropServerAddress == null) {
			mpropServerAddress = new SimpleStringProperty(this, "server address", "");

			mpropServerAddress.addListener((observable, oldV, newV) -> {
				if (newV == null) {serverAddressProperty().set(""); return;}

				resetCache();
			});
		}

		return mpropServerAddress;
	}

	/**
	 * Defaults to 8090, and each change calls resetCache.
	 */
	public IntegerProperty serverPortProperty() {
		if (mpropServerPort == null) {
			mpropServerPort = new SimpleIntegerProperty(this, "server port", 8090);

			mpropServerPort.addListener((observable, oldV, newV) -> {
				if (newV == null) {serverPortProperty().set(8090); return;}

				resetCache();
			});
		}

		return mpropServerPort;
	}


	/**
	 * Holds the token stored by parseLogin and is empty text until a login reply has been parsed.
	 */
	public StringProperty sessionProperty() {
		if (mpropSession == null) {
			mpropSession = new SimpleStringProperty(this, "session", "");
		}

		return mpropSession;
	}

	/**
	 * Null is stored as empty text, which switches requests back to the session token.
	 */
	public void setAPIKey(String strKey) {
		apiKeyProperty().set(strKey == null ? "" : strKey);
	}

	/**
	 * The debug stream, when given, gets a transcript of each call (request line and status).
	 */
	public void setData(String strScheme, String strAddress, int iPort, OutputStream streamDebug) {
		// Silencing first makes the three property listeners skip resetCache, so the key is
		// fetched once at the end instead of up to three times. Unsilencing must come before that
		// final resetCache, which would otherwise return at once.
		mstreamDebug = streamDebug;
		setSilent(true);
		schemeProperty().set(strScheme);
		serverAddressProperty().set(strAddress);
		serverPortProperty().set(iPort);
		setSilent(false);

		resetCache();
	}

	public void setLogger(Logger logger) {
		mlogger = logger;
	}

	private void setSession(String strSession) {
		sessionProperty().set(strSession);
	}

	private void setSilent(boolean fSilent) {
		mfSilent = fSilent; 
	}

	/**
	 * Defaults to 120000 ms, the longest of the three timeouts.
	 */
	public IntegerProperty socketTimeoutProperty() {
		if (mpropSocketTimeout == null)
			mpropSocketTimeout = new SimpleIntegerProperty(this, "socket timeout", 120000);

		return mpropSocketTimeout;
	}

	@SuppressWarnings("unchecked")
	private void updateAssetInHandler(HandlingModel handler, PortfolioAssetModel asset) {
		if (handler != null) {
			Map<String, PortfolioAssetModel> mapAsset = null;

			try { mapAsset = (Map<String, PortfolioAssetModel>) handler.getWeakBucketValue("System.Portfolio.AssetList");}
			catch (Exception e) {}
			
			if (mapAsset == null)
				mapAsset = new HashMap<>();
			
			mapAsset.put(asset.getID(), asset);
			
			handler.setWeakBucketValue("System.Portfolio.AssetList", mapAsset);
		}
	}
	
	/**
	 * Sends the task's field changes for every asset matched by its query to
	 * catalog/{id}/asset/updateFieldValues. Each change that has an action becomes one JSON entry
	 * with a rendered field name and optional lists of existing and new values. Status, reason and
	 * raw reply are stored under the model's name only when both handler and model are given.
	 */
	public void updateAssets(PortfolioTaskUpdateAssetModel task,
			HandlingModel handler, IItemWrapper item, IPropertyModel mod)
					throws ClientProtocolException, URISyntaxException, IOException, ParseException {
		BHttpResponse response = null;
		JSONObject json = null;
		JSONObject jsonQuery = null;
		JSONObject jsonTerm = null;
		JSONArray jsonChangesArray = null;
		JSONObject jsonChange = null;
		JSONArray jsonChangeExistingArray = null;
		JSONArray jsonChangeNewArray = null;

		String strResponse = null;
		List<String> lstValue = new ArrayList<String>();

		String strCatalogID = null, strGalleryID = null;
		String strTmp = null;

		strCatalogID = task.getCatalogID();
		strCatalogID = CorbitMacroUtil.renderMacroString(strCatalogID, handler, item);

		if (mod != null)
			mod.log(Level.FINER, "Has catalog ID: <b>" + strCatalogID + "</b>");


		strGalleryID = task.getGalleryID();
		strGalleryID = (strGalleryID == null) ? null : CorbitMacroUtil.renderMacroString(strGalleryID, handler, item);

		if (mod != null && strGalleryID != null && !strGalleryID.isEmpty())
			mod.log(Level.FINER, "Has gallery ID: <b>" + strGalleryID + "</b>");

		json = new JSONObject();
		jsonQuery = new JSONObject();
		jsonTerm = createTermObject(task.getAssetID(), task.assetTerms(), handler, item);
		if (jsonTerm != null) {
			if (mod != null) mod.log(Level.FINER, LogUtil.wrapCollapsible("Has term", StringUtil.htmlEscape(jsonTerm.toString())));
			jsonQuery.put("term", jsonTerm);
		}

		if (strGalleryID != null && !strGalleryID.isEmpty())
			jsonQuery.put("galleryId", strGalleryID);

		json.put("query", jsonQuery);

		// embed is sent as the string true or false, not as a JSON boolean.
		json.put("embed", (task.isEmbedOriginal() ? "true" : "false" ));

		jsonChangesArray = new JSONArray();
		for (PortfolioAssetChangeActionModel change : task.assetChanges()) {
			if (mod != null)
				mod.log(Level.FINER, LogUtil.wrapCollapsible("Adds change action", change.toHTMLString()));
			jsonChange = new JSONObject();
			// A change without an action is skipped and leaves no entry in the array.
			if (change.getAction() == null)
				continue;
			jsonChange.put("action", change.getAction().getValue());

			strTmp = change.getFieldName();
			strTmp = CorbitMacroUtil.renderMacroString(strTmp, handler, item);
			jsonChange.put("field", strTmp);

			jsonChangeExistingArray = new JSONArray();
			// existingValues is omitted when the existing value is null or empty, rather than sent
			// as an empty array; newValues below follows the same rule.
			if (change.getExistingValue() != null && !change.getExistingValue().isEmpty()) {
				strTmp = change.getExistingValue();
				strTmp = CorbitMacroUtil.renderMacroString(strTmp, handler, item);
				lstValue.clear();
				lstValue = StringUtil.separateList(strTmp, "|", null, true, false); //TODO what if value has |?
				for (String strValue : lstValue) {
					jsonChangeExistingArray.put(strValue);
				}

				jsonChange.put("existingValues", jsonChangeExistingArray);
			}

			if (change.getNewValue() != null && !change.getNewValue().isEmpty()) {
				jsonChangeNewArray = new JSONArray();
				strTmp = change.getNewValue();
				strTmp = CorbitMacroUtil.renderMacroString(strTmp, handler, item);
				
				if (mod != null)
					mod.log(Level.FINER, "New value: " + strTmp);
				
				lstValue.clear();
				lstValue = StringUtil.separateList(strTmp, "|", null, true, false); //TODO what if value has |?
				
				if (mod != null)
					mod.log(Level.FINER, "New value list: " + lstValue);

				for (String strValue : lstValue) {
					jsonChangeNewArray.put(strValue);
				}
				jsonChange.put("newValues", jsonChangeNewArray);
			}

			jsonChangesArray.put(jsonChange);
		}
		json.put("changes", jsonChangesArray);

		if (mod != null)
			mod.log(Level.FINER, LogUtil.wrapCollapsible("Caller JSON is ready", StringUtil.htmlEscape(json.toString())));

		if (handler != null) handler.log(Level.FINER, LogUtil.wrapCollapsible("Updates assets", StringUtil.htmlEscape(json.toString())));
		try {
			response = execute(
					PortfolioMethod.ASSET,
					new StringBuilder()
					.append("catalog").append("/")
					.append(strCatalogID)
					.append("/")
					.append("asset").append("/")
					.append("updateFieldValues")
					.toString(),
					createParamList("catalog_id", strCatalogID),
					json.toString(), true);
			
			
			// A body that cannot be read is left out of the buckets, but the code and reason are
			// still stored.
			try {strResponse = response.getRawText();}
			catch (Exception e) {}

			if (handler != null && mod != null) {
				if (strResponse != null)
					handler.setStrongBucketValue(new StringBuilder().append(mod.getName()).append(".portfolio.call.resultRaw").toString(), new BucketString(strResponse));

				handler.setStrongBucketValue(new StringBuilder().append(mod.getName()).append(".portfolio.call.resultCode").toString(), new BucketString(Integer.toString(response.getRawResponse().getStatusLine().getStatusCode())));
				handler.setStrongBucketValue(new StringBuilder().append(mod.getName()).append(".portfolio.call.resultReason").toString(), new BucketString(response.getRawResponse().getStatusLine().getReasonPhrase()));
			}
		}
		finally {
			if (response != null) try {response.close();}catch (Exception e){}
		}

		response = null;
		json = null;
		jsonQuery = null;
		jsonTerm = null;
		jsonChangesArray = null;
		jsonChange = null;
		jsonChangeExistingArray = null;
		jsonChangeNewArray = null;

		strResponse = null;
		lstValue = null;

		strCatalogID = null;
		strGalleryID = null;

		strTmp = null;
	}

	/**
	 * Builds a two-task job and runs it through runJob against the task's query. The first task is
	 * a rename with settings frontRenameType=text and frontRenameValue set to the rendered file
	 * name, and the second is a download. handler and item must be non-null because their names go
	 * into the job description.
	 */
	public void updateFileName(PortfolioTaskUpdateFileNameModel task,
			HandlingModel handler, IItemWrapper item, IPropertyModel mod)
					throws ClientProtocolException, URISyntaxException, IOException, ParseException {
		JSONObject jsonJob = null;
		JSONArray jsonTaskArray = null;
		JSONObject jsonTask = null;
		JSONArray jsonTaskSettingArray = null;
		JSONObject jsonTaskSetting = null;
		String strNewFileName = null;

		jsonJob = new JSONObject();
		jsonJob.put("description", "Corbit file name change from workflow " + handler.getWorkflow().getName() + " for item " + item.getName());
		jsonJob.put("sourceImage", "original");

		jsonTaskArray = new JSONArray();

		jsonTask = new JSONObject();
		jsonTask.put("type", "rename");
		jsonTask.put("catalogId", CorbitMacroUtil.renderMacroString(task.getCatalogID(), handler, item));

		jsonTaskSettingArray = new JSONArray();

		jsonTaskSetting = new JSONObject();
		jsonTaskSetting.put("name", "frontRenameType");
		jsonTaskSetting.put("value", "text");
		jsonTaskSettingArray.put(jsonTaskSetting);

		jsonTaskSetting = new JSONObject();
		jsonTaskSetting.put("name", "frontRenameValue");
		strNewFileName = task.getFileName();
		strNewFileName = CorbitMacroUtil.renderMacroString(strNewFileName, handler, item);
		jsonTaskSetting.put("value", strNewFileName);
		jsonTaskSettingArray.put(jsonTaskSetting);

		jsonTask.put("settings", jsonTaskSettingArray);

		jsonTaskArray.put(jsonTask);

		// The download task is added after the rename task and has no settings.
		jsonTask = new JSONObject();
		jsonTask.put("type", "download");

		jsonTaskArray.put(jsonTask);

		jsonJob.put("tasks", jsonTaskArray);

		runJob(task, handler, item, mod, jsonJob);

		jsonJob = null;
		jsonTaskArray = null;
		jsonTask = null;
		jsonTaskSettingArray = null;
		jsonTaskSetting = null;
	}

}

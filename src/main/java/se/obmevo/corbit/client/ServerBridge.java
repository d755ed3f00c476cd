/*
 * Sends every client request to one servlet as a multipart HTTP POST and turns the answers into
 * plain text, JSON, deserialized objects or CorbitServerResponse values. Each public call starts
 * from createCallParameters, which adds the request key, the current session id and the locale,
 * then adds its own fields and hands the map to one of postRegularResponse, postJSONResponse or
 * postObjectResponse. Those three call post() and then read the body on a separate reader thread
 * while polling until it finishes. The session id is shared state: the reader constructors refresh
 * it from response headers, and doLogout clears it. doSave and doDelete pick the endpoint from the
 * model's type, and a delete also removes the model from its local manager once the server reports
 * result 0.
 */
package se.obmevo.corbit.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.obmevo.corbit.common.BucketModel;
import se.obmevo.corbit.common.CorbitUserModel;
import se.obmevo.corbit.common.HandlingEvent;
import se.obmevo.corbit.common.HandlingTransferModel;
import se.obmevo.corbit.common.IPTCModel;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.LiveWorkflowModel;
import se.obmevo.corbit.common.SMTPModel;
import se.obmevo.corbit.common.WorkflowSetupModel;
import se.obmevo.corbit.common.cargo.CargoServerModel;
import se.obmevo.corbit.common.googleAdManager.GAMServerModel;
import se.obmevo.corbit.common.portfolio.PortfolioServerModel;
import se.obmevo.corbit.common.xmp.XMPModel;
import se.obmevo.core.APropertyModel;
import se.obmevo.core.IPropertyModel;
import se.obmevo.core.LUtil;
import se.obmevo.external.IExternalTool;
import se.obmevo.fx.StageUtil;
import se.obmevo.fx.util.AlertUtil;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;
import se.obmevo.util.TextUtil;
import se.obmevo.www.LHttpNotification;

public class ServerBridge {

	private final static String DEFAULT_SERVLET = "http://127.0.0.1:1976/CorbitServlet";
	/**
	 * Milliseconds passed to createPost by post(). It limits only how long opening the connection
	 * may take, not how long the response may take to arrive.
	 */
	private final static int DEFAULT_CONNECTION_TIMEOUT = 10000;
	// An object answer may hold the product's own models and the plain Java values they carry, nothing else
	private final static ObjectInputFilter OBJECT_RESPONSE_FILTER = ObjectInputFilter.Config.createFilter("se.obmevo.**;java.lang.*;java.util.*;java.time.*;java.io.File;!*");

	//singleton
	private static ServerBridge minstance;

	/**
	 * Holds the servlet URL and is created lazily by servletProperty. sslProperty is bound to it,
	 * so changing it also switches between the plain and TLS clients.
	 */
	private StringProperty mpropServlet;
	private StringProperty mpropLocale;
	/**
	 * Sent as the "sid" parameter whenever it is non-empty, and an empty string means no session.
	 * It is written by the reader constructors from response headers and by setSUID.
	 */
	private StringProperty mpropSessionUID;
	/**
	 * This property is bound to the servlet URL, so calling set on it directly throws. Change the
	 * servlet URL instead.
	 */
	private BooleanProperty mpropSSL;

	/**
	 * Static, so every client built by createClient or createClientSsl, from any instance, draws
	 * connections from this single pool.
	 */
	private static PoolingHttpClientConnectionManager mcm;

	/**
	 * Reads the body of one response on its own daemon thread. postObjectResponse polls until the
	 * thread ends and then calls getResponse.
	 */
	private class ObjectResponseReader extends Thread{
		protected HttpResponse mresponse;
		protected Object mobjResponse;
		/**
		 * Stores the session id from the "SID" header right away, on the calling thread, before
		 * run starts.
		 */
		public ObjectResponseReader(HttpResponse response) {
			super("Server response object reader");
			setDaemon(true);
			mresponse = response;
			if(mresponse.getFirstHeader("SID") != null)
				setSUID(mresponse.getFirstHeader("SID").getValue());
		}
		/**
		 * Stays null until run has finished reading, and remains null if reading or deserializing
		 * fails.
		 */
		public Object getResponse() {
			return mobjResponse;
		}
		/**
		 * Uses the Content-Type to choose between reading the body as text and reading it as a
		 * serialized Java object.
		 */
		public void run() {
			ObjectInputStream input = null;
			Header header = null;
			String strContentType = "";
			boolean fString = false;
			// A missing Content-Type makes this lookup throw, which leaves fString false, so the
			// body is then treated as a serialized object. For example, "text/xml; charset=UTF-8"
			// is read as a String, while "application/octet-stream" is read as an object.
			try {
				header = mresponse.getEntity().getContentType();
				strContentType = header.getValue();
				fString = strContentType.startsWith("text");
			} catch (Exception e3) {
			}
			try {
				if(fString)
					mobjResponse = EntityUtils.toString(mresponse.getEntity());
				else {
					// Buffers the whole body in memory before deserializing it.
					input = new ObjectInputStream (new ByteArrayInputStream(EntityUtils.toByteArray(mresponse.getEntity())));
					// The filter has to be set before the first readObject, because
					// ObjectInputStream rejects it afterwards. A class that matches no allowed
					// pattern makes readObject throw; the catch below takes that, and mobjResponse
					// stays null.
					input.setObjectInputFilter(OBJECT_RESPONSE_FILTER);
					mobjResponse = input.readObject();
				}
				Thread.sleep(20);
				try {if(input != null) input.close();} catch (Exception e2) {e2.printStackTrace();}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			
			input = null;
			header = null;
			strContentType = null;
		}
	}

	/**
	 * Text counterpart of ObjectResponseReader, used by postRegularResponse and postJSONResponse.
	 * It takes the session id from the "suid" header.
	 */
	private class StringResponseReader extends Thread{
		private HttpResponse mresponse;
		private String mstrResponse;
		public StringResponseReader(String strRequest, HttpResponse response) {
			super("Server response string reader");
			setDaemon(true);
			mresponse = response;

			//update SID for this if still in place
			String strSUID = (mresponse != null && mresponse.getFirstHeader("suid") !=null) ? mresponse.getFirstHeader("suid").getValue() : null;
			if(strSUID != null && !strSUID.isEmpty())
				ServerBridge.this.setSUID(strSUID);
		}
		public String getResponse() {
			return mstrResponse;
		}
		/**
		 * A null response or a null entity gives "". A body without a declared charset is decoded
		 * as UTF-8. On a parse or I/O failure, mstrResponse stays null.
		 */
		public void run() {
			HttpEntity entity = mresponse == null ? null : mresponse.getEntity();

			try {
				mstrResponse = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
			} catch (ParseException | IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Every parameter becomes a text part declared as multipart/form-data with charset UTF-8, so
	 * that non-ASCII values arrive intact.
	 */
	protected static final void addHttpTextParameter(MultipartEntityBuilder entity, String strKey, String strValue) {
		entity.addTextBody(strKey, strValue, ContentType.create("multipart/form-data", "UTF-8"));
	}

	/**
	 * Builds the base map for a request: "r" always, "sid" only while a session exists, "l" only
	 * when a locale is set. For example, after a login that returned session "S" with no locale,
	 * the map is {r, sid}. Callers then add their own keys to the HashMap.
	 */
	protected Map<String, String> createCallParameters(String strRequestKey) {
		Map<String, String> mapParam = new HashMap<String, String>();

		mapParam.put("r", strRequestKey);

		if(getSUID().length() > 0)
			mapParam.put("sid", getSUID());

		if(getLocale().length() > 0)
			mapParam.put("l", getLocale());

		return mapParam;
	}

	/**
	 * A new client is built for each request, but all of them share the static pool.
	 */
	protected static HttpClient createClient() {
		return HttpClients.custom().setConnectionManager(getPoolingConnectionManager()).build();
	}

	/**
	 * TLS variant of createClient. The context is built without any trust material of its own, and
	 * the default hostname verifier checks that the certificate matches the host.
	 */
	protected static HttpClient createClientSsl() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		SSLContext sslContext = SSLContextBuilder.create().build();
		HostnameVerifier hostVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
		SSLConnectionSocketFactory connectionFactory = new SSLConnectionSocketFactory(sslContext, hostVerifier);
		return HttpClients.custom().setSSLSocketFactory(connectionFactory).setConnectionManager(getPoolingConnectionManager()).build();
	}

	/**
	 * Every request body is built in browser-compatible multipart mode with UTF-8 text.
	 */
	protected static final MultipartEntityBuilder createEntityBuilder() {
		MultipartEntityBuilder entity = MultipartEntityBuilder.create();

		entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

		entity.setCharset(Charset.forName("UTF-8"));
		return entity;
	}

	/**
	 * Reads the servlet URL at the moment of the call, so setServlet takes effect from the next
	 * request. Only the connect timeout is set; the other timeouts keep the client defaults.
	 */
	protected HttpPost createPost(int iConnectionTimeout) {
		HttpPost post = new HttpPost(servletProperty().get());

		RequestConfig requestConfig = null;
		// Set the timeout in milliseconds until a connection is established.
		requestConfig = RequestConfig.custom().setConnectTimeout(iConnectionTimeout).build();

		post.setConfig(requestConfig);
		return post;
	}

	/**
	 * Has the same shape as doLogin but uses the server-info request key. The credentials are
	 * optional, and the password is sent only after passing through StringUtil.encodePassword, as
	 * "ep".
	 */
	public CorbitServerResponse doCheckServerConnection(String strUserAccount, String strPassword) {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;

		//create call parameters
		mapParam = createCallParameters("api-getServerInfo");

		if(strUserAccount != null)
			mapParam.put("u", strUserAccount);
		if(strPassword != null)
			mapParam.put("ep", StringUtil.encodePassword(strPassword));

		response = postRegularResponse(mapParam);

		//clean up
		mapParam = null;
		return response;
	}

	@SuppressWarnings("unchecked")
	public <T extends IPropertyModel> void doDelete(ObservableList<T> lstData) {
		if(CorbitClientUtil.isReadOnly()) {
			AlertUtil.notification("", TextUtil.get("dialogTextReadOnlyUser")).showInformation();
			return;
		}

		List<T> lstDelete = new ArrayList<T>();
		lstDelete.addAll(lstData);

		for (IPropertyModel mod : lstDelete)
			doDelete((T) mod);

		lstDelete = null;
	}

	/**
	 * Only the first matching instanceof branch runs, so branch order decides how a model that has
	 * several of these types is handled. The local manager is changed only when the server returns
	 * result 0, and a model of any other type is ignored. For LiveWorkflowModel, the call uses the
	 * live model's VCID but removes the WorkflowSetupModel it wraps.
	 */
	public <T extends IPropertyModel> void doDelete(T model) {
		CorbitServerResponse responseServer = null;

		if(CorbitClientUtil.isReadOnly()) {
			AlertUtil.notification("", TextUtil.get("dialogTextReadOnlyUser")).showInformation();
			return;
		}

		if(model instanceof IPTCModel) {
			responseServer = doDeleteCustomizedIPTC(((IPTCModel)model).getVCID());
			if(responseServer.getResponseResult() == 0)
				CorbitClientUtil.getCustomIPTCManager().remove((IPTCModel)model);
		} else if(model instanceof XMPModel){
			responseServer = doDeleteCustomizedXMP(((XMPModel)model).getVCID());
			if(responseServer.getResponseResult() == 0)
				CorbitClientUtil.getCustomXMPManager().remove((XMPModel)model);
		} else if(model instanceof CargoServerModel){
			responseServer = doDeleteCargoServer(((CargoServerModel)model).getVCID());
			if(responseServer.getResponseResult() == 0)
				CorbitClientUtil.getCargoServerManager().remove((CargoServerModel)model);
		} else if(model instanceof GAMServerModel){
			responseServer = doDeleteGAMServer(((GAMServerModel)model).getVCID());
			if(responseServer.getResponseResult() == 0)
				CorbitClientUtil.getGAMServerManager().remove((GAMServerModel)model);
		} else if(model instanceof PortfolioServerModel){
			responseServer = doDeletePortfolioServer(((PortfolioServerModel)model).getVCID());
			if(responseServer.getResponseResult() == 0)
				CorbitClientUtil.getPortfolioServerManager().remove((PortfolioServerModel)model);
		} else if(model instanceof SMTPModel){
			responseServer = doDeleteSMTP(((SMTPModel)model).getVCID());
			if(responseServer.getResponseResult() == 0)
				CorbitClientUtil.getSMTPManager().remove((SMTPModel)model);
		} else if(model instanceof CorbitUserModel){
			responseServer = doDeleteUser(((CorbitUserModel)model).getVCID());
			if(responseServer.getResponseResult() == 0)
				CorbitClientUtil.getUserManager().remove((CorbitUserModel)model);
		} else if(model instanceof WorkflowSetupModel){
			responseServer = doDeleteWorkflow(((WorkflowSetupModel)model).getVCID());
			if(responseServer.getResponseResult() == 0)
				CorbitClientUtil.getWorkflowSetupManager().remove((WorkflowSetupModel)model);
		} else if(model instanceof LiveWorkflowModel){
			responseServer = doDeleteWorkflow(((LiveWorkflowModel)model).getVCID());
			if(responseServer.getResponseResult() == 0)
				CorbitClientUtil.getWorkflowSetupManager().remove(((LiveWorkflowModel)model).getWorkflowSetupModel());
		} else if(model instanceof BucketModel){
			responseServer = doDeleteSystemBucket(((BucketModel)model).getVCID());
			if(responseServer.getResponseResult() == 0)
				CorbitClientUtil.getSystemBucketManager().remove((BucketModel)model);
		} else if(model instanceof IWComponentModel){
			responseServer = doDeleteWComponent(((IWComponentModel)model).getVCID());
			if(responseServer.getResponseResult() == 0)
				CorbitClientUtil.getWComponentManager().remove((IWComponentModel)model);
		}

	}

	/**
	 * Every doDelete helper uses this shape: the endpoint key plus the model's VCID as "dataVCID",
	 * sent through postRegularResponse so that any server notifications are shown.
	 */
	private CorbitServerResponse doDeleteCargoServer(String strVCID) {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;

		//create call parameters
		mapParam = createCallParameters("api-deleteCargoServer");
		mapParam.put("dataVCID", strVCID);

		response = postRegularResponse(mapParam);

		//clean up
		mapParam = null;
		return response;
	}

	private CorbitServerResponse doDeleteCustomizedIPTC(String strVCID) {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;

		//create call parameters
		mapParam = createCallParameters("api-deleteIPTC");
		mapParam.put("dataVCID", strVCID);

		response = postRegularResponse(mapParam);

		//clean up
		mapParam = null;
		return response;
	}

	private CorbitServerResponse doDeleteCustomizedXMP(String strVCID) {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;

		//create call parameters
		mapParam = createCallParameters("api-deleteXMP");
		mapParam.put("dataVCID", strVCID);

		response = postRegularResponse(mapParam);

		//clean up
		mapParam = null;
		return response;
	}

	private CorbitServerResponse doDeleteGAMServer(String strVCID) {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;

		//create call parameters
		mapParam = createCallParameters("api-deleteGAMServer");
		mapParam.put("dataVCID", strVCID);

		response = postRegularResponse(mapParam);

		//clean up
		mapParam = null;
		return response;
	}

	private CorbitServerResponse doDeletePortfolioServer(String strVCID) {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;

		//create call parameters
		mapParam = createCallParameters("api-deletePortfolioServer");
		mapParam.put("dataVCID", strVCID);

		response = postRegularResponse(mapParam);

		//clean up
		mapParam = null;
		return response;
	}

	private CorbitServerResponse doDeleteSMTP(String strVCID) {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;

		//create call parameters
		mapParam = createCallParameters("api-deleteSMTP");
		mapParam.put("dataVCID", strVCID);

		response = postRegularResponse(mapParam);

		//clean up
		mapParam = null;
		return response;
	}

	private CorbitServerResponse doDeleteSystemBucket(String strVCID) {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;

		//create call parameters
		mapParam = createCallParameters("api-deleteSystemBucket");
		mapParam.put("dataVCID", strVCID);

		response = postRegularResponse(mapParam);

		//clean up
		mapParam = null;
		return response;
	}

	private CorbitServerResponse doDeleteUser(String strVCID) {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;

		//create call parameters
		mapParam = createCallParameters("api-deleteUser");
		mapParam.put("dataVCID", strVCID);

		response = postRegularResponse(mapParam);

		//clean up
		mapParam = null;
		return response;
	}

	private CorbitServerResponse doDeleteWComponent(String strVCID) {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;

		//create call parameters
		mapParam = createCallParameters("api-deleteWorkflowComponent");
		mapParam.put("dataVCID", strVCID);

		response = postRegularResponse(mapParam);

		//clean up
		mapParam = null;
		return response;
	}

	/**
	 * Serves both WorkflowSetupModel and LiveWorkflowModel deletes from doDelete.
	 */
	private CorbitServerResponse doDeleteWorkflow(String strVCID) {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;

		//create call parameters
		mapParam = createCallParameters("api-deleteWorkflow");
		mapParam.put("dataVCID", strVCID);

		response = postRegularResponse(mapParam);

		//clean up
		mapParam = null;
		return response;
	}

	/**
	 * Sends the IDs joined by commas; for example, [4, 9, 12] becomes "4,9,12".
	 */
	public CorbitServerResponse doDeleteWorkflowHandlers(List<Integer> lstWorkflowHandlerID) {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;

		//create call parameters
		mapParam = createCallParameters("api-deleteWorkflowHandlers");
		mapParam.put("databaseIDList", LUtil.join(lstWorkflowHandlerID, ","));

		response = postRegularResponse(mapParam);

		//clean up
		mapParam = null;
		return response;
	}

	/**
	 * Reads the XML response body. Each backupItem element becomes one item, named from its name
	 * attribute and holding the name attributes of its tableItem children. An item that fails to
	 * parse is logged and skipped, and the rest are kept.
	 */
	public List<SystemBackupItem> doGetSystemBackupItems() {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;
		List<SystemBackupItem> lstResult = new ArrayList<SystemBackupItem>();
		SystemBackupItem item = null;
		NodeList lstItem = null;
		NodeList lstTable = null;
		
		//create call parameters
		mapParam = createCallParameters("api-getSystemBackupItems");
		response = postRegularResponse(mapParam);
		
		try {
			lstItem = (NodeList) StringUtil.getXPathResult(response.getResponseBodyElement(), "//backupItem", null, XPathConstants.NODESET);
		} catch (XPathExpressionException | IllegalArgumentException e) {
			LogUtil.log(Level.SEVERE, "Could not parse restore items from server", e);
		}
		
		// If the first query failed, lstItem is null, the loop runs zero times, and an empty list
		// is returned.
		int iM = lstItem == null ? 0 : lstItem.getLength();
		for(int i = 0; i < iM; i++) {
			try {
				item = new SystemBackupItem();
				item.setName((String)StringUtil.getXPathResult((Element) lstItem.item(i), "./@name", null, XPathConstants.STRING));
				lstTable = (NodeList) StringUtil.getXPathResult((Element) lstItem.item(i), "./tableItem", null, XPathConstants.NODESET);
				int iTM = lstTable == null ? 0 : lstTable.getLength();
				for(int iT = 0; iT < iTM; iT++)
					item.tableItems().add((String)StringUtil.getXPathResult((Element) lstTable.item(iT), "./@name", null, XPathConstants.STRING));
				lstResult.add(item);
			} catch (XPathExpressionException | IllegalArgumentException e) {
				LogUtil.log(Level.SEVERE, "Could not parse restore item", e);
			}
		}
		
		mapParam = null;
		response = null;
		
		// The comparator is negated, so the order is reversed; for example, names a, c, b end up
		// as c, b, a.
		lstResult.sort(new Comparator<SystemBackupItem>() {
			@Override
			public int compare(SystemBackupItem arg0, SystemBackupItem arg1) {
				//Sort descending by name
				return -1 * arg0.getName().compareTo(arg1.getName());
			}
		});
		
		return lstResult;
	}

	
	/**
	 * Returns the raw response, and the caller parses the setup from its body.
	 */
	public CorbitServerResponse doGetSystemSetup() throws TransformerException, IOException {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;

		//create call parameters
		mapParam = createCallParameters("api-getSystemSetup");
		response = postRegularResponse(mapParam);

		mapParam = null;
		return response;
	}

	/**
	 * Does not store the session itself: StringResponseReader takes it from the "suid" header, and
	 * from then on createCallParameters sends it as "sid".
	 */
	public CorbitServerResponse doLogin(String strUserAccount, String strPassword) {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;

		//create call parameters
		mapParam = createCallParameters("api-login");

		if(strUserAccount != null)
			mapParam.put("u", strUserAccount);
		if(strPassword != null)
			mapParam.put("ep", StringUtil.encodePassword(strPassword));

		response = postRegularResponse(mapParam);

		mapParam = null;
		return response;
	}

	/**
	 * Only forgets the local session id; nothing is sent to the server.
	 */
	public void doLogout() {
		setSUID(null);
	}

	/**
	 * Returns true only when the server answers with HTTP 302. Any other status, or a failed post,
	 * gives false.
	 */
	public boolean doPing() {
		Map<String, String> mapParam = null;
		HttpResponse response = null;

		//create call parameters
		mapParam = createCallParameters("api-ping");

		try {
			response = post(mapParam);
		} catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
			CorbitClient.debug("Could not ping server", e);
		}
		
		mapParam = null;

		// The status line is already held in memory, so it can still be read after closing, and
		// closing first returns the connection to the pool.
		if(response instanceof CloseableHttpResponse)
			try {((CloseableHttpResponse)response).close();} catch (IOException e) {}

		if(response != null && response.getStatusLine().getStatusCode() == 302)
			return true;

		return false;
	}

	/**
	 * Success means HTTP 200, whatever notifications the body carries. The table names are sent
	 * joined by commas as "tableList".
	 */
	public boolean doRestoreSystemBackup(String strName, List<String> lstTable) {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;

		//create call parameters
		mapParam = createCallParameters("api-restoreSystemBackup");
		mapParam.put("itemID", strName);
		mapParam.put("tableList", StringUtil.join(lstTable, ","));
		
		response = postRegularResponse(mapParam);

		mapParam = null;

		if(response != null && response.getHttpResponse().getStatusLine().getStatusCode() == 200)
			return true;

		return false;
	}

	/**
	 * A read-only user gets a notice, and the method returns null. So does a model of an unmatched
	 * type, so callers must handle null. checkModelProperties runs for every model before its XML
	 * is built.
	 */
	public <T extends IPropertyModel> CorbitServerResponse doSave(T model) throws TransformerException, IOException {

		if(CorbitClientUtil.isReadOnly()) {
			AlertUtil.notification("", TextUtil.get("dialogTextReadOnlyUser")).showInformation();
			return null;
		}

		//start by fixing properties
		model.checkModelProperties();

		if(model instanceof IPTCModel) {
			return doSaveCustomizedIPTC((IPTCModel)model);
		} else if(model instanceof XMPModel) {
			return doSaveCustomizedXMP((XMPModel)model);
		} else if(model instanceof CargoServerModel) {
			return doSaveCargoServer((CargoServerModel)model);
		} else if(model instanceof GAMServerModel) {
			return doSaveGAMServer((GAMServerModel)model);
		} else if(model instanceof PortfolioServerModel) {
			return doSavePortfolioServer((PortfolioServerModel)model);
		} else if(model instanceof SMTPModel) {
			return doSaveSMTP((SMTPModel)model);
		} else if(model instanceof CorbitUserModel) {
			return doSaveUser((CorbitUserModel)model);
		} else if(model instanceof WorkflowSetupModel) {
			return doSaveWorkflow((WorkflowSetupModel)model);
		} else if(model instanceof LiveWorkflowModel) {
			return doSaveWorkflow(((LiveWorkflowModel)model).getWorkflowSetupModel());
		} else if(model instanceof BucketModel) {
			return doSaveSystemBucket((BucketModel)model);
		} else if(model instanceof IWComponentModel) {
			return doSaveWComponent((IWComponentModel)model);
		}

		return null;
	}

	/**
	 * Every doSave helper sends the model's XML, run through StringUtil.formatXML, as "dataXML"
	 * under its own endpoint key.
	 */
	private CorbitServerResponse doSaveCargoServer(CargoServerModel mod) throws TransformerException, IOException {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;

		//create call parameters
		mapParam = createCallParameters("api-saveCargoServer");

		mapParam.put("dataXML", StringUtil.formatXML(mod.toXML()));

		response = postRegularResponse(mapParam);

		mapParam = null;
		return response;
	}

	private CorbitServerResponse doSaveCustomizedIPTC(IPTCModel mod) throws TransformerException, IOException {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;

		//create call parameters
		mapParam = createCallParameters("api-saveIPTC");

		mapParam.put("dataXML", StringUtil.formatXML(mod.toXML()));

		response = postRegularResponse(mapParam);

		mapParam = null;
		return response;
	}

	private CorbitServerResponse doSaveCustomizedXMP(XMPModel mod) throws TransformerException, IOException {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;

		//create call parameters
		mapParam = createCallParameters("api-saveXMP");

		mapParam.put("dataXML", StringUtil.formatXML(mod.toXML()));

		response = postRegularResponse(mapParam);

		mapParam = null;
		return response;
	}

	/**
	 * Sends the tool's ID as well, so that the server knows which integration the setup XML
	 * belongs to.
	 */
	public CorbitServerResponse doSaveExternalToolSetup(IExternalTool mod) throws TransformerException, IOException {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;

		//create call parameters
		mapParam = createCallParameters("api-saveIntegrationToolSetup");

		mapParam.put("toolID", mod.getExternalToolID());
		mapParam.put("dataXML", StringUtil.formatXML(mod.getSetupXML()));

		response = postRegularResponse(mapParam);

		mapParam = null;
		return response;
	}

	private CorbitServerResponse doSaveGAMServer(GAMServerModel mod) throws TransformerException, IOException {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;

		//create call parameters
		mapParam = createCallParameters("api-saveGAMServer");

		mapParam.put("dataXML", StringUtil.formatXML(mod.toXML()));

		response = postRegularResponse(mapParam);

		mapParam = null;
		return response;
	}

	private CorbitServerResponse doSavePortfolioServer(PortfolioServerModel mod) throws TransformerException, IOException {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;

		//create call parameters
		mapParam = createCallParameters("api-savePortfolioServer");

		mapParam.put("dataXML", StringUtil.formatXML(mod.toXML()));

		response = postRegularResponse(mapParam);

		mapParam = null;
		return response;
	}

	private CorbitServerResponse doSaveSMTP(SMTPModel mod) throws TransformerException, IOException {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;

		//create call parameters
		mapParam = createCallParameters("api-saveSMTP");

		mapParam.put("dataXML", StringUtil.formatXML(mod.toXML()));

		response = postRegularResponse(mapParam);

		mapParam = null;
		return response;
	}

	private CorbitServerResponse doSaveUser(CorbitUserModel mod) throws TransformerException, IOException {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;

		//create call parameters
		mapParam = createCallParameters("api-saveUser");

		mapParam.put("dataXML", StringUtil.formatXML(mod.toXML()));

		response = postRegularResponse(mapParam);

		mapParam = null;
		return response;
	}

	private CorbitServerResponse doSaveWorkflow(WorkflowSetupModel mod) throws TransformerException, IOException {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;

		//create call parameters
		mapParam = createCallParameters("api-saveWorkflow");

		mapParam.put("dataXML", StringUtil.formatXML(mod.toXML()));

		response = postRegularResponse(mapParam);

		mapParam = null;
		return response;
	}

	/**
	 * Each entry is sent as its own parameter. An entry keyed "r", "sid" or "l" would replace the
	 * base value set by createCallParameters.
	 */
	public CorbitServerResponse doSaveServerConfigValue(Map<String, String> mapIDValue) {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;

		//create call parameters
		mapParam = createCallParameters("api-saveServerConfigValues");

		for(String strKey : mapIDValue.keySet())
			mapParam.put(strKey, mapIDValue.get(strKey));

		response = postRegularResponse(mapParam);

		mapParam = null;
		return response;
	}

	private CorbitServerResponse doSaveSystemBucket(BucketModel mod) throws TransformerException, IOException {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;

		//create call parameters
		mapParam = createCallParameters("api-saveSystemBucket");

		mapParam.put("dataXML", StringUtil.formatXML(mod.toXML()));

		response = postRegularResponse(mapParam);

		mapParam = null;
		return response;
	}

	private CorbitServerResponse doSaveWComponent(IWComponentModel mod) throws TransformerException, IOException {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;

		//create call parameters
		mapParam = createCallParameters("api-saveWorkflowComponent");

		mapParam.put("dataXML", StringUtil.formatXML(mod.toXML()));

		response = postRegularResponse(mapParam);

		mapParam = null;
		return response;
	}

	/**
	 * The request key has no "api-" prefix. Notifications are built and logged but not shown,
	 * because fDisplayNotifications is false.
	 */
	public CorbitServerResponse doSendTestEmail(SMTPModel smtp, String strEmail) throws TransformerException, IOException {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;

		//create call parameters
		mapParam = createCallParameters("sendTestEmail");

		mapParam.put("smtp", StringUtil.formatXML(smtp.toXML()));
		mapParam.put("e", strEmail);

		response = postRegularResponse(mapParam, false);

		mapParam = null;
		return response;
	}

	/**
	 * Posts on a new thread and returns at once, so the caller gets no result. Any warnings or
	 * errors still reach the user, because postRegularResponse shows them through
	 * Platform.runLater.
	 */
	public void doSetWorkflowRunning(String strWorkflowVCID, boolean fRun) {
		if(CorbitClientUtil.isReadOnly()) {
			AlertUtil.notification("", TextUtil.get("dialogTextReadOnlyUser")).showInformation();
			return;
		}

		new Thread(()->{
			Map<String, String> mapParam = null;
			CorbitServerResponse response = null;

			//create call parameters
			mapParam = createCallParameters("api-setWorkflowRunningState");
			mapParam.put("dataVCID", strWorkflowVCID);
			mapParam.put("stateRun", fRun ? "true" : "false");
			response = postRegularResponse(mapParam);
			mapParam = null;
		}).start();
	}

	/**
	 * "complete" is sent as the text "true" or "false".
	 */
	public CorbitServerResponse doSystemBackup(boolean fComplete) {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;

		//create call parameters
		mapParam = createCallParameters("api-systemBackup");
		mapParam.put("complete", fComplete ? "true" : "false");
		response = postRegularResponse(mapParam);

		mapParam = null;
		return response;
	}

	/**
	 * A null license is sent as an empty string.
	 */
	public CorbitServerResponse doUpdateLicense(String strLicense) {
		Map<String, String> mapParam = null;
		CorbitServerResponse response = null;

		//create call parameters
		mapParam = createCallParameters("api-updateLicense");
		mapParam.put("license", (strLicense == null  ? "" : strLicense));
		response = postRegularResponse(mapParam);

		mapParam = null;
		return response;
	}

	/**
	 * Created on the first call. Every caller of this method then shares the same servlet URL,
	 * locale and session.
	 */
	public static ServerBridge getCommonInstance() {
		if(minstance == null)
			minstance = new ServerBridge();
		return minstance;
	}

	/**
	 * Starts from the "installerLocale" user preference and falls back to an empty string, in
	 * which case no "l" parameter is sent.
	 */
	public String getLocale() {
		return localeProperty().get();
	}

	/**
	 * Created on first use with a limit of 200 connections in total and 40 per route, and shared
	 * from then on.
	 */
	private static PoolingHttpClientConnectionManager getPoolingConnectionManager() {
		if(mcm == null) {
			mcm = new PoolingHttpClientConnectionManager();

			// Increase max total connection to 200
			mcm.setMaxTotal(200);
			// Increase default max connection per route to 40
			mcm.setDefaultMaxPerRoute(40);
		}

		return mcm;
	}

	public String getServlet() {
		return servletProperty().get();
	}

	private String getSUID() {
		return sessionUIDProperty().get();
	}

	/**
	 * Sends the model's database ID as text and reads the events from the JSON "dataList" array. A
	 * failed call or a missing array gives an empty list.
	 */
	public List<HandlingEvent> loadHandlingEvents(HandlingTransferModel mod) {
		Map<String, String> mapParam = null;
		JSONObject json = null;
		List<HandlingEvent> lst = new ArrayList<HandlingEvent>();

		//create call parameters
		mapParam = createCallParameters("api-getHandleEvents");
		mapParam.put("handlerDBID", mod.getDatabaseID() + "");

		json = postJSONResponse(mapParam);

		if(json != null && json.has("dataList")) {
			JSONArray rgHandler = json.getJSONArray("dataList");
			int iM = rgHandler.length();
			for(int i = 0; i < iM; i++)
				lst.add(HandlingEvent.fromJSON(rgHandler.getJSONObject(i)));
		}

		mapParam = null;

		return lst;
	}

	/**
	 * "loadHandled" is false, so the server sends the current handlers. When mod is given,
	 * totalCount and fetchedCount are written into it, and each falls back to the list size when
	 * the JSON lacks it; for example, three handlers and no counts give "3" for both.
	 */
	public List<HandlingTransferModel> loadWorkflowCurrentHandlers(String strWorkflowVCID, APropertyModel mod) {
		Map<String, String> mapParam = null;
		JSONObject json = null;
		List<HandlingTransferModel> lst = new ArrayList<HandlingTransferModel>();

		mapParam = createCallParameters("api-loadWorkflowObjectDetails");
		mapParam.put("wVCID", strWorkflowVCID);
		mapParam.put("loadHandled", "false");

		json = postJSONResponse(mapParam);

		if(json != null && json.has("handlers")) {
			JSONArray rgHandler = json.getJSONArray("handlers");
			int iM = rgHandler.length();
			for(int i = 0; i < iM; i++)
				lst.add(HandlingTransferModel.fromJSON(rgHandler.getJSONObject(i)));
		}

		if(mod != null && json != null) {
			mod.setModelProperty("totalCount", json.optInt("totalCount", lst.size()) + "", true);
			mod.setModelProperty("fetchedCount", json.optInt("fetchedCount", lst.size()) + "", true);
		}

		mapParam = null;

		return lst;
	}

	/**
	 * Uses the same request as loadWorkflowCurrentHandlers, with "loadHandled" true, a limit, and
	 * an optional time window. Each bound is sent with its pattern so that the server can parse
	 * it, and a null bound is simply left out.
	 */
	public List<HandlingTransferModel> loadWorkflowHandledHandlers(
			String strWorkflowVCID, 
			LocalDateTime dateFrom, 
			LocalDateTime dateTo, 
			int iLimitHandled,
			APropertyModel mod) {


		Map<String, String> mapParam = null;
		JSONObject json = null;
		List<HandlingTransferModel> lst = new ArrayList<HandlingTransferModel>();

		mapParam = createCallParameters("api-loadWorkflowObjectDetails");
		mapParam.put("wVCID", strWorkflowVCID);
		mapParam.put("limit", iLimitHandled + "");
		mapParam.put("loadHandled", "true");

		if(dateFrom != null) {
			mapParam.put("timeFrom", dateFrom.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
			mapParam.put("timeFromFormat", "yyyy-MM-dd HH:mm:ss");
		}

		if(dateTo != null) {
			mapParam.put("timeTo", dateTo.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
			mapParam.put("timeToFormat", "yyyy-MM-dd HH:mm:ss");
		}

		json = postJSONResponse(mapParam);

		if(json != null && json.has("handlers")) {
			JSONArray rgHandler = json.getJSONArray("handlers");
			int iM = rgHandler.length();
			for(int i = 0; i < iM; i++)
				lst.add(HandlingTransferModel.fromJSON(rgHandler.getJSONObject(i)));
		}

		if(mod != null && json != null) {
			mod.setModelProperty("totalCount", json.optInt("totalCount", lst.size()) + "", true);
			mod.setModelProperty("fetchedCount", json.optInt("fetchedCount", lst.size()) + "", true);
		}

		mapParam = null;

		return lst;
	}

	/**
	 * Created lazily. The preference is read only once, when the property is first made.
	 */
	protected StringProperty localeProperty() {
		if(mpropLocale == null) {
			mpropLocale = new SimpleStringProperty(this, "locale", Preferences.userNodeForPackage(ServerBridge.class).get("installerLocale", ""));
		}

		return mpropLocale;
	}

	/**
	 * Chooses the client, puts every map entry into the multipart body, and executes the request.
	 * Errors while creating the TLS client reach the caller, but a failed execution is only
	 * logged, and null is returned. A parameter whose part cannot be built is skipped, and the
	 * others are still sent.
	 */
	protected HttpResponse post(Map<String, String> mapParam) throws ClientProtocolException, IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		Iterator<String> enmParam = null;
		MultipartEntityBuilder entity = null;
		String strKey = null;
		HttpEntity entityFinal = null;
		HttpClient client = null;
		HttpPost method = createPost(DEFAULT_CONNECTION_TIMEOUT);
		HttpResponse responseHttp = null;

		// Decided on every call, so a switch of the servlet to https applies from the next
		// request.
		client = sslProperty().get() ? createClientSsl() : createClient();

		//add call parameters
		entity = createEntityBuilder();

		enmParam = mapParam == null ? null : mapParam.keySet().iterator();
		while(enmParam != null && enmParam.hasNext()) {
			strKey = enmParam.next();
			try {
				addHttpTextParameter(entity, strKey, mapParam.get(strKey));
			} catch (Exception e) {
			}
		}

		//build call
		entityFinal = entity.build();
		method.setEntity(entityFinal);

		//do call
		try {
			responseHttp = client.execute(method);
		} catch (Exception e) {
			CorbitClient.debug("Could not execute " + (mapParam == null ? "" : mapParam.get("r")), e);
		}

		//clean up
		enmParam = null;
		entity = null;
		strKey = null;
		entityFinal = null;
		client = null;
		method = null;

		return responseHttp;
	}

	/**
	 * Parses the body as a JSON object and returns null on any failure. For example, a failed post
	 * gives a null response, the reader turns that into "", and parsing "" throws, so the result
	 * is null. A non-200 status is only logged; the body is still parsed.
	 */
	protected JSONObject postJSONResponse(Map<String, String> mapParam) {
		HttpResponse responseHttp = null;
		StringResponseReader reader = null;
		JSONObject json = null;

		try {
			responseHttp = post(mapParam);
			//read response in a separate thread
			reader = new StringResponseReader(mapParam.get("r"), responseHttp);
			reader.start();

			//wait for the result
			do {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {}
			} while(reader != null && reader.isAlive());

			json = reader == null ? null : new JSONObject(reader.getResponse());

			// Monitor/log status
			if (responseHttp!=null && responseHttp.getStatusLine().getStatusCode() != 200) {
				StringBuffer str = new StringBuffer("Posted " + mapParam.get("r"));
				str.append("\n\tResponse: " + responseHttp.getStatusLine().getStatusCode());
				CorbitClient.debug(str.toString());
				str = null;
			}
		} catch (Exception e) {
			CorbitClient.debug("Could not post " + mapParam.get("r"), e);
		} finally {
			// Closing in finally returns the connection to the shared pool even when reading or
			// parsing failed.
			try {
				// Utilizing connection pooling
				if (responseHttp != null && responseHttp instanceof CloseableHttpResponse)
					((CloseableHttpResponse)responseHttp).close();
			} catch (Exception e) {}
		}

		//clean up
		responseHttp = null;
		reader = null;

		return json;
	}

	/**
	 * Returns a String for text content types, a deserialized object otherwise, and null if the
	 * post fails or reading fails. When no reader could be started, the loop exits after one
	 * sleep.
	 */
	protected Object postObjectResponse(Map<String, String> mapParam) {
		HttpResponse responseHttp = null;
		ObjectResponseReader reader = null;
		Object responseObject = null;

		try {
			try {
				responseHttp = post(mapParam);
				//read response in a separate thread
				reader = new ObjectResponseReader(responseHttp);
				reader.start();
			} catch (IOException | KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
				CorbitClient.debug("Could not post " + mapParam.get("r"), e);
			}

			//wait for the result
			do {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {}
			} while(reader != null && reader.isAlive());

			responseObject = reader == null ? null : reader.getResponse();
		}finally {
			try {
				// Utilizing connection pooling
				if (responseHttp != null && responseHttp instanceof CloseableHttpResponse)
					((CloseableHttpResponse)responseHttp).close();
			} catch (Exception e) {}
		}

		//clean up
		responseHttp = null;
		reader = null;

		return responseObject;
	}

	/**
	 * Shows server notifications to the user; use the two-argument form to only log them.
	 */
	protected CorbitServerResponse postRegularResponse(Map<String, String> mapParam) {
		return postRegularResponse(mapParam, true);
	}

	/**
	 * Wraps the HTTP response and its body in a CorbitServerResponse. When it carries warnings or
	 * errors, every notification is logged, and one alert is built for each notification of type
	 * 1, 2 or 3. Returns null if anything throws. For example, one type-2 note on "api-saveUser"
	 * logs "Posted api-saveUser", then "ERROR", the title and the message, and shows an error
	 * dialog.
	 */
	protected CorbitServerResponse postRegularResponse(Map<String, String> mapParam, boolean fDisplayNotifications) {
		HttpResponse responseHttp = null;
		StringResponseReader reader = null;
		CorbitServerResponse responseApp = null;

		try {
			responseHttp = post(mapParam);
			//read response in a separate thread
			reader = new StringResponseReader(mapParam.get("r"), responseHttp);
			reader.start();

			//wait for the result
			do {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {}
			} while(reader != null && reader.isAlive());

			responseApp = new CorbitServerResponse(responseHttp, reader == null ? null : reader.getResponse());

			if(responseApp.hasWarningOrError()) {
				List<LHttpNotification> lstNotifications = responseApp.getResponseNotifications();
				// Alerts must be created on the JavaFX thread, so this runs later. The method
				// returns without waiting for the dialogs to appear.
				Platform.runLater(()->{
					Alert alert = null;
					StringBuffer str = new StringBuffer("Posted " + mapParam.get("r"));
					for(LHttpNotification note : lstNotifications) {
						str.append("\n\t");
						switch (note.getType()) {
						case 1:
							str.append("WARNING");
							alert = new Alert(Alert.AlertType.WARNING, note.getMessage(), ButtonType.OK);
							break;
						case 2:
							str.append("ERROR");
							alert = new Alert(Alert.AlertType.ERROR, note.getMessage(), ButtonType.OK);
							break;
						case 3:
							str.append("INFO");
							alert = new Alert(Alert.AlertType.INFORMATION, note.getMessage(), ButtonType.OK);
							break;
						default:
							alert = null;
							break;
						}
						str.append(" " + note.getTitle());
						str.append("\n\t\t" + note.getMessage());

						// Notes of any other type are still in the log text but get no dialog.
						if(alert == null)
							continue;

						alert.setHeaderText("");
						alert.setTitle(note.getTitle());
						// Owned by the primary stage, so the alert stays with the main window.
						alert.initOwner(StageUtil.getPrimaryStage());
						if(fDisplayNotifications)
							alert.show();

					}

					CorbitClient.debug(str.toString());

					str = null;
				});
			}
		} catch (Exception e) {
			CorbitClient.debug("Could not post " + mapParam.get("r"), e);
		} finally {
			try {
				// Utilizing connection pooling
				if (responseHttp != null && responseHttp instanceof CloseableHttpResponse)
					((CloseableHttpResponse)responseHttp).close();
			} catch (Exception e) {}
		}

		//clean up
		responseHttp = null;
		reader = null;

		return responseApp;
	}

	/**
	 * Created lazily and starts empty, meaning no session.
	 */
	protected StringProperty sessionUIDProperty() {
		if(mpropSessionUID == null) {
			mpropSessionUID = new SimpleStringProperty(this, "session UID", "");
		}

		return mpropSessionUID;
	}

	protected StringProperty servletProperty() {
		if(mpropServlet == null) {
			mpropServlet = new SimpleStringProperty(this, "servlet", DEFAULT_SERVLET);
		}

		return mpropServlet;
	}

	public void setServlet(String strServlet) {
		servletProperty().set(strServlet);
	}

	/**
	 * Null is stored as "" so that the length checks in createCallParameters can read it without a
	 * null check; doLogout relies on this.
	 */
	private void setSUID(String strSID) {
		sessionUIDProperty().set(strSID == null ? "" : strSID);
	}

	public BooleanProperty sslProperty() {
		if(mpropSSL == null) {
			mpropSSL = new SimpleBooleanProperty(this, "ssl", false);
			mpropSSL.bind(Bindings.createBooleanBinding(()-> {
				return servletProperty().get().toLowerCase().startsWith("https://");
			}, servletProperty()));

		}

		return mpropSSL;
	}
}

/*
 * Collects the settings of one REST call and sends it with Apache HttpClient. The constructor
 * fixes address, verb and charset; headers, parameters, files and a JSON body are added before
 * call. call builds the request through createRequest, which gives POST and PUT to withBody and
 * every other type to withQuery, then adds the headers, runs the request and puts status and body
 * text into a map. The lists keep everything added, so a second call sends it all again.
 */
package se.obmevo.restapi;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import se.obmevo.corbit.common.HandlingModel;

/**
 * One call to a REST endpoint. GET and DELETE send the parameters in the query; POST and PUT send
 * a JSON body when one is set, else the parameters and files as a multipart form.
 */
public class RESTConnection {
	private String					mstrURI;
	private RESTCallType			mtype;
	private Charset					mcharset;
	private JSONObject				mjson;
	private List<RESTParameter>		mlstParameter	= new ArrayList<>();
	private List<RESTFileParameter>	mlstFile		= new ArrayList<>();
	private List<RESTHeader>		mlstHeader		= new ArrayList<>();

	public RESTConnection(String strURI, RESTCallType type, Charset charset) {
		mstrURI = strURI;
		mtype = type;
		// The charset serves the JSON body, the multipart parts and, when the response names none,
		// the response text.
		mcharset = charset == null ? StandardCharsets.UTF_8 : charset;
	}

	public void addFiles(List<RESTFileParameter> lst) {
		mlstFile.addAll(lst);
	}

	public void addHeader(RESTHeader header) {
		mlstHeader.add(header);
	}

	public void addParameter(RESTParameter param) {
		mlstParameter.add(param);
	}

	public void addParameters(List<RESTParameter> lst) {
		mlstParameter.addAll(lst);
	}

	/**
	 * Makes the call and returns what came back under "response.code", "response.reason" and
	 * "response.raw"; a failure is returned under "response.exception" instead of thrown.
	 */
	public Map<String, Object> call(int iTimeout, HandlingModel handler) {
		Map<String, Object> map = new HashMap<>();
		// One value, in milliseconds, bounds both connecting and waiting for data.
		RequestConfig config = RequestConfig.custom().setConnectTimeout(iTimeout).setSocketTimeout(iTimeout).build();

		// A new client per call; closing it also releases its connections.
		try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build()) {
			HttpRequestBase request = createRequest();

			for (RESTHeader header : mlstHeader)
				request.addHeader(header.getName(), header.getValue());
			if (handler != null)
				handler.log(Level.FINER, mtype.getValue() + " " + request.getURI());

			// The body is read into a string before the response closes; no entity stores "".
			try (CloseableHttpResponse response = client.execute(request)) {
				map.put("response.code", response.getStatusLine().getStatusCode());
				map.put("response.reason", response.getStatusLine().getReasonPhrase());
				map.put("response.raw", response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), mcharset));
			}
		} catch (Exception e) {
			// Any failure lands here, from a bad URI to a timeout; if reading the body failed,
			// code and reason are already in the map, so callers check response.exception first.
			if (handler != null)
				handler.log(Level.WARNING, "REST call to " + mstrURI + " failed", e);
			map.put("response.exception", e);
		}
		return map;
	}

	private HttpRequestBase createRequest() throws URISyntaxException {
		// NONE falls to the default branch and is sent as GET.
		switch (mtype) {
		case POST:
			return withBody(new HttpPost(mstrURI));
		case PUT:
			return withBody(new HttpPut(mstrURI));
		case DELETE:
			return new HttpDelete(withQuery());
		default:
			return new HttpGet(withQuery());
		}
	}

	public String getURI() {
		return mstrURI;
	}

	public void setJsonRequest(JSONObject json) {
		mjson = json;
	}

	private HttpRequestBase withBody(HttpEntityEnclosingRequestBase request) {
		// A set JSON object wins: the parameters and files are then not sent.
		if (mjson != null) {
			request.setEntity(new StringEntity(mjson.toString(), ContentType.APPLICATION_JSON.withCharset(mcharset)));
		} else {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create().setCharset(mcharset);

			for (RESTParameter param : mlstParameter)
				builder.addTextBody(param.getKey(), param.getValue(), ContentType.create(param.getMimeType(), mcharset));
			// Each file goes as a binary part under its key, with the file's own name as filename.
			for (RESTFileParameter param : mlstFile)
				builder.addBinaryBody(param.getKey(), param.getFile(), ContentType.DEFAULT_BINARY, param.getFile().getName());
			request.setEntity(builder.build());
		}
		return request;
	}

	private URI withQuery() throws URISyntaxException {
		// Parameters are appended to any query already in the address, e.g. ?a=1 plus b gives
		// ?a=1&b=...; files are not sent with GET or DELETE.
		URIBuilder builder = new URIBuilder(mstrURI);

		for (RESTParameter param : mlstParameter)
			builder.addParameter(param.getKey(), param.getValue());
		return builder.build();
	}
}

/*
 * Sends requests to a Cargo server and turns its XML answers into results and system data. setData
 * must run first, since every request goes to the URL it builds. doLogin then stores the session
 * ID, and call adds it to each later request until doLogoutAsync clears it. All requests go
 * through call, which throws on a failed answer. callLogged wraps it so that the do methods log
 * the failure and report it through their result; the login, lookup and update-file calls let the
 * IOException through instead.
 */
package se.obmevo.corbit.common.cargo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.obmevo.IFileItem;
import se.obmevo.cargo.CargoServerResponse;
import se.obmevo.cargo.system.MetadataModel;
import se.obmevo.cargo.system.MetadataModelVarchar;
import se.obmevo.cargo.system.Profile;
import se.obmevo.cargo.system.Status;
import se.obmevo.core.SystemData;

/**
 * Talks to a Cargo server: each request is an HTTP POST of a multipart form whose "cargoRequest"
 * field names the call, and each answer is XML (see CargoServerResponse). A login gives the
 * session ID ("suid") that the later calls send.
 */
public class CargoUtil {
	private String	mstrURL;
	/**
	 * Session ID from the last good login, or null when none. call sends it as "suid" only while
	 * it is set.
	 */
	private String	mstrSUID;
	/**
	 * Optional; without it, log drops messages.
	 */
	private Logger	mlogger;

	/**
	 * The key files and page size are not used by the Cargo calls.
	 */
	public CargoUtil(File filePrivateKey, File filePublicKey, int iPageSize) {
	}

	/**
	 * Adds one text field per entry, named by prefix and metadata ID, so ID 12 with prefix
	 * "jobMeta-" becomes field "jobMeta-12". A null map adds nothing.
	 */
	private static void addMeta(MultipartEntityBuilder entity, String strPrefix, Map<Integer, String> mapMeta) {
		if (mapMeta != null) {
			for (Map.Entry<Integer, String> entry : mapMeta.entrySet())
				text(entity, strPrefix + entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Each call builds and closes its own HTTP client, with a 15 s connect timeout and a 120 s
	 * socket timeout. The request name and the session ID are added last, after the caller's
	 * fields.
	 */
	private CargoServerResponse call(String strRequest, MultipartEntityBuilder entity) throws IOException {
		RequestConfig config = RequestConfig.custom().setConnectTimeout(15000).setSocketTimeout(120000).build();
		HttpPost method = new HttpPost(mstrURL);

		text(entity, "cargoRequest", strRequest);
		if (mstrSUID != null)
			text(entity, "suid", mstrSUID);
		method.setEntity(entity.build());
		log(Level.FINER, "Cargo call " + strRequest + " to " + mstrURL);
		try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build();
				CloseableHttpResponse response = client.execute(method)) {
			// An answer without a body is parsed as an empty string, so the error comes from
			// CargoServerResponse and is not a null entity.
			String strXML = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			CargoServerResponse responseCargo = new CargoServerResponse(strXML);

			// The server's own verdict decides, not the HTTP status. The status code is only put
			// into the exception message.
			if (!responseCargo.isOk())
				throw new IOException("Cargo call " + strRequest + " failed (" + response.getStatusLine().getStatusCode() + "): " + responseCargo.getMessage());
			return responseCargo;
		}
	}

	/**
	 * Calls and reports failure by the result alone: false, after logging why.
	 */
	private CargoServerResponse callLogged(String strRequest, MultipartEntityBuilder entity) {
		// On failure the result is null, which each caller turns into false, -1 or nothing.
		try {
			return call(strRequest, entity);
		} catch (IOException e) {
			log(Level.WARNING, "Cargo call " + strRequest + " failed", e);
			return null;
		}
	}

	public boolean doAddFileToJob(IFileItem item, int iJobID, int iStatusID, String strLocation, Map<Integer, String> mapJobMeta, Map<Integer, String> mapFileMeta) {
		MultipartEntityBuilder entity = MultipartEntityBuilder.create();

		text(entity, "jobID", String.valueOf(iJobID));
		text(entity, "statusID", String.valueOf(iStatusID));
		text(entity, "location", strLocation);
		addMeta(entity, "jobMeta-", mapJobMeta);
		addMeta(entity, "fileMeta-", mapFileMeta);
		// The item's local file goes up under its own file name, after the text fields.
		entity.addBinaryBody("file", item.getLocalFile(), ContentType.DEFAULT_BINARY, item.getLocalFile().getName());
		return callLogged("cargoAddFileToJob", entity) != null;
	}

	public boolean doAttachFileToFile(String strFileName, String strAttachmentPath, String strAttachmentName) {
		MultipartEntityBuilder entity = MultipartEntityBuilder.create();
		File file = new File(strAttachmentPath);

		// A missing path or a directory is rejected before any request is sent.
		if (!file.isFile()) {
			log(Level.WARNING, "No attachment file " + strAttachmentPath, null);
			return false;
		}
		text(entity, "fileName", strFileName);
		text(entity, "attachmentName", strAttachmentName);
		entity.addBinaryBody("attachment", file, ContentType.DEFAULT_BINARY, file.getName());
		return callLogged("cargoAttachFileToFile", entity) != null;
	}

	/**
	 * Returns the new job's ID, or -1 when the job could not be created.
	 */
	public int doCreateJob(int iProfileID, boolean fEmptyJob, boolean fCollectAttachments, Map<Integer, String> mapJobMeta, List<IFileItem> lstFile) {
		MultipartEntityBuilder entity = MultipartEntityBuilder.create();
		CargoServerResponse response;

		text(entity, "profileID", String.valueOf(iProfileID));
		addMeta(entity, "jobMeta-", mapJobMeta);
		// Files are numbered from 1, so two items are sent as "file1" and "file2".
		for (int i = 0; i < lstFile.size(); i++)
			entity.addBinaryBody("file" + (i + 1), lstFile.get(i).getLocalFile(), ContentType.DEFAULT_BINARY, lstFile.get(i).getLocalFile().getName());
		response = callLogged("cargoCreateJob", entity);
		if (response == null)
			return -1;
		try {
			// A missing "job" element makes firstElement return null; the NullPointerException it
			// causes is caught below and gives -1, like a non-numeric id.
			return Integer.parseInt(firstElement(response, "job").getAttribute("id"));
		} catch (NumberFormatException | NullPointerException e) {
			log(Level.WARNING, "No job ID in Cargo answer", e);
			return -1;
		}
	}

	public boolean doForceUpdate(String strJobID, String strFileID) {
		MultipartEntityBuilder entity = MultipartEntityBuilder.create();

		text(entity, "jobID", strJobID);
		text(entity, "fileID", strFileID);
		return callLogged("cargoForceUpdate", entity) != null;
	}

	public boolean doLogin(String strUser, String strPassword) throws IOException {
		MultipartEntityBuilder entity = MultipartEntityBuilder.create();

		// The session is cleared first, so the login request carries no old suid, and a failed
		// login leaves none behind.
		mstrSUID = null;
		text(entity, "client", "external");
		text(entity, "user", strUser);
		text(entity, "pw", strPassword);
		Element elSession = firstElement(call("cargoLogin", entity), "session");

		// A "session" element without a suid attribute yields "" from getAttribute, which is
		// treated as no session.
		mstrSUID = elSession == null || elSession.getAttribute("suid").isEmpty() ? null : elSession.getAttribute("suid");
		return mstrSUID != null;
	}

	public void doLogoutAsync() {
		// The ID is copied and the field cleared before the thread starts. Because of this, call
		// adds no second suid field, and new requests on this object stop sending the old session
		// at once.
		final String strSUID = mstrSUID;

		mstrSUID = null;
		if (strSUID == null)
			return;
		new Thread(() -> {
			MultipartEntityBuilder entity = MultipartEntityBuilder.create();

			text(entity, "suid", strSUID);
			callLogged("cargoLogout", entity);
		}, "Cargo logout").start();
	}

	/**
	 * Returns "1" when the server updated the file and "0" when it has no such file.
	 */
	public String doUpdateFile(String strFileID, String strFileName, int iStatusID, String strLocation, Map<Integer, String> mapJobMeta, Map<Integer, String> mapFileMeta) throws IOException {
		MultipartEntityBuilder entity = MultipartEntityBuilder.create();

		text(entity, "fileID", strFileID);
		text(entity, "fileName", strFileName);
		text(entity, "statusID", String.valueOf(iStatusID));
		text(entity, "location", strLocation);
		addMeta(entity, "jobMeta-", mapJobMeta);
		addMeta(entity, "fileMeta-", mapFileMeta);
		// Unlike the other do methods, failure comes out as an IOException. A result element
		// without an "updated" attribute yields "".
		Element elResult = firstElement(call("cargoUpdateFile", entity), "result");

		return elResult == null ? "0" : elResult.getAttribute("updated");
	}

	private static Element firstElement(CargoServerResponse response, String strTag) {
		// The search covers all descendants of the response body in document order, so the first
		// match may be nested at any depth.
		NodeList lst = response.getResponseBodyElement().getElementsByTagName(strTag);

		return lst.getLength() == 0 ? null : (Element) lst.item(0);
	}

	public List<Status> getFileStatuses() throws IOException {
		return getStatuses("file");
	}

	public List<Status> getJobStatuses() throws IOException {
		return getStatuses("job");
	}

	public Logger getLogger() {
		return mlogger;
	}

	/**
	 * The server's metadata fields; each says whether jobs, files or both carry it.
	 */
	public List<MetadataModel> getMetadata() throws IOException {
		List<MetadataModel> lst = new ArrayList<>();
		NodeList nodes = call("cargoGetMetadata", MultipartEntityBuilder.create()).getResponseBodyElement().getElementsByTagName("metadata");

		for (int i = 0; i < nodes.getLength(); i++) {
			// Every field is read as a varchar model. Only the exact attribute text "true" sets
			// the job or file flag.
			MetadataModel meta = read(new MetadataModelVarchar(), (Element) nodes.item(i));

			meta.setJobMeta("true".equals(((Element) nodes.item(i)).getAttribute("job")));
			meta.setFileMeta("true".equals(((Element) nodes.item(i)).getAttribute("file")));
			lst.add(meta);
		}
		return lst;
	}

	public List<Profile> getProfiles() throws IOException {
		List<Profile> lst = new ArrayList<>();
		NodeList nodes = call("cargoGetProfiles", MultipartEntityBuilder.create()).getResponseBodyElement().getElementsByTagName("profile");

		for (int i = 0; i < nodes.getLength(); i++)
			lst.add(read(new Profile(), (Element) nodes.item(i)));
		return lst;
	}

	private List<Status> getStatuses(String strType) throws IOException {
		List<Status> lst = new ArrayList<>();
		MultipartEntityBuilder entity = MultipartEntityBuilder.create();

		text(entity, "type", strType);
		NodeList nodes = call("cargoGetStatuses", entity).getResponseBodyElement().getElementsByTagName("status");
		for (int i = 0; i < nodes.getLength(); i++)
			lst.add(read(new Status(), (Element) nodes.item(i)));
		return lst;
	}

	private void log(Level level, String strMessage) {
		log(level, strMessage, null);
	}

	private void log(Level level, String strMessage, Throwable e) {
		if (mlogger != null)
			mlogger.log(level, strMessage, e);
	}

	/**
	 * An element with no or a non-numeric "id" makes parseInt throw NumberFormatException, which
	 * is unchecked and ends the whole list read.
	 */
	private static <T extends SystemData> T read(T data, Element el) {
		data.setSystemID(Integer.parseInt(el.getAttribute("id")));
		data.setDataName(el.getAttribute("name"));
		return data;
	}

	/**
	 * Requests go to scheme://address:port/path.
	 */
	public void setData(String strScheme, String strAddress, String strPath, int iPort) {
		String strP = strPath == null ? "" : strPath.trim();

		while (strP.startsWith("/"))
			strP = strP.substring(1);
		mstrURL = new StringBuilder().append(strScheme == null || strScheme.isEmpty() ? "http" : strScheme).append("://")
				.append(strAddress).append(":").append(iPort).append("/").append(strP).toString();
	}

	public void setLogger(Logger logger) {
		mlogger = logger;
	}

	private static void text(MultipartEntityBuilder entity, String strKey, String strValue) {
		// A null value is sent as an empty field, so the form keeps the key; every text goes as
		// UTF-8 plain text.
		entity.addTextBody(strKey, strValue == null ? "" : strValue, ContentType.create("text/plain", StandardCharsets.UTF_8));
	}
}

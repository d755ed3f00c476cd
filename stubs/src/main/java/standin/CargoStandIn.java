// Stand-in for a Cargo server, which cannot be had here. It answers HTTP POSTs of multipart
// forms whose "cargoRequest" field names the call, with XML
// (<response status="ok|error"><message/><body/></response>), from its own state: users log in
// for a session ID, jobs and files are made, updated and attached to as asked and kept in memory.
// Statuses, profiles and metadata fields are a fixed setup.
// Start: CargoStandIn <port> <user:password>
package standin;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.catalina.LifecycleException;

import standin.StandInHttp.Exchange;

public class CargoStandIn {
	private static final String[][]	STATUSES	= { {"job", "1", "New"}, {"job", "2", "In production"}, {"job", "3", "Done"},
			{"file", "11", "Received"}, {"file", "12", "Approved"}, {"file", "13", "Rejected"} };
	private static final String[][]	PROFILES	= { {"21", "Print"}, {"22", "Web"} };
	/** id, name, on jobs, on files */
	private static final String[][]	METADATA	= { {"31", "Customer", "true", "false"}, {"32", "Deadline", "true", "false"},
			{"33", "Photographer", "false", "true"}, {"34", "Caption", "true", "true"} };

	/**
	 * A file of a job, as the server keeps it.
	 */
	public static class CargoFile {
		public int					iID;
		public int					iJobID;
		public int					iStatusID;
		public String				strName;
		public String				strLocation;
		public byte[]				data;
		public Map<String, String>	mapMeta			= new ConcurrentHashMap<>();
		public Map<String, byte[]>	mapAttachment	= new ConcurrentHashMap<>();
		public int					iBroadcasts;
	}

	/**
	 * A job, as the server keeps it.
	 */
	public static class CargoJob {
		public int					iID;
		public int					iProfileID;
		public int					iStatusID	= 1;
		public Map<String, String>	mapMeta		= new ConcurrentHashMap<>();
		public int					iBroadcasts;
	}

	private String					mstrUser;
	private String					mstrPassword;
	private Set<String>				msetSession	= ConcurrentHashMap.newKeySet();
	private AtomicInteger			miNextID	= new AtomicInteger(1000);
	private Map<Integer, CargoJob>	mmapJob		= new ConcurrentHashMap<>();
	private List<CargoFile>			mlstFile	= new CopyOnWriteArrayList<>();
	private StandInHttp				mserver		= new StandInHttp();

	public CargoStandIn(String strUser, String strPassword) {
		mstrUser = strUser;
		mstrPassword = strPassword;
	}

	public static void main(String[] args) throws Exception {
		String[] rgUser = args[1].split(":", 2);

		System.out.println("Cargo stand-in on port " + new CargoStandIn(rgUser[0], rgUser[1]).start(Integer.parseInt(args[0])));
	}

	public List<CargoFile> files() {
		return mlstFile;
	}

	public Map<Integer, CargoJob> jobs() {
		return mmapJob;
	}

	public Set<String> sessions() {
		return msetSession;
	}

	public int start(int iPort) throws IOException {
		return mserver.start(iPort, this::handle);
	}

	public void stop() throws LifecycleException, IOException {
		mserver.stop();
	}

	private static String attr(String strValue) {
		return strValue.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	private void handle(Exchange exchange) throws IOException {
		Map<String, byte[]> mapFiles = new LinkedHashMap<>();
		Map<String, String> map = "POST".equals(exchange.method()) ? exchange.multipart(mapFiles) : Map.of();
		String strRequest = map.getOrDefault("cargoRequest", "");
		StringBuilder strBody = new StringBuilder();

		if (strRequest.equals("cargoLogin")) {
			if (!mstrUser.equals(map.get("user")) || !mstrPassword.equals(map.get("pw"))) {
				reply(exchange, 403, "wrong user or password", "");
				return;
			}
			String strSUID = UUID.randomUUID().toString();

			msetSession.add(strSUID);
			reply(exchange, 200, null, "<session suid=\"" + strSUID + "\"/>");
			return;
		}
		if (!msetSession.contains(map.get("suid"))) {
			reply(exchange, 403, "no session", "");
			return;
		}
		switch (strRequest) {
			case "cargoLogout" -> msetSession.remove(map.get("suid"));
			case "cargoGetStatuses" -> {
				for (String[] rg : STATUSES) {
					if (rg[0].equals(map.get("type")))
						strBody.append("<status id=\"").append(rg[1]).append("\" name=\"").append(rg[2]).append("\"/>");
				}
			}
			case "cargoGetProfiles" -> {
				for (String[] rg : PROFILES)
					strBody.append("<profile id=\"").append(rg[0]).append("\" name=\"").append(rg[1]).append("\"/>");
			}
			case "cargoGetMetadata" -> {
				for (String[] rg : METADATA)
					strBody.append("<metadata id=\"").append(rg[0]).append("\" name=\"").append(rg[1]).append("\" job=\"").append(rg[2])
							.append("\" file=\"").append(rg[3]).append("\"/>");
			}
			case "cargoCreateJob" -> {
				CargoJob job = new CargoJob();

				job.iID = miNextID.incrementAndGet();
				job.iProfileID = Integer.parseInt(map.get("profileID"));
				if (job.iProfileID >= 0 && !has(PROFILES, 0, map.get("profileID"))) {
					reply(exchange, 400, "no profile " + job.iProfileID, "");
					return;
				}
				meta(map, "jobMeta-", job.mapMeta);
				mmapJob.put(job.iID, job);
				for (Map.Entry<String, byte[]> entry : mapFiles.entrySet())
					addFile(job.iID, 11, map.get(entry.getKey()), "", entry.getValue(), map);
				strBody.append("<job id=\"").append(job.iID).append("\"/>");
			}
			case "cargoAddFileToJob" -> {
				CargoJob job = mmapJob.get(Integer.parseInt(map.get("jobID")));

				if (job == null || !mapFiles.containsKey("file")) {
					reply(exchange, 400, job == null ? "no job " + map.get("jobID") : "no file sent", "");
					return;
				}
				meta(map, "jobMeta-", job.mapMeta);
				CargoFile file = addFile(job.iID, Integer.parseInt(map.get("statusID")), map.get("file"), map.get("location"), mapFiles.get("file"), map);

				strBody.append("<file id=\"").append(file.iID).append("\"/>");
			}
			case "cargoAttachFileToFile" -> {
				CargoFile file = find(null, map.get("fileName"));

				if (file == null || !mapFiles.containsKey("attachment")) {
					reply(exchange, 400, file == null ? "no file " + map.get("fileName") : "no attachment sent", "");
					return;
				}
				file.mapAttachment.put(map.get("attachmentName"), mapFiles.get("attachment"));
			}
			case "cargoForceUpdate" -> {
				CargoJob job = map.get("jobID").isBlank() ? null : mmapJob.get(Integer.parseInt(map.get("jobID")));
				CargoFile file = map.get("fileID").isBlank() ? null : find(map.get("fileID"), null);

				if (job == null && file == null) {
					reply(exchange, 400, "no such job or file", "");
					return;
				}
				if (job != null)
					job.iBroadcasts++;
				if (file != null)
					file.iBroadcasts++;
			}
			case "cargoUpdateFile" -> {
				CargoFile file = find(map.get("fileID"), map.get("fileName"));

				if (file != null) {
					if (Integer.parseInt(map.get("statusID")) >= 0)
						file.iStatusID = Integer.parseInt(map.get("statusID"));
					if (!map.get("location").isBlank())
						file.strLocation = map.get("location");
					meta(map, "fileMeta-", file.mapMeta);
					meta(map, "jobMeta-", mmapJob.get(file.iJobID).mapMeta);
				}
				strBody.append("<result updated=\"").append(file == null ? 0 : 1).append("\"/>");
			}
			default -> {
				reply(exchange, 400, "unknown request " + strRequest, "");
				return;
			}
		}
		reply(exchange, 200, null, strBody.toString());
	}

	private CargoFile addFile(int iJobID, int iStatusID, String strName, String strLocation, byte[] data, Map<String, String> map) {
		CargoFile file = new CargoFile();

		file.iID = miNextID.incrementAndGet();
		file.iJobID = iJobID;
		file.iStatusID = iStatusID;
		file.strName = strName;
		file.strLocation = strLocation;
		file.data = data;
		meta(map, "fileMeta-", file.mapMeta);
		mlstFile.add(file);
		return file;
	}

	/**
	 * The file with the ID, or else with the name; null when the server has none.
	 */
	private CargoFile find(String strID, String strName) {
		for (CargoFile file : mlstFile) {
			if ((strID != null && !strID.isBlank() && strID.equals(String.valueOf(file.iID)))
					|| ((strID == null || strID.isBlank()) && strName != null && strName.equals(file.strName)))
				return file;
		}
		return null;
	}

	private static boolean has(String[][] rgTable, int iColumn, String strValue) {
		for (String[] rg : rgTable) {
			if (rg[iColumn].equals(strValue))
				return true;
		}
		return false;
	}

	/**
	 * Copies the metadata fields sent under the prefix ("jobMeta-31"), by field name.
	 */
	private static void meta(Map<String, String> map, String strPrefix, Map<String, String> mapMeta) {
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (entry.getKey().startsWith(strPrefix)) {
				for (String[] rg : METADATA) {
					if (rg[0].equals(entry.getKey().substring(strPrefix.length())))
						mapMeta.put(rg[1], entry.getValue());
				}
			}
		}
	}

	private static void reply(Exchange exchange, int iCode, String strError, String strBody) throws IOException {
		exchange.send(iCode, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response status=\"" + (strError == null ? "ok" : "error") + "\">"
				+ (strError == null ? "" : "<message>" + attr(strError) + "</message>") + "<body>" + strBody + "</body></response>");
	}
}

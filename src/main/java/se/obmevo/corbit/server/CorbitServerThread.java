package se.obmevo.corbit.server;

import com.imagero.reader.LicenseManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import se.obmevo.LService;
import se.obmevo.LThread;
import se.obmevo.corbit.common.util.CorbitSourceUtil;
import se.obmevo.corbit.common.util.CorbitWorkflowComponentUtil;
import se.obmevo.corbit.common.util.FTUtil;
import se.obmevo.corbit.server.service.ACorbitService;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;
import se.obmevo.corbit.server.util.ServerXMPManager;
import se.obmevo.core.LUtil;
import se.obmevo.license.LLicenseUtil;

/**
 * Main server thread. It checks the license, starts services and managers, and loads the setup. It
 * then loops until it is interrupted or an error occurs, and after that stops everything.
 */
public class CorbitServerThread extends LThread {


	private long mlStartTime = -1;

	public CorbitServerThread(int iThreadID, CorbitServer server, String strThreadClass) {
		super(iThreadID, server, strThreadClass, "server", LUtil.getMainThreadGroup());
	}


	/**
	 * On the first check only, the "init-license" preference is applied once and then removed. If
	 * the type is then neither 2 nor 3, a 14-day demo period is set. Every call ends with the full
	 * file check.
	 */
	public final static void checkLicense(boolean fFirstCheck) throws IOException {
		if (fFirstCheck) {
			String strInitLic = CorbitServer.getPrefManager().getProperty("init-license", null);
			if (strInitLic != null) {
				// The init value is applied when no license file exists yet, or when the value is
				// non-empty.
				if (!CorbitServerUtil.LICENSE_FILE_1.exists() || !strInitLic.isEmpty()) {
					try {
						LLicenseUtil.updateLicense(CorbitServerUtil.LICENSE_FILE_1, strInitLic, "",
								UTIL_ID);
					} catch (Exception e) {
						// Do nothing, log later
					}
				}
			}

			// Check initial license, create demo if necessary
			//
			Map<String, String> mapLicenseInfo = null;
			try {
				mapLicenseInfo = LLicenseUtil.getLicenseInfo(CorbitServerUtil.LICENSE_FILE_1, UTIL_ID);
			} catch (Exception e) {
				// Log later
			}

			// Defaults to 1 when the info can't be read or parsed, which leads to the demo period
			// below.
			int iLicType = 1;
			try {
				iLicType = Integer.parseInt(mapLicenseInfo.get("license.type"));
			} catch (Exception e) {
				// Log later
			}

			// Neither limited (3) nor full (2) license
			if (3 != iLicType && 2 != iLicType) {
				LLicenseUtil.setDemoPeriod(CorbitServerUtil.LICENSE_FILE_1,
						14, UTIL_ID);
			}

			// Remove so we don't create it next time
			CorbitServer.getPrefManager().removeProperty("init-license");
		}

		checkLicense(CorbitServerUtil.LICENSE_FILE_1);
	}

	/**
	 * Throws IOException when the file is missing or empty, when a type 2 number fails validation,
	 * or when a type 3 license has expired. Otherwise the license fields are published through
	 * LUtil.
	 */
	public final static void checkLicense(File fileLic) throws IOException {
		// Check license
		//

		Map<String, String> mapLicenseInfo = null;
		boolean fRun = true;
		Date dateNow = Calendar.getInstance().getTime();
		Date dateExpire = null;
		String strTmp = null;
		int iLicType = -1;
		if (fileLic.exists() && fileLic.length() >= 1) {

			// Log license information to the log file
			//
			mapLicenseInfo = LLicenseUtil.getLicenseInfo(fileLic, UTIL_ID);
			LUtil.log(Level.FINER,
					new StringBuilder("License information:<br />").append(
							LUtil.mapToHTMLTable(mapLicenseInfo)).toString());

			// Get the license type
			//
			try {
				iLicType = Integer.parseInt(mapLicenseInfo.get("license.type"));
			} catch (Exception e) {
				// Log later
			}

			// Check demo license
			//
			if (1 == iLicType) {

				// First update demo license, until now nothing has been changed
				//
				LLicenseUtil.updateLicense(fileLic, LLicenseUtil.createDemoLicense(
						1, UTIL_ID), "", UTIL_ID);

				// Get the demo license info
				//
				mapLicenseInfo = LLicenseUtil.getLicenseInfo(fileLic, UTIL_ID);

				// Get the license type
				//
				try {
					// The type is reread after the demo update, so the checks below use the
					// updated license.
					iLicType = Integer.parseInt(mapLicenseInfo.get("license.type"));
				} catch (Exception e) {
					// Log later
				}
			} else if (3 == iLicType) {

				// Check expire date for limited licenses
				//
				dateExpire = new Date(Long.parseLong(mapLicenseInfo.get("license.expireDate")));
				// An expired limited license only clears fRun. The exception comes after the
				// fields below are set.
				if (null == dateExpire || (dateExpire.getTime() - dateNow.getTime()) < 0) {
					fRun = false;
				}
			}

			// Check license number for working licenses
			//
			if (2 == iLicType) {
				// Check validity
				//
				strTmp = mapLicenseInfo.get("license.number");
				if (LLicenseUtil.checkLicenseNumber(strTmp, UTIL_ID) == false) {
					throw new IOException("Not a valid license");
				}
			}

			// Set info in vars
			//
			LUtil.put("App.license.type", "" + iLicType);
			// These are set before the expiry failure is thrown, so they also reflect an expired
			// license.
			LUtil.put("App.license.licensee", mapLicenseInfo.get("license.name"));
			LUtil.put("App.license.number", mapLicenseInfo.get("license.number"));
			LUtil.put("App.license.expireDate", mapLicenseInfo.get("license.expireDate"));
			LUtil.put("App.license.changed", "1", true);

			if (!fRun) {
				throw new IOException("No valid license found");
			}

			mapLicenseInfo = null;
			dateNow = null;
			dateExpire = null;
			strTmp = null;
		} else {
			LUtil.log(Level.FINER, "License control failure, license file is missing");

			throw new IOException("License file missing");
		}

	}

	/**
	 * Returns the server object.
	 * 
	 * @return a valid server, never null
	 */
	public CorbitServer getServer() {
		return (CorbitServer) getThreadIDHolder();
	}

	/**
	 * Returns the recorded time when the server was last started.
	 * 
	 * @return time in milliseconds, -1 if never started
	 */
	public long getServerStartTime() {
		return mlStartTime;
	}

	/**
	 * Returns the number ms the server has been running.
	 * 
	 * @return number of milliseconds
	 */
	public long getServerUptime() {
		// Returns 0 when not started. Otherwise it is the current time minus the recorded start.
		return mlStartTime == -1 ? 0 : Calendar.getInstance().getTime().getTime() - mlStartTime;
	}

	protected void handleService(LService service, int iCommand, boolean fAsync) {
		service.serviceCommand(iCommand, fAsync);
	}

	@SuppressWarnings("boxing")
	private void loadSetup() {
		File fileSetup = null;

		// True only when the workflow table was created in this session. Only then is an old
		// FileTrain 6 setup file imported.
		boolean fNewDB = CorbitServer.getDBServer().getHandlerWorkflow().isTableCreated();
		int iVersionDB = CorbitServer.getDBServer().getHandlerConfig().getMajorVersion();

		if (LUtil.isLogging(Level.INFO)) {
			LUtil.log(Level.INFO, "Loading setup (db version: " + iVersionDB + ")...");
		}

		if (fNewDB) {

			// Try to load from FileTrain 6.x setup
			//
			if (LUtil.isLogging(Level.INFO)) {
				LUtil.log(Level.INFO,
						"The workflow table was created in this session, loading setup from possible old FileTrain setup file");
			}
			fileSetup = CorbitServer.getPrefManager().getFTSetupFileVersion6();
			if (fileSetup != null) {
				if (LUtil.isLogging(Level.INFO)) {
					LUtil.log(Level.INFO, "Loads server setup from <b>" + fileSetup + "</b>");
				}
				getServer().loadServerSetupFromFile(fileSetup, false, true);
			}

		} else {
			// The workflow table was NOT created in this session, so start everything in DB (meaning
			// each service loads it's own configuration)
			//
			if (LUtil.isLogging(Level.INFO)) {
				LUtil.log(Level.INFO, "Setup exists in database, loaded from individual services");
			}
		}
		fileSetup = null;
	}

	private final static void notifyLicenseServer() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.obmevo.LThread#runImpl()
	 */
	@SuppressWarnings("null")
	public void runImpl() {
		//
		// This is the server thread, all servers are managers are started from here
		//


		String strDate = "";
		boolean fRestoring;

		// The pre-run restoring flag is captured before it is cleared below. It decides only
		// whether the DB service is started.
		fRestoring = getServer().isRestoring();
		getServer().setGeneralResponseMessage("");

		try {
			sleepAndCheck(3);

			getServer().setRestoring(false);

			try {
				// A license failure sets the 503/401 response codes and aborts startup through the
				// Throwable handler.
				checkLicense(true);
			} catch (IOException e) {
				getServer().setGeneralResponseCode(HttpURLConnection.HTTP_UNAVAILABLE,
						HttpURLConnection.HTTP_UNAUTHORIZED);
				throw e;
			}

			CorbitWorkflowComponentUtil
					.setWorkflowComponentUtil(CorbitServer.getWComponentManager());

			LUtil.log(Level.INFO, "Starts Corbit internal services...");
			// Each service is started and awaited before any manager is initialised.
			setServicesRunning(true, fRestoring);
			LUtil.log(Level.INFO, "All internal services are running");

			sleepAndCheck(3);

			LUtil.log(Level.INFO, "Starts Corbit managers...");
			CorbitServerUtil.initAllManagers();
			LUtil.log(Level.INFO, "Managers are running");

			// Set common properties
			//
			LUtil.setExternalToolManager(CorbitServer.getExternalToolManager());
			FTUtil.setSystemBucketManager(CorbitServer.getSystemBucketManager());
			FTUtil.setXMPManager(new ServerXMPManager());
			// Install license for imagero
			LicenseManager.install(new ImageroLic());


			// Record the time we started
			//
			mlStartTime = Calendar.getInstance().getTime().getTime();


			getServer().setRunning(true);

			sleepAndCheck(3);

			// Load user sources into Corbit
			//
			CorbitSourceUtil.setSourceUtil(CorbitServer.getSourceUtil());

			// Server runs
			CorbitServer.getDBServer().getHandlerSession().setRunning(true);
			CorbitServer.getDBServer().getHandlerConfig()
					.setConfigValue("version", "8");
			CorbitServer.getDBServer().getHandlerConfig()
					.setConfigValue("versionName", "8.0");

			// Load setup
			//
			LUtil.log(Level.INFO, "Loads setup");
			loadSetup();
			LUtil.log(Level.INFO, "Setup is loaded");

			sleepAndCheck(3);

			// Notify all clients
			//
			LUtil.log(Level.INFO, "Corbit server is initialised");
			getServer().serverUptimeChange();
			getServer().serverChange();
			strDate = LUtil.getTime("yyyy-MM-dd");


			sleepAndCheck(2000);
			if (getServer().isStartingUp()) {
				getServer().setStartingUp(false);
			}

			// Server loop, watches over the running state of the server
			//
			for (;;) {
				// The license is rechecked only when the date string changes, so at most once a
				// day. A failure sets 503/401 and ends the loop.
				sleepAndCheck(50000);

				// Check if the date has changed and only then perform license control
				//
				if (!strDate.equals(LUtil.getTime("yyyy-MM-dd"))) {
					strDate = LUtil.getTime("yyyy-MM-dd");
					try {
						checkLicense(false);
					} catch (IOException e) {
						getServer().setGeneralResponseCode(HttpURLConnection.HTTP_UNAVAILABLE,
								HttpURLConnection.HTTP_UNAUTHORIZED);
						throw e;
					}
				}

				getServer().serverUptimeChange();
			}
		} catch (InterruptedException e) {
			// An interrupt reports 503. Any other throwable records its message as the general
			// response instead.
			LUtil.log(Level.WARNING, "Corbit server interrupted", e);
			getServer().setGeneralResponseCode(HttpURLConnection.HTTP_UNAVAILABLE,
					100);

		} catch (Throwable e) {
			getServer().setGeneralResponseMessage(e.getMessage());
			LUtil.log(Level.SEVERE, "Corbit server interrupted", e);

		} finally {
			// do the cleanup
			//

			getServer().setRunning(false);

			// The DB session is marked stopped only when no restore is pending. During a restore
			// the DB service is also left running, because setServicesRunning skips it.
			if (!getServer().isRestoring()) {
				// Mark session as stopped when no restore is wanted
				LUtil.log(Level.INFO, "Closes session in backend storage");
				try {
					CorbitServer.getDBServer().getHandlerSession().setRunning(false);
				} catch (Throwable e) {
					LUtil.log(Level.WARNING, "Could not close session", e);
				}
			}

			LUtil.log(Level.INFO, "Stops Corbit internal services...");
			try {
				setServicesRunning(false, getServer().isRestoring());

			} catch (Exception e1) {
				LUtil.log(Level.WARNING, "Error shutting down internal service", e1);
			}
			LUtil.log(Level.INFO, "All Corbit internal services are stopped");
		}
		// Both catches swallow, so the reset, workflow stop and manager shutdown below run however
		// the loop ended.
		mlStartTime = -1;

		// Close all workflows if running
		//
		LUtil.log(Level.INFO, "Stops all workflows");
		getServer().stopAllWorkflows();

		// Close all managers
		//
		LUtil.log(Level.INFO, "Closing all managers");
		CorbitServerUtil.uninitAllManagers();
		getServer().serverUptimeChange();
		LUtil.log(Level.INFO, "Corbit server stopped");

		strDate = null;
	}

	/**
	 * Start order is DB, broadcast, web, backup. Stop order moves DB after the web server. In
	 * restore mode the DB service is left out both ways.
	 */
	private void setServicesRunning(boolean fRun, boolean fRestore) {
		List<ACorbitService> rgservice = new ArrayList<ACorbitService>();

		if (fRun) {
			if (!fRestore) {
				rgservice.add(CorbitServer.getDBServer());
			}
			rgservice.add(CorbitServer.getBroadcastServer());
			rgservice.add(CorbitServer.getWebServer());
			rgservice.add(CorbitServer.getSystemBackupServer());

		} else {
			rgservice.add(CorbitServer.getBroadcastServer());
			rgservice.add(CorbitServer.getWebServer());
			if (!fRestore) {
				rgservice.add(CorbitServer.getDBServer());
			}
			rgservice.add(CorbitServer.getSystemBackupServer());

		}

		for (ACorbitService service : rgservice) {
			// Command 1 starts the service, 0 stops it
			handleService(service, fRun ? 1 : 0, !fRestore);

			// When starting, polls every 50 ms until the service thread reports running. There is
			// no timeout, and an interrupt during the wait ends it with an exception.
			if (fRun && !service.getThread().isRunning()) {
				if (LUtil.isLogging(Level.INFO)) {
					LUtil.log(Level.INFO, "Waiting for " + service.getThread()
							+ " to be fully running...");
				}
				do {
					// Sleep a few milliseconds
					//
					try {
						Thread.sleep(50);
					} catch (InterruptedException interrupt) {
						Thread.currentThread().interrupt();
						throw new IllegalStateException("Interrupted while waiting for "
								+ service.getThread(), interrupt);
					}
				} while (!service.getThread().isRunning());
				if (LUtil.isLogging(Level.FINE)) {
					LUtil.log(Level.FINE, "Service thread " + service.getThread() + " is running");
				}
			}
		}

		rgservice = null;
	}

	/**
	 * Data installed into the imaging library's LicenseManager at startup. get() returns a new
	 * array each call, so callers cannot replace the stored entries.
	 */
	public static final class ImageroLic {
		public final String[] get() {
			String[] s = new String[res.length];
			for (int i = 0; i < s.length; i++) {
				s[i] = res[i];
			}
			return s;
		}

		private final String[] res = {
		/* 0 */"rO0ABXVyAAJbQqzzF/gGCFTgAgAAeHAAAAC8rO0ABXQAA0tFWXQABDEuMTB0AA9K",
		/* 1 */"b2FraW0gTHVuZGJlcmd0ABVMYWlkYmFjayBTb2x1dGlvbnMgQUJ0AAB0AARtZXRh",
		/* 2 */"cQB+AAR0AAJub3EAfgAEdAAINGJhNzFhMjR0AAg3MTI0YzIyNHQABDMuNTB0AAE2",
		/* 3 */"dAACMTV0AD94aHJTSjVOR0cyVEF2VWUrUjRDQXVBZkg5RGJncW1rVk5BSGo1cGFB",
		/* 4 */"VDNiQnhiVUJOQUZLTlpGNlZkWEk2QkF1cQB+AAAAAAAuMCwCFARKkjQg9kK+PQkn",
		/* 5 */"6ue1h2RHmCbRAhQJ29uyNpvDqj36wOXbik67F64/ZA=="};
	}

	/**
	 * Identifier passed to every LLicenseUtil call in this class.
	 */
	private final static String UTIL_ID = "mysse";



}

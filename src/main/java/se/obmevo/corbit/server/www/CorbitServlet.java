/*
 * Receives HTTP requests for the Corbit web server and turns each POST into a call on one request
 * handler, chosen by the request's command string. doPost wraps the servlet request in a
 * CorbitHttpRequest. If the server is not running it refuses the request with the server's general
 * status; otherwise it passes it to handleCall, and it releases the wrapper at the end. init
 * builds a static locale table, shared by all instances, that getText and the error-notification
 * factories use for localized messages. Before init has run they yield empty texts. Logging is
 * forwarded to the owning web server.
 */
package se.obmevo.corbit.server.www;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;

import org.apache.catalina.servlets.DefaultServlet;

import se.obmevo.LogListener;
import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.service.CorbitWebServer;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;
import se.obmevo.corbit.server.www.requesthandler.APIDeleteCargoServer;
import se.obmevo.corbit.server.www.requesthandler.APIDeleteCustomizedIPTC;
import se.obmevo.corbit.server.www.requesthandler.APIDeleteCustomizedXMP;
import se.obmevo.corbit.server.www.requesthandler.APIDeleteGAMServer;
import se.obmevo.corbit.server.www.requesthandler.APIDeletePortfolioServer;
import se.obmevo.corbit.server.www.requesthandler.APIDeleteSMTP;
import se.obmevo.corbit.server.www.requesthandler.APIDeleteSystemBucket;
import se.obmevo.corbit.server.www.requesthandler.APIDeleteUser;
import se.obmevo.corbit.server.www.requesthandler.APIDeleteWorkflow;
import se.obmevo.corbit.server.www.requesthandler.APIDeleteWorkflowComponent;
import se.obmevo.corbit.server.www.requesthandler.APIDeleteWorkflowHandlers;
import se.obmevo.corbit.server.www.requesthandler.APIGetHandleEvents;
import se.obmevo.corbit.server.www.requesthandler.APIGetServerInfo;
import se.obmevo.corbit.server.www.requesthandler.APIGetSystemBackupItems;
import se.obmevo.corbit.server.www.requesthandler.APIGetSystemSetup;
import se.obmevo.corbit.server.www.requesthandler.APILoadWorkflowObjects;
import se.obmevo.corbit.server.www.requesthandler.APILogin;
import se.obmevo.corbit.server.www.requesthandler.APIPing;
import se.obmevo.corbit.server.www.requesthandler.APIRestoreSystemBackup;
import se.obmevo.corbit.server.www.requesthandler.APISaveCargoServer;
import se.obmevo.corbit.server.www.requesthandler.APISaveCustomizedIPTC;
import se.obmevo.corbit.server.www.requesthandler.APISaveCustomizedXMP;
import se.obmevo.corbit.server.www.requesthandler.APISaveGAMServer;
import se.obmevo.corbit.server.www.requesthandler.APISaveIntegrationToolSetup;
import se.obmevo.corbit.server.www.requesthandler.APISavePortfolioServer;
import se.obmevo.corbit.server.www.requesthandler.APISaveSMTP;
import se.obmevo.corbit.server.www.requesthandler.APISaveServerConfigValues;
import se.obmevo.corbit.server.www.requesthandler.APISaveSystemBucket;
import se.obmevo.corbit.server.www.requesthandler.APISaveUser;
import se.obmevo.corbit.server.www.requesthandler.APISaveWorkflow;
import se.obmevo.corbit.server.www.requesthandler.APISaveWorkflowComponent;
import se.obmevo.corbit.server.www.requesthandler.APISetWorkflowRunningState;
import se.obmevo.corbit.server.www.requesthandler.APISystemBackup;
import se.obmevo.corbit.server.www.requesthandler.APIUpdateLicense;
import se.obmevo.corbit.server.www.requesthandler.SendTestEmail;
import se.obmevo.corbit.server.www.requesthandler.UnofficialAPIUpload;
import se.obmevo.core.LResourceBundle;
import se.obmevo.core.LUtil;
import se.obmevo.www.LHttpErrorNotification;
import se.obmevo.www.LHttpNotification;

public class CorbitServlet extends DefaultServlet implements LogListener {

	private static final long serialVersionUID = 1L;

	/**
	 * The server is used for logging only: isLogging and log delegate every call to it.
	 */
	public CorbitServlet(CorbitWebServer server) {
		super();
		mserver = server;
	}

	/**
	 * Same as the six-argument form, with no notification ID.
	 */
	public static LHttpErrorNotification createResponseError(String strLocale, String strTitleKey, Object[] rgobjTitleParam, String strTextKey, Object[] rgobjTextParam) {
		return createResponseError(strLocale, strTitleKey, rgobjTitleParam, strTextKey, rgobjTextParam, null);
	}
	
	/**
	 * Builds an error notification whose title and text are each looked up and formatted through
	 * getText for the given locale. A null or empty key gives an empty string for that part.
	 */
	public static LHttpErrorNotification createResponseError(String strLocale, String strTitleKey, Object[] rgobjTitleParam, String strTextKey, Object[] rgobjTextParam, String strNotificationID) {
		LHttpErrorNotification error = new LHttpErrorNotification(
				getText(strLocale, strTitleKey, rgobjTitleParam),
				getText(strLocale, strTextKey, rgobjTextParam));

		// The ID is attached as the notificationKeyID property only when it is non-empty, so
		// callers can pass null to leave it out.
		if (strNotificationID != null && strNotificationID.length() > 0) {
			error.setProperty("notificationKeyID", strNotificationID);
		}

		return error;
	}
	
	/**
	 * Fills the {0} slot of the unknown-error text with the throwable's message, or with an empty
	 * string when the throwable is null. With the default bundle, a message of timeout gives a
	 * text whose last line is timeout. MessageFormat prints a missing message as null.
	 */
	public static LHttpErrorNotification createResponseUnknownError(String strLocale, Throwable e) {
		return createResponseError(strLocale, CorbitHttpServerText.UNKNOWN_ERROR_TITLE, null, CorbitHttpServerText.UNKNOWN_ERROR_TEXT, new Object[] {
				e == null ? "" : e.getMessage()
		});
	}

	@Override
	public void destroy() {
		if (isLogging(Level.INFO)) {
			log(Level.INFO, "Destroying servlet, closing down");
		}
		super.destroy();
	}
	
	/**
	 * GET is not part of the Corbit API. The request is wrapped only so the call can be logged,
	 * and it is released before the call goes on to the DefaultServlet base, which serves static
	 * content.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		CorbitHttpRequest req = null;

		try {
			req = new CorbitHttpRequest(request, response);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (req.isLogging(Level.INFO)) {
			req.log(Level.INFO, "Get request is not handled");
		}
		
		req.release();
		super.doGet(request, response);
		
	}
	
	/**
	 * All API calls arrive here. Exceptions from wrapping or handling are logged to both the
	 * general log and the system log and are not rethrown, so the client gets whatever response
	 * was written before the failure.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		CorbitHttpRequest req = null;
		long lTimeToWaitForServer = 10000;
		long lSleep = 20;
		
		try {
			req = new CorbitHttpRequest(request, response);

			// While the server is not running, no handler is called. The general reason is sent in
			// a reason header, and appending it to an empty string means a null reason becomes the
			// text null.
			if (!CorbitServerUtil.getServer().isRunning()) {
				req.getResponse().setHeader("reason", CorbitServerUtil.getServer().getGeneralResponseReason() + "");
				// A general response code of zero or below falls back to 500. For example, code 0
				// sends SC_INTERNAL_SERVER_ERROR with the general message.
				req.getResponse().sendError(CorbitServerUtil.getServer().getGeneralResponseCode() > 0 ? CorbitServerUtil.getServer().getGeneralResponseCode() : HttpServletResponse.SC_INTERNAL_SERVER_ERROR, CorbitServerUtil.getServer().getGeneralResponseMessage());
			} else {
				handleCall(req);
			}
		} catch (Exception e) {
			LUtil.log(Level.SEVERE, "Could not handle Corbit request", e);
			CorbitServer.systemLog("Could not handle request", e);
		} finally {
			// Release runs on every path once the wrapper exists. If its constructor threw, req is
			// still null and there is nothing to release.
			if (req != null) {
				req.release();
			}
		}
		
		req = null;
	}

	/**
	 * Falls back to the default bundle, which init stores under the empty key, when the locale is
	 * null or has no bundle of its own. For example, sv with no WEB-INF/locale/sv entry gets the
	 * default texts. Before init this returns null.
	 */
	public static ResourceBundle getLocaleResource(String strLocale) {
		return strLocale == null || !mhsLocale.containsKey(strLocale) ? mhsLocale.get("") : mhsLocale.get(strLocale);
	}
	
	public static File getRootFolder() {
		return mfileRoot;
	}

	/**
	 * Parsed formats are cached by locale plus key, so each text is parsed once per locale. For
	 * example, locale sv and key unknownErrorText are cached as svunknownErrorText. An unknown
	 * locale is cached under its own name but holds the default bundle's text.
	 */
	private static MessageFormat getMessageFormat(String strLocale, String strTextKey) {
		MessageFormat format = mhsLocaleMessage.get(strLocale + strTextKey);
		ResourceBundle resource = null;
		
		if (format == null) {
			resource = getLocaleResource(strLocale);
			// With no bundle at all the pattern is empty, so the formatted text is empty.
			// getString throws MissingResourceException for a key the bundle cannot resolve, and
			// in that case nothing is cached.
			format = new MessageFormat(resource == null ? "" : resource.getString(strTextKey));
			mhsLocaleMessage.put(strLocale + strTextKey, format);
		}
		
		resource = null;
		return format;
	}

	public static String getText(String strLocale, String strTextKey, Object[] rgobjTextParam) {
		if (strTextKey == null || strTextKey.length() < 1) {
			return "";
		} else {
			MessageFormat format = null;
			String strResult = null;
			
			format = getMessageFormat(strLocale, strTextKey);
			// The cached MessageFormat is shared by all request threads, and MessageFormat is not
			// thread-safe, so each call formats with its own clone.
			strResult = ((MessageFormat) format.clone()).format(rgobjTextParam);
			
			strLocale = null;
			format = null;
			
			return strResult;
		}
	}

	/**
	 * Maps the request command to a new handler instance and runs it, and each handler writes its
	 * own response. Commands are compared with equals on the constant, so a null command matches
	 * nothing and falls through to the unknown case.
	 */
	public void handleCall(CorbitHttpRequest req) {
		String strRequestKey = null;
		
		try {
			strRequestKey = req.getRequestCommand();

			if ("api-deleteCargoServer".equals(strRequestKey)) {
				new APIDeleteCargoServer().execute(req);
			} else if ("api-deleteIPTC".equals(strRequestKey)) {
				new APIDeleteCustomizedIPTC().execute(req);
			} else if ("api-deleteXMP".equals(strRequestKey)) {
				new APIDeleteCustomizedXMP().execute(req);
			} else if ("api-deleteGAMServer".equals(strRequestKey)) {
				new APIDeleteGAMServer().execute(req);
			} else if ("api-deletePortfolioServer".equals(strRequestKey)) {
				new APIDeletePortfolioServer().execute(req);
			} else if ("api-deleteSMTP".equals(strRequestKey)) {
				new APIDeleteSMTP().execute(req);
			} else if ("api-deleteSystemBucket".equals(strRequestKey)) {
				new APIDeleteSystemBucket().execute(req);
			} else if ("api-deleteUser".equals(strRequestKey)) {
				new APIDeleteUser().execute(req);
			} else if ("api-deleteWorkflow".equals(strRequestKey)) {
				new APIDeleteWorkflow().execute(req);
			} else if ("api-deleteWorkflowComponent".equals(strRequestKey)) {
				new APIDeleteWorkflowComponent().execute(req);
			} else if ("api-deleteWorkflowHandlers".equals(strRequestKey)) {
				new APIDeleteWorkflowHandlers().execute(req);
			} else if ("api-getHandleEvents".equals(strRequestKey)) {
				new APIGetHandleEvents().execute(req);
			} else if ("api-getServerInfo".equals(strRequestKey)) {
				new APIGetServerInfo().execute(req);
			} else if ("api-getSystemBackupItems".equals(strRequestKey)) {
				new APIGetSystemBackupItems().execute(req);
			} else if ("api-getSystemSetup".equals(strRequestKey)) {
				new APIGetSystemSetup().execute(req);
			} else if ("api-loadWorkflowObjectDetails".equals(strRequestKey)) {
				new APILoadWorkflowObjects().execute(req);
			} else if ("api-login".equals(strRequestKey)) {
				new APILogin().execute(req);
			} else if ("api-ping".equals(strRequestKey)) {
				new APIPing().execute(req);
			} else if ("api-restoreSystemBackup".equals(strRequestKey)) {
				new APIRestoreSystemBackup().execute(req);
			} else if ("api-saveCargoServer".equals(strRequestKey)) {
				new APISaveCargoServer().execute(req);
			} else if ("api-saveIPTC".equals(strRequestKey)) {
				new APISaveCustomizedIPTC().execute(req);
			} else if ("api-saveXMP".equals(strRequestKey)) {
				new APISaveCustomizedXMP().execute(req);
			} else if ("api-saveGAMServer".equals(strRequestKey)) {
				new APISaveGAMServer().execute(req);
			} else if ("api-saveIntegrationToolSetup".equals(strRequestKey)) {
				new APISaveIntegrationToolSetup().execute(req);
			} else if ("api-savePortfolioServer".equals(strRequestKey)) {
				new APISavePortfolioServer().execute(req);
			} else if ("api-saveServerConfigValues".equals(strRequestKey)) {
				new APISaveServerConfigValues().execute(req);
			} else if ("api-saveSMTP".equals(strRequestKey)) {
				new APISaveSMTP().execute(req);
			} else if ("api-saveSystemBucket".equals(strRequestKey)) {
				new APISaveSystemBucket().execute(req);
			} else if ("api-saveUser".equals(strRequestKey)) {
				new APISaveUser().execute(req);
			} else if ("api-saveWorkflow".equals(strRequestKey)) {
				new APISaveWorkflow().execute(req);
			} else if ("api-saveWorkflowComponent".equals(strRequestKey)) {
				new APISaveWorkflowComponent().execute(req);
			} else if ("api-setWorkflowRunningState".equals(strRequestKey)) {
				new APISetWorkflowRunningState().execute(req);
			} else if ("sendTestEmail".equals(strRequestKey)) {
				new SendTestEmail().execute(req);
			} else if ("api-systemBackup".equals(strRequestKey)) {
				new APISystemBackup().execute(req);
			} else if ("api-updateLicense".equals(strRequestKey)) {
				new APIUpdateLicense().execute(req);
			} else if (CORBIT_REQUEST_UNOFFICIAL_API_UPLOAD.equals(strRequestKey)) {
				new UnofficialAPIUpload().execute(req);
			} else if (isLogging(Level.WARNING)) {
				log(Level.WARNING, new StringBuffer("Request <b>").append(strRequestKey).append("</b> is not recognized by this server, ignoring the call").toString());
				req.log(Level.WARNING, new StringBuffer("Request <b>").append(strRequestKey).append("</b> is not recognized by this server, ignoring the call").toString());
			}
		} catch (Throwable e) {
			// Any Throwable from a handler, Errors included, ends up here. The client still gets
			// an application XML reply with the UNKNOWN_ERROR code and an unknown-error
			// notification in the request's locale.
			if (isLogging(Level.SEVERE)) {
				log(Level.SEVERE, new StringBuffer("Unknown error handling the request <b>").append(strRequestKey).append("</b>").toString(), e);
				req.log(Level.SEVERE, new StringBuffer("Unknown error handling the request <b>").append(strRequestKey).append("</b>").toString(), e);
			}
			try {
				req.responseAppXML(FileTrainResponseCode.UNKNOWN_ERROR.getCode(), null, new LHttpNotification[] {
					createResponseUnknownError(req.getLocale(), e)
				});
			} catch (IOException e1) {
				// If even the error reply cannot be written, the failure is only logged to the
				// server.
				if (isLogging(Level.WARNING)) {
					log(Level.WARNING, "Could not return server error", e1);
				}
			}
		}
		
		strRequestKey = null;
	}
	
	/**
	 * The container calls this before any request, and it rebuilds the static locale table that
	 * getText relies on.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// The web application's root on disk becomes mfileRoot and the base folder for
		// WEB-INF/locale.
		String strRoot = getServletContext().getRealPath("/");
		ResourceBundle resourceDefault = new CorbitHttpServerText();
		ResourceBundle resourceTmp = null;
		File fileLocaleFolder = null;
		File fileLocale = null;
		String[] rgstr = null;
		int i = 0;
		int iM = 0;

		if (isLogging(Level.INFO)) {
			log(Level.INFO, new StringBuffer().append("Initialising web server with root folder <b>").append(strRoot).append("</b>").toString());
		}

		// Clearing first means a repeated init drops bundles loaded earlier. CorbitHttpServerText
		// is then registered under the empty key as the fallback that getLocaleResource returns.
		mhsLocale.clear();
		mhsLocale.put("", resourceDefault);
		
		// Each non-hidden entry of WEB-INF/locale becomes a bundle keyed by its file name, built
		// with the default bundle passed alongside. File.list returns null when the folder is
		// missing or is not a directory, and the loop then runs zero times.
		for (i = 0, mfileRoot = new File(strRoot), fileLocaleFolder = new File(mfileRoot, "WEB-INF/locale"), rgstr = fileLocaleFolder == null ? null : fileLocaleFolder.list(), iM = rgstr == null ? 0 : rgstr.length; i < iM; i++) {
			try {
				fileLocale = new File(fileLocaleFolder, rgstr[i]);
				
				if (!LUtil.isHidden(fileLocale)) {
					if (isLogging(Level.INFO)) {
						log(Level.INFO, new StringBuffer().append("Loading locale resource ").append(fileLocale.getPath()).toString());
					}
					((Map) mhsLocale).put(rgstr[i], new LResourceBundle(fileLocale.getPath(), resourceDefault));
				}
			} catch (Exception e) {
				// A locale that fails to load is logged and skipped, and the remaining entries
				// still load.
				if (isLogging(Level.SEVERE)) {
					log(Level.SEVERE, "Could not load locale resource", e);
				}
			}
		}
		
		strRoot = null;
		resourceDefault = null;
		resourceTmp = null;
		fileLocaleFolder = null;
		fileLocale = null;
		rgstr = null;
	}

	@Override
	public boolean isLogging(Level level) {
		return mserver.isLogging(level);
	}

	@Override
	public void log(Level level, String strMessage) {
		log(level, strMessage, null);
	}
	
	@Override
	public void log(Level level, String strMessage, Throwable t) {
		mserver.log(level, strMessage, t);
	}

	/**
	 * Maps a locale name to its bundle and is shared by all servlet instances. Hashtable
	 * synchronizes access from concurrent request threads.
	 */
	private static Map<String, ResourceBundle> mhsLocale = new Hashtable<String, ResourceBundle>();
	/**
	 * Cache of parsed formats keyed by locale plus text key, filled as needed by getMessageFormat
	 * and not cleared by init.
	 */
	private static Map<String, MessageFormat> mhsLocaleMessage = new Hashtable<String, MessageFormat>();
	/**
	 * Command string that handleCall routes to UnofficialAPIUpload.
	 */
	public static final String CORBIT_REQUEST_UNOFFICIAL_API_UPLOAD = "upi-upload";
	
	private CorbitWebServer mserver;
	/**
	 * Set by init from the context's real path and null until then.
	 */
	private static File mfileRoot;

}

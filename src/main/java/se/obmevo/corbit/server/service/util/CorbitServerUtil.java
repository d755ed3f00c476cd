/*
 * Static helpers used across the server: registries of open files and print streams that
 * disposeResources closes in one sweep, lazily created thread groups and a default support SMTP
 * model, and XML or HTML builders for server info, daily statistics, environment and thread dumps.
 * Lazy getters create their objects on first call and keep them in static fields, so every later
 * call gets the same instance. The rest wraps server-wide services reached through CorbitServer:
 * starting and stopping the managers, sending mail through a chain of sendEmail overloads, and
 * scheduling a start or stop of the server. setServerRun and the manager methods act on the server
 * object stored under the key "Corbit.currentServer".
 */
package se.obmevo.corbit.server.service.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.IFileItem;
import se.obmevo.LogListener;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.SMTPModel;
import se.obmevo.corbit.common.WorkflowSetupModel;
import se.obmevo.corbit.server.CorbitSMTPModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.DayStatisticModel;
import se.obmevo.corbit.server.ServerWorkflowSetupModel;
import se.obmevo.corbit.server.SessionStatisticModel;
import se.obmevo.corbit.server.StartStopServerThread;
import se.obmevo.corbit.server.db.FTStatement;
import se.obmevo.core.LUtil;
import se.obmevo.util.CommonUtil;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

public class CorbitServerUtil {
	/**
	 * 100 * 1024 gives 102,400.
	 */
	public final static long MAX_CACHE_LOG_SIZE = 100 * 1024;
	/**
	 * 15 * 60 * 1000 gives 900,000, which is 15 minutes when read as milliseconds.
	 */
	public final static long AUTO_LOG_TIMEOUT   = 15 * 60 * 1000;
	/**
	 * Resolved against the working directory once, when the class loads, so a later change of
	 * user.dir does not move this file.
	 */
	public transient static File LICENSE_FILE_OLD_WIN = new File(new File(System.getProperty("user.dir")), ".ft32"); 
	public transient static File LICENSE_FILE_1       = new File(new File(System.getProperty("user.dir")), "lic"); 
	/**
	 * Holds the most recent thread started by setServerRun with a delay, so the next call can
	 * interrupt it.
	 */
	public static StartStopServerThread mthrStartStop = null;
	public static SMTPModel mSMTPDefaultSupport = null;

	/**
	 * Keyed by resource ID; created lazily by getFileResources, which disposeResources and
	 * disposeResourceFile use as their lock.
	 */
	private transient static Map<String, RandomAccessFile> mmapFileResources = null;
	private transient static Map<String, PrintStream> mmapStreamResources = null;

    /**
     * Closes every registered file first, then every registered stream; each map stays locked
     * while it is swept.
     */
    public final static void disposeResources()
    {
    	List<String> lstID = null;

    	// Releases all file resources
    	synchronized (getFileResources()) {
	    	// The keys are copied before the loop because disposeResourceFile removes entries from
	    	// the same map, and removing while iterating the live key set would throw
	    	// ConcurrentModificationException.
	    	lstID = new ArrayList<String>();
	    	lstID.addAll(getFileResources().keySet());

			// disposes all file resources
			for (String strID : lstID) {
				// The nested synchronized block inside this call locks the same map again, which
				// Java's reentrant monitors allow.
				disposeResourceFile(strID);
			}
		}

    	// Releases all stream resources
    	synchronized (getStreamResources()) {
	    	lstID = new ArrayList<String>();
	    	lstID.addAll(getStreamResources().keySet());

			// disposes all stream resources
			for (String strID : lstID) {
				disposeResourceStream(strID);
			}
		}

    	lstID = null;
    }

    /**
     * Removes the entry before closing it, so the ID is gone from the map even if close fails; a
     * null ID or an unknown ID does nothing.
     */
    private final static void disposeResourceFile(String strResource)
    {
    	RandomAccessFile fileTmp = null;

		if (strResource != null) {
			synchronized (getFileResources()) {
				fileTmp = getFileResources().remove(strResource);
				// Errors from close are swallowed so that one failing file does not stop
				// disposeResources from closing the rest.
				try{ if (fileTmp != null) fileTmp.close(); } catch (Exception e) {}
			}
		}
		fileTmp = null;
    }

    /**
     * Same pattern as disposeResourceFile, applied to the stream map.
     */
    private final static void disposeResourceStream(String strResource)
    {
    	PrintStream streamTmp = null;

		if (strResource != null) {
			synchronized (getStreamResources()) {
				streamTmp = getStreamResources().remove(strResource);
				try{ if (streamTmp != null) streamTmp.close(); } catch (Exception e) {}
			}
		}
		streamTmp = null;
    }

    /**
     * Serializes the element through an identity Transformer into a String, indented three spaces
     * per level and with no XML declaration; any transformer error is printed and yields "".
     */
    public final static String formatXML(Element el) {
    	try {
	    	Transformer transformer = TransformerFactory.newInstance().newTransformer();
	    	transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	    	// The indent amount is set through the Apache XSLT output property, because
	    	// OutputKeys.INDENT alone does not fix the number of spaces.
	    	transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");
	    	transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	
	    	StreamResult result = new StreamResult(new StringWriter());
	    	DOMSource source = new DOMSource(el);
	    	transformer.transform(source, result);
	
	    	return result.getWriter().toString();
	    } catch (TransformerFactoryConfigurationError | TransformerException e1) {
	    	e1.printStackTrace();
	    }

	    return "";
    }

    /**
     * Built on the first call and cached, so later callers share one instance and any change made
     * to it stays for the rest of the run.
     */
    public static SMTPModel getDefaultSupportSMTPModel() {
    	if (mSMTPDefaultSupport == null) {
    		mSMTPDefaultSupport = new SMTPModel();
    		mSMTPDefaultSupport.setName("[Default]");
    		mSMTPDefaultSupport.setHost("mail.vendor.example");
    		mSMTPDefaultSupport.setPort(50);
    		mSMTPDefaultSupport.setSSL(false);
    		mSMTPDefaultSupport.setTLS(false);
    		mSMTPDefaultSupport.setUser("support@vendor.example");
    		mSMTPDefaultSupport.setPassword("YOUR_SMTP_PASSWORD");
    		mSMTPDefaultSupport.setSenderName("Corbit Server");
    		mSMTPDefaultSupport.setSenderEmail("support@vendor.example");
    	}

    	return mSMTPDefaultSupport;
    }

	/**
	 * Creates the map on first use; every access in this class goes through this getter.
	 */
	private static Map<String, RandomAccessFile> getFileResources() {
		if (mmapFileResources == null) {
			mmapFileResources = new HashMap<String, RandomAccessFile>();
		}
		return mmapFileResources;
	}
	private static ThreadGroup mthrgrpManager = null;
	private static ThreadGroup mthrgrpHTTP = null;
	
	/**
	 * Returns one "HTTP" group for the life of the class, created on first request.
	 */
	public static ThreadGroup getHTTPThreadGroup() {
		if (mthrgrpHTTP == null) {
			mthrgrpHTTP = new ThreadGroup("HTTP");
		}
		return mthrgrpHTTP;
	}
    
    public static final Date getLicenseExpireDate()
    {
    	// The value under "App.license.expireDate" is read as a decimal string of epoch
    	// milliseconds; null when the key is absent, and a non-numeric value throws
    	// NumberFormatException.
    	Date date = (Date)(LUtil.get("App.license.expireDate") == null ? null : (new Date(Long.parseLong((String)LUtil.get("App.license.expireDate")))));
    	return date;
    }
	
	/**
	 * Returns one "Managers" group, created on first request.
	 */
	public static ThreadGroup getManagerThreadGroup() {
		if (mthrgrpManager == null) {
			mthrgrpManager = new ThreadGroup("Managers");
		}
		return mthrgrpManager;
	}

    /**
     * Reads only the first line of the file and parses the text after "%PDF-" as a number, e.g.
     * "%PDF-1.7" yields 1.7.
     */
    public static double getPDFVersion(File file)
    {
    	double dRes = -1;
    	BufferedReader reader = null;
    	String strLine = null;
    	int iIndex = 0;
    	
    	try {
	    	reader = new BufferedReader(new FileReader(file));
	    	strLine = reader.readLine();
	    	// Any exception, including a missing file, an empty file (readLine returns null) or
	    	// trailing text that will not parse, is caught and leaves the result at -1.
	    	if ((iIndex = strLine.indexOf("%PDF-")) != -1)
	    		dRes = Double.parseDouble(strLine.substring(iIndex + 5));
    	} catch (Exception e) {
    	} finally {
    		// close is wrapped so a reader that was never opened (still null) does not raise from
    		// the finally block.
    		try{ reader.close(); } catch (Exception e) {}
    	}
    	
    	reader = null;
    	strLine = null;
    	return dRes;
    }
    
    public static CorbitServer getServer() {
    	return (CorbitServer)LUtil.get("Corbit.currentServer");
    }

    /**
     * Builds a fresh "server" element with fixed version attributes and the current time, given
     * both as epoch milliseconds and as formatted text with its pattern.
     */
    public static Element getServerInfo() throws IOException {
    	Document doc = StringUtil.getEmptyDocument("server");
    	Element elRoot = doc.getDocumentElement();
    	elRoot.setAttribute("APIVersion", "1");
    	elRoot.setAttribute("serverVersionName", "8.0");
    	elRoot.setAttribute("serverMajorVersion", "8");
    	elRoot.setAttribute("clientVersion", "8.0");
    	elRoot.setAttribute("clientMajorVersion", "8");
    	elRoot.setAttribute("manualVersion", "8.0");
    	elRoot.setAttribute("currentTimeMillis", "" + System.currentTimeMillis());
    	elRoot.setAttribute("currentTime", CommonUtil.getTime("yyyy-MM-dd HH:mm:ss"));
    	elRoot.setAttribute("currentTimeFormat", "yyyy-MM-dd HH:mm:ss");

    	doc = null;
    	return elRoot;
    }

    /**
     * Emits one DaySession per day from dateStart up to and including dateEnd, using the last
     * session recorded for that day; if dateEnd is before dateStart, DayList stays empty.
     */
    public static Element getStatistics(Date dateStart, Date dateEnd, LogListener logger) throws IOException, SQLException {
    	Document doc = StringUtil.getEmptyDocument("Statistics");
    	Element elRoot = doc.getDocumentElement();
    	Element elDayList = null;
    	Element elDaySession = null;
    	Element elTmp = null;
    	Date dateTmp = null;
    	DayStatisticModel sessionDay = null;
    	SessionStatisticModel sessionStat = null;
    	FTStatement stmt = null;

    	elDayList = doc.createElement("DayList");
    	elRoot.appendChild(elDayList);
    	try {
    		// One statement serves every day in the range and is closed in the finally block even
    		// if a query throws.
    		stmt = CorbitServer.getDBServer().getStatement("Gets statistics", true);
	    	dateTmp = dateStart;
	    	while (!dateTmp.after(dateEnd)) {
	    		sessionDay = CorbitServer.getDBServer().getHandlerSession().getDayStatistics(stmt, dateTmp);
	    		// A day with no statistics keeps sessionStat null, so its counts below are written
	    		// as "0" and StartTime, EndTime and TotalRuntime are left out.
	    		sessionStat = sessionDay == null ? null : sessionDay.getLastSession();
	
	        	elDaySession = doc.createElement("DaySession");
	        	elDaySession.setAttribute("date", LUtil.getTime(dateTmp, "yyyy-MM-dd"));
	        	elDayList.appendChild(elDaySession);
	        	
	        	if (sessionStat != null) {
	        		elTmp = doc.createElement("StartTime");
	            	elTmp.setAttribute("format", "yyyy-MM-dd HH.mm.ss");
	        		elTmp.appendChild(doc.createTextNode(LUtil.getTime(sessionStat.getStartTime(), "yyyy-MM-dd HH.mm.ss")));
	            	elDaySession.appendChild(elTmp);
		
	            	// A session with no end time gets no EndTime element.
	            	if (sessionStat.getEndTime() != null) {
		        		elTmp = doc.createElement("EndTime");
		            	elTmp.setAttribute("format", "yyyy-MM-dd HH.mm.ss");
		        		elTmp.appendChild(doc.createTextNode(LUtil.getTime(sessionStat.getEndTime(), "yyyy-MM-dd HH.mm.ss")));
		            	elDaySession.appendChild(elTmp);
	            	}
	        	}
	        	
	        	elTmp = doc.createElement("HandledOkCount");
	    		elTmp.appendChild(doc.createTextNode(sessionStat == null ? "0" : ("" + sessionStat.getHandledOkCount())));
	        	elDaySession.appendChild(elTmp);
	
	        	elTmp = doc.createElement("HandledFailedCount");
	    		elTmp.appendChild(doc.createTextNode(sessionStat == null ? "0" : ("" + sessionStat.getHandledFailedCount())));
	    		elDaySession.appendChild(elTmp);
	
	        	elTmp = doc.createElement("HandledIgnoredCount");
	    		elTmp.appendChild(doc.createTextNode(sessionStat == null ? "0" : ("" + sessionStat.getHandledIgnoredCount())));
	        	elDaySession.appendChild(elTmp);
	
	        	elTmp = doc.createElement("HandledByteCount");
	    		elTmp.appendChild(doc.createTextNode(sessionStat == null ? "0" : ("" + sessionStat.getHandledByteCount())));
	        	elDaySession.appendChild(elTmp);
	
	        	if (sessionStat != null) {
		        	elTmp = doc.createElement("TotalRuntime");
		    		elTmp.appendChild(doc.createTextNode(("" + sessionStat.getTotalRuntime())));
		        	elDaySession.appendChild(elTmp);
	        	}
	
		    	// Steps forward by a fixed 86,400,000 ms, e.g. a range of three calendar days
		    	// yields three DaySession elements.
		    	dateTmp = new Date(dateTmp.getTime() + (1000 * 60 * 60 * 24));
	    	}
    	} finally {
    		if (stmt != null) try{ stmt.close(); } catch (Exception e) {}
    	}
    	
    	doc = null;
    	elDayList = null;
    	elDaySession = null;
    	elTmp = null;
    	dateTmp = null;
    	sessionDay = null;
    	sessionStat = null;
    	stmt = null;
    	return elRoot;
    }
	/**
	 * Lazy creator for the stream map, matching getFileResources.
	 */
	private static Map<String, PrintStream> getStreamResources() {
		if (mmapStreamResources == null) {
			mmapStreamResources = new HashMap<String, PrintStream>();
		}
		return mmapStreamResources;
	}

    /**
     * Returns an HTML unordered list with one item per environment variable in the form "name:
     * value", in the map's iteration order.
     */
    public static String getSystemEnvironment() {
    	StringBuffer str = new StringBuffer();
    	Map<String, String> env = System.getenv();

    	str.append("<ul>");
    	for (String strName: env.keySet()) {
    		str.append("<li>").append(strName).append(": ").append(env.get(strName)).append("</li>");
    	}
    	str.append("</ul>");

    	env = null;
    	return str.toString();
    }

    /**
     * The array is sized from activeCount, which is an estimate; enumerate fills at most that many
     * slots, also taking threads from subgroups.
     */
    public final static String getThreadGroupInfo(ThreadGroup thrg)
    {
    	StringBuffer str = new StringBuffer(thrg.getName() + ": ");
    	Thread[] rgthr = new Thread[thrg.activeCount()];
    	int i, iM;

    	// Slots left empty stay null, and getThreadInfo turns them into empty lines.
    	thrg.enumerate(rgthr);
    	// This count comes from a second activeCount call, so it can differ from the array length.
    	str.append("active count: " + thrg.activeCount());
    	for (i = 0, iM = rgthr.length; i < iM; i++)
    		str.append("\n\t" + getThreadInfo(rgthr[i]));

    	return str.toString();
    }

    /**
     * Returns "" for null, otherwise name, group name (empty if the thread has ended and has no
     * group) and state.
     */
    public final static String getThreadInfo(Thread thr)
    {
    	StringBuffer str = new StringBuffer();

    	if (thr != null) {
	    	str.append(thr.getName());
	    	str.append(", group: ").append(thr.getThreadGroup() == null ? "" : thr.getThreadGroup().getName());
	    	str.append(", state: " + thr.getState());
    	}
    	return str.toString();
    }
    
	public final static String getThreadStack()
	{
		StringBuffer strE = new StringBuffer();
	    StackTraceElement[] rgstack = null;

	    // The captured stack starts with the frames of getStackTrace and of this method.
	    rgstack = Thread.currentThread().getStackTrace();
    	strE.append("<table class=\"table table-sm\"><thead><tr><th>Class</th><th>Method</th><th>Line</th></tr></thead><tbody>");
	    for (int i = 0; i < (rgstack == null ? 0 : rgstack.length); i++) {
	    	strE.append("<tr>")
	    			.append("<td>").append(rgstack[i].getClassName()).append("</td>")
	    			.append("<td>").append(rgstack[i].getMethodName()).append("</td>")
	    			.append("<td align=\"right\">").append(rgstack[i].getLineNumber()).append("</td>")
	    			.append("</tr>");
	    }
	    strE.append("</tbody></table>");
	    rgstack = null;
	    // The HTML table is wrapped by LogUtil into a collapsible block titled "Thread stack".
	    return LogUtil.wrapCollapsible("Thread stack", strE.toString(), null, "btn-outline-info");
	}

    /**
     * Looks up the workflow by VCID; when none is found, the null model leads to the "-unknown-"
     * folder.
     */
    public static String getWorkflowLogFolder(String strWorkflowVCID)
    {
    	return getWorkflowLogFolder(CorbitServer.getWorkflowManager().getDataWithVCID(strWorkflowVCID));
    }

    public static String getWorkflowLogFolder(WorkflowSetupModel workflow)
    {
    	// e.g. a workflow named "Print" gives "workflow/" followed by the escaped name.
    	return "workflow/" + StringUtil.folderNameEscape(workflow == null ? "-unknown-" : workflow.getName());
    }

    /**
     * Scans every workflow model and keeps those containing a component with the same VCID, in the
     * manager's order; an empty list means the component is unused.
     */
    public static List<ServerWorkflowSetupModel> getWorkflowUsage(IWComponentModel mod) {
    	List<ServerWorkflowSetupModel> lstWorkflow = new ArrayList<ServerWorkflowSetupModel>();

    	for (ServerWorkflowSetupModel workflow : CorbitServer.getWorkflowManager().getDataModels()) {
    		if (workflow.hasComponentWithVCID(mod.getVCID())) {
    			lstWorkflow.add(workflow);
    		}
    	}
    	return lstWorkflow;
    }

    /**
     * Starts or initializes the managers one after another in this fixed order, logging each step
     * at FINE and a summary at INFO.
     */
    public static void initAllManagers() {
		LUtil.log(Level.FINE, "Initiates external tool manager");
    	CorbitServer.getExternalToolManager().init();
		LUtil.log(Level.FINE, "Initiates custom XMP manager");
		CorbitServer.getCustomXMPManager().start();
		LUtil.log(Level.FINE, "Initiates custom IPTC manager");
		CorbitServer.getCustomIPTCManager().start();
		LUtil.log(Level.FINE, "Initiates filter manager");
		CorbitServer.getFilterUtil().init();
		LUtil.log(Level.FINE, "Initiates action utility manager");
		CorbitServer.getActionUtil().init();
		LUtil.log(Level.FINE, "Initiates SMTP manager");
		CorbitServer.getSMTPManager().start();
		LUtil.log(Level.FINE, "Initiates Cargo server manager");
		CorbitServer.getCargoServerManager().start();
		LUtil.log(Level.FINE, "Initiates GAM server manager");
		CorbitServer.getGAMServerManager().start();
		LUtil.log(Level.FINE, "Initiates Portfolio server manager");
		CorbitServer.getPortfolioServerManager().start();
		LUtil.log(Level.FINE, "Initiates system bucket manager");
		CorbitServer.getSystemBucketManager().start();
		LUtil.log(Level.FINE, "Initiates workflow component manager");
		CorbitServer.getWComponentManager().init();
		LUtil.log(Level.FINE, "Initiates user manager");
		CorbitServer.getUserManager().start();
		LUtil.log(Level.FINE, "Initiates workflow setup manager");
		CorbitServer.getWorkflowManager().start();
		LUtil.log(Level.FINE, "Initiates live workflow manager");
		CorbitServer.getLiveWorkflowManager().start();
		LUtil.log(Level.INFO, "Managers are initiated");
    }

    /**
     * Unpacks the stored SMTP settings and forwards them to the overload below.
     */
    public static void sendEmail(SMTPModel smtp, String strSubject, String strMessage, Collection<String> rgstrTo, Collection<String> rgstrCC, Collection<String> rgstrBCC, IFileItem[] rgfileAttachment, String[] rgstrAttRename, boolean fHTML, LogListener logger) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException, MessagingException {
    	sendEmail(smtp.getHost(), smtp.getPort(), smtp.getSSL(), smtp.getTLS(), smtp.getUser(), smtp.getPassword(), smtp.getSenderName(), smtp.getSenderEmail(), strSubject, strMessage, rgstrTo, rgstrCC, rgstrBCC, rgfileAttachment, rgstrAttRename, fHTML, logger);
    }

    public static void sendEmail(String strServer, int iPort, boolean fSSL, boolean fTLS, String strUser, String strPassword, String strFromName, String strFromEmail, String strSubject, String strMessage, Collection<String> rgstrTo, Collection<String> rgstrCC, Collection<String> rgstrBCC, IFileItem[] rgfileAttachment, String[] rgstrAttRename, boolean fHTML, LogListener logger) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException, MessagingException {
    	// Forwards with debug logging switched off.
    	sendEmail(strServer, iPort, fSSL, fTLS, strUser, strPassword, strFromName, strFromEmail, strSubject, strMessage, rgstrTo, rgstrCC, rgstrBCC, rgfileAttachment, rgstrAttRename, fHTML, false, logger);
    }
    
    public static void sendEmail(String strServer, int iPort, boolean fSSL, boolean fTLS, String strUser, String strPassword, String strFromName, String strFromEmail, String strSubject, String strMessage, Collection<String> rgstrTo, Collection<String> rgstrCC, Collection<String> rgstrBCC, IFileItem[] rgfileAttachment, String[] rgstrAttRename, boolean fHTML, boolean fDebugLog, LogListener logger) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException, MessagingException {
    	CorbitSMTPModel smtp = new CorbitSMTPModel();
    	// Each recipient collection is turned into an array here, so To, CC and BCC must all be
    	// non-null (empty is fine). Sender email comes before sender name in this call.
    	smtp.sendEmail(strServer, iPort, strUser, strPassword, strFromEmail, strFromName, fSSL, fTLS, strSubject, strMessage, rgstrTo.toArray(new String[0]), rgstrCC.toArray(new String[0]), rgstrBCC.toArray(new String[0]), rgfileAttachment, rgstrAttRename, fHTML, fDebugLog, logger);
    }

    /**
     * Manage the server running state
     * @param iDelay the delay before changing the running state; zero or less applies it immediately
     */
    public static void setServerRun(boolean fRun, int iDelay) {
    	// When no server is registered, only the pending thread is interrupted and nothing else
    	// happens.
    	CorbitServer server = getServer();

		if (mthrStartStop != null) {
			// Interrupting the previous scheduled thread means that, of several delayed requests,
			// the latest one replaces the earlier.
			mthrStartStop.interrupt();
		}

    	if (server != null) {
	    	if (iDelay > 0) {
	    		// The state change then happens on the new thread after iDelay, and this call
	    		// returns without waiting.
	    		mthrStartStop = new StartStopServerThread(server, fRun, iDelay);
	    		mthrStartStop.start();
	    	} else {
	    		if (fRun)
	    			server.startServer();
	    		else
	    			server.stopServer();
	    	}
    	}
    }

    public final static void systemOut(String str)
    {
    	// Prefixes every console line with the product name and version.
    	System.out.println("[Corbit Server 8.0] " + str);
    }

    /**
     * Interrupts thread-based managers and uninitializes the others in an order that differs from
     * initAllManagers, then calls CorbitServer.releaseManagers last.
     */
    public static void uninitAllManagers() {
    	CorbitServer.getCustomXMPManager().interrupt();
		CorbitServer.getCustomIPTCManager().interrupt();
		CorbitServer.getFilterUtil().uninit();
		CorbitServer.getActionUtil().uninit();
		CorbitServer.getSMTPManager().interrupt();
		CorbitServer.getCargoServerManager().interrupt();
		CorbitServer.getGAMServerManager().interrupt();
		CorbitServer.getPortfolioServerManager().interrupt();
		CorbitServer.getSystemBucketManager().interrupt();
		CorbitServer.getWComponentManager().uninit();
		CorbitServer.getUserManager().interrupt();
		CorbitServer.getExternalToolManager().uninit();
		CorbitServer.getWorkflowManager().interrupt();
		CorbitServer.releaseManagers();
    }
}

/*
 * Answers a client login with XML describing the requesting user, the server with its license and
 * preference properties, and, once startup is over, the broadcast host and server start time.
 * Authentication itself is not done here; the result of isUserOk() is only reported. The response
 * code is OK only when the user is accepted and the server is not starting up, but the same XML
 * body is sent in both cases.
 */
package se.obmevo.corbit.server.www.requesthandler;

import java.io.IOException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.corbit.common.CorbitUserRole;
import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;
import se.obmevo.core.LUtil;
import se.obmevo.util.CommonUtil;
import se.obmevo.util.StringUtil;

/**
 * Returns the login status of the requesting user together with server info.
 * 
 */
public class APILogin extends AFTRequest {

	@Override
	public void executeImpl() throws IOException, TransformerException {
		Document doc = StringUtil.getEmptyDocument("ServerInfo");
		Element elRoot = doc.getDocumentElement();
		Element elUser = null;
		Element elUserData = null;
		Element elServer = null;
		Element elServerProperties = null;
		Element elServerProperty = null;
		Element elBroadcast = null;
		Element elStatistics = null;
		Element elTimeTmp = null;
		String strDefault = null;

		elUser = doc.createElement("user");
		// User details are included only when a user is attached to the request; the user element
		// itself is always sent.
		if(getRequester().getUser() != null) {
			elUserData = doc.createElement("data");
			elUserData.appendChild(doc.adoptNode(getRequester().getUser().toXML()));

			elUser.appendChild(elUserData);
		}
		// Login success is read separately from the user object, so a request can carry user data
		// and still report loginSuccess="false".
		boolean fUserOk = getRequester().isUserOk();
		// Only the READ role is flagged; for any other role the readonly attribute is left off
		// rather than set to false.
		if(getRequester().getUser() != null && getRequester().getUser().getRole() == CorbitUserRole.READ) {
			elUser.setAttribute("readonly", "true");
		}
		elUser.setAttribute("loginSuccess", fUserOk ? "true" : "false");

		log(
			Level.FINER, 
			"Current server time: " + CommonUtil.getTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") + " (" + System.currentTimeMillis() + ")"
		);

		// Server info
		elServer = (Element)doc.adoptNode(CorbitServerUtil.getServerInfo());

		// License
		elServer.setAttribute(
			"license-type", 
			LUtil.get("App.license.type") == null
				? "1"
				: (String)LUtil.get("App.license.type")
		);
		// The license values come from the LUtil store, which returns null for a missing key;
		// license-type then falls back to "1", and the holder and end time fall back to an empty
		// string.
		elServer.setAttribute(
			"license-holder", 
			LUtil.get("App.license.licensee") == null
				? ""
				: (String)LUtil.get("App.license.licensee")
		);
		elServer.setAttribute(
			"license-demoEndTime", 
			LUtil.get("App.license.expireDate") == null
				? ""
				: (String)LUtil.get("App.license.expireDate")
		);

		// There is one property element per key that is currently set; its default attribute is
		// added only when the key also has an allowed default, and its text is the current value
		// or "".
		elServerProperties = doc.createElement("properties");
		for(String strKey : CorbitServer.getPrefManager().getAllProperties().keySet()) {
			elServerProperty = doc.createElement("property");
			elServerProperty.setAttribute("key", strKey);
			strDefault = CorbitServer.getPrefManager().getAllowedKeys().get(strKey);
			if(strDefault != null) {
				elServerProperty.setAttribute("default", strDefault);
			}
			elServerProperty.appendChild(doc.createTextNode(CorbitServer.getPrefManager().getProperty(strKey, "")));
			elServerProperties.appendChild(elServerProperty);
		}
		elServer.appendChild(elServerProperties);

		// Startup mode
		if(CorbitServerUtil.getServer().isStartingUp()) {
			// During startup the broadcast and statistics elements stay null, so the null checks
			// below leave them out of the response.
			elServer.setAttribute("startingUp", "true");
		} else {
			// Broadcast server info
			elBroadcast = doc.createElement("Broadcast");
			elBroadcast.setAttribute("portTCP", "" + CorbitServer.getBroadcastServer().getPortTcp());
			elBroadcast.appendChild(doc.createTextNode(CorbitServer.getBroadcastServer().getHost()));

			// Statistics
			elStatistics = doc.createElement("Statistics");
			elTimeTmp = doc.createElement("StartTime");
			// The start time pattern uses dots between hours, minutes and seconds, unlike the
			// colon format used in the log line above.
			elTimeTmp.setAttribute("format", "yyyy-MM-dd HH.mm.ss");
			elTimeTmp.setAttribute("value", LUtil.getTime(CorbitServerUtil.getServer().getServerStartTime(), "yyyy-MM-dd HH.mm.ss"));
			elStatistics.appendChild(elTimeTmp);
		}

		// Append elements
		if(elUser != null) {
			elRoot.appendChild(elUser);
		}
		if(elServer != null) {
			elRoot.appendChild(elServer);
		}
		if(elBroadcast != null) {
			elRoot.appendChild(elBroadcast);
		}
		if(elStatistics != null) {
			elRoot.appendChild(elStatistics);
		}

		// Startup is checked again here, so the code can disagree with the startingUp attribute if
		// startup ends between the two calls.
		getRequester().responseAppXML(fUserOk && !CorbitServerUtil.getServer().isStartingUp() ? FileTrainResponseCode.OK.getCode() : FileTrainResponseCode.UNKNOWN_ERROR.getCode(), elRoot);

		doc = null;
		elRoot = null;
		elUser = null;
		elServer = null;
		elServerProperties = null;
		elServerProperty = null;
		elBroadcast = null;
		elStatistics = null;
		elTimeTmp = null;
		strDefault = null;
	}
}

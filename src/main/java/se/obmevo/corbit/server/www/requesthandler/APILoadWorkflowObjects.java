/*
 * Returns a workflow's items as JSON. It returns either the items already handled in an optional
 * time window, up to a limit, or the items it currently holds, depending on the loadHandled flag.
 */
package se.obmevo.corbit.server.www.requesthandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import org.json.JSONObject;

import se.obmevo.corbit.server.CorbitServer;

/**
 * Gets handled or current objects for a workflow.
 * 
 */
public class APILoadWorkflowObjects extends AFTRequest {
	
	@Override
	public void executeImpl() throws IOException, TransformerException {
		JSONObject json = new JSONObject();
		String strWorkflowVCID = getParameter("wVCID", "");
		String strTimeFrom = getParameter("timeFrom", null);
		String strTimeTo = getParameter("timeTo", null);
		// A limit that is not a number throws NumberFormatException here, which is not caught; it
		// ends the request before any response is sent.
		int iLimit = Integer.parseInt(getParameter("limit", "0"));
		// Only the exact lowercase string "true" selects handled items; any other value loads
		// current items.
		boolean fLoadHandled = "true".equals(getParameter("loadHandled", "false"));
		Date timeFrom = null;
		Date timeTo = null;
		// A missing or unparsable time leaves the limit unset
		try {
			// The client may supply its own SimpleDateFormat pattern for each bound; an invalid
			// pattern or a null time string is caught the same way as a bad date.
			SimpleDateFormat sdf = new SimpleDateFormat(getParameter("timeFromFormat", "yyyy-MM-dd HH:mm:ss"));
			timeFrom = sdf.parse(strTimeFrom);
		} catch(Exception e) {
		}
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(getParameter("timeToFormat", "yyyy-MM-dd HH:mm:ss"));
			timeTo = sdf.parse(strTimeTo);
		} catch(Exception e) {
		}
		try {
			// The time window and limit are used only for handled items; current items are queried
			// by workflow ID alone.
			if(fLoadHandled) {
				CorbitServer.getDBServer().getHandlerHandling().getHandledItemsForWorkflow(json, strWorkflowVCID, timeFrom, timeTo, iLimit, getRequester().getLogger());
			} else {
				CorbitServer.getDBServer().getHandlerHandling().getCurrentItemsForWorkflow(json, strWorkflowVCID, getRequester().getLogger());
			}
		} catch (Exception e) {
			// On failure the JSON object is still sent, holding whatever the database call put
			// into it before failing, possibly nothing.
			log(Level.SEVERE, "Error getting handlers", e);
		}
		getRequester().responseJson(json.toString());
		json = null;
		strWorkflowVCID = null;
		strTimeFrom = null;
		strTimeTo = null;
		timeFrom = null;
		timeTo = null;
	}
}

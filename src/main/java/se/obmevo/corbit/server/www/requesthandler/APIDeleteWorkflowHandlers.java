package se.obmevo.corbit.server.www.requesthandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerHandlingModel;

/**
 * <b>Usage:</b> delete WORKFLOW HANDLERS
 * <br>
 * <br><b>Parameter:</b> 
 * <ul>
 * <li>databaseIDList=IDList where IDs are separated with "," - 
 * a list of corbithandler database id that should be deleted</li>
 * </ul>
 * @see se.obmevo.corbit.server.ServerHandlingModel 
 */
public class APIDeleteWorkflowHandlers extends AFTRequest
{

	@Override
	public void executeImpl() throws IOException, TransformerException
    {
		// A missing or empty list gives no tokens, so an empty ID list is passed on.
		StringTokenizer tokenHandlerID = new StringTokenizer(getParameter("databaseIDList", ""), ",");
		List<Integer> lstHandlerID = new ArrayList<Integer>();
		List<ServerHandlingModel> lstHandler = null;

		// Extract all handler database id that should be deleted
		while (tokenHandlerID.hasMoreElements())
		{
			try
			{
				// Surrounding spaces are trimmed, and any token that fails to parse ends the
				// request with a 400 reply before any handler is removed.
				lstHandlerID.add(Integer.parseInt(tokenHandlerID.nextToken().trim()));
			}
			catch (Exception e)
			{
				getRequester().responseCode(400);
				return;
			}
		}

		lstHandler = CorbitServer.getHandlerManager().removeHandlerWithIDs(lstHandlerID, getRequester().getLogger(), getRequester());

		// The reply is 200 regardless of how many of the given IDs were actually removed.
		getRequester().responseCode(200);
        	    	
		tokenHandlerID = null;
		lstHandlerID = null;
    }

	
}

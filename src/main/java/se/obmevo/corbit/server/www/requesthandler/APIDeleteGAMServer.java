/*
 * Deletes one Google Ad Manager server entry identified by dataVCID via the GAM server manager and
 * sends an application XML status. The manager's return value decides the outcome: the removed
 * model gives OK with no body, while null gives UNKNOWN_ERROR after a warning that echoes the
 * requested VCID.
 */
package se.obmevo.corbit.server.www.requesthandler;

import java.io.IOException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.common.googleAdManager.GAMServerModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.www.LHttpErrorNotification;
import se.obmevo.www.LHttpNotification;

/**
 * <b>Usage:</b> delete A GOOGLE AD MANAGER SERVER 
 * <br>
 * <br><b>Parameter:</b> 
 * <ul>
 * <li>dataVCID=value = the ID of GAM SERVER that should be deleted</li>
 * </ul>
 * @see se.obmevo.corbit.common.googleAdManager.GAMServerModel 
 */
public class APIDeleteGAMServer extends AFTRequest
{
    

	public APIDeleteGAMServer()
	{
		
	}
	
	
	@Override
	public void executeImpl() throws IOException, TransformerException
    {
        String strDataVCID = getParameter("dataVCID", "---");
        GAMServerModel mod = null;
		LHttpErrorNotification error = null;

		// The actor passed to the manager is the request user's VCID or "unknown"; for example, a
		// request with no parameters and no user asks to remove "---" on behalf of "unknown".
		mod = CorbitServer.getGAMServerManager().removeDataWithVCID(strDataVCID, getRequester().getUser() == null ? "unknown" : getRequester().getUser().getVCID(), true);
		if(mod != null)
		{
			log(Level.FINER,"Deleted ", mod);
		    getRequester().responseAppXML(FileTrainResponseCode.OK.getCode(), null);
		}
		else
		{
			log(Level.WARNING,"Could not find component with VCID <b>", strDataVCID, "</b>");
			getRequester().responseAppXML(FileTrainResponseCode.UNKNOWN_ERROR.getCode(), null,  new LHttpNotification[] {error});
		}
    	
		strDataVCID = null;
		mod = null;
		error = null;
    }

	
}

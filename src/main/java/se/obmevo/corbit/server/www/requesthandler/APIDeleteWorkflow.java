/*
 * Deletes a workflow setup identified by the dataVCID parameter through the workflow manager and
 * reports the outcome as an application XML response code. A returned model means the workflow was
 * removed and gives OK with no body; a null return is logged as a workflow-not-found warning and
 * gives UNKNOWN_ERROR.
 */
package se.obmevo.corbit.server.www.requesthandler;

import java.io.IOException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerWorkflowSetupModel;
import se.obmevo.www.LHttpErrorNotification;
import se.obmevo.www.LHttpNotification;

/**
 * <b>Usage:</b> delete WORKFLOW 
 * <br>
 * <br><b>Parameter:</b> 
 * <ul>
 * <li>dataVCID=value - the ID of WORKFLOW that should be deleted</li>
 * </ul>
 * @see se.obmevo.corbit.server.ServerWorkflowSetupModel 
 */
public class APIDeleteWorkflow extends AFTRequest
{
    

	public APIDeleteWorkflow()
	{
		
	}
	
	
	@Override
	public void executeImpl() throws IOException, TransformerException
    {
        String strDataVCID = getParameter("dataVCID", "---");
        ServerWorkflowSetupModel mod = null;
		LHttpErrorNotification error = null;




        // The actor is the request user's VCID or "unknown"; if dataVCID was not sent, the manager
        // is asked to remove "---".
        mod = CorbitServer.getWorkflowManager().removeDataWithVCID(strDataVCID, getRequester().getUser() == null ? "unknown" : getRequester().getUser().getVCID(), true);
        if(mod != null)
        {
            log(Level.FINER,"Deleted ", mod);
            getRequester().responseAppXML( FileTrainResponseCode.OK.getCode(), null);
        }
        else
        {
            log(Level.WARNING,"Could not find workflow with VCID <b>", strDataVCID, "</b>");
            getRequester().responseAppXML( FileTrainResponseCode.UNKNOWN_ERROR.getCode(), null,  new LHttpNotification[] {error});
        }
    	
		strDataVCID = null;
		mod = null;
		error = null;
    }

	
}

/*
 * Deletes a server user account named by the dataVCID parameter via the user manager and replies
 * in application XML. The manager's return decides the reply: the removed user model leads to a
 * FINER log and OK with no body, while null leads to a warning naming the VCID and UNKNOWN_ERROR.
 */
package se.obmevo.corbit.server.www.requesthandler;

import java.io.IOException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.CorbitUserModel;
import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.www.LHttpErrorNotification;
import se.obmevo.www.LHttpNotification;

/**
 * <b>Usage:</b> delete A SERVER USER 
 * <br>
 * <br><b>Parameter:</b> 
 * <ul>
 * <li>dataVCID=value = the ID of USER that should be deleted</li>
 * </ul>
 * @see se.obmevo.corbit.common.CorbitUserModel 
 */
public class APIDeleteUser extends AFTRequest
{
    

	public APIDeleteUser()
	{
		
	}
	
	
	@Override
	public void executeImpl() throws IOException, TransformerException
    {
        String strDataVCID = getParameter("dataVCID", "---");
		CorbitUserModel mod = null;
		LHttpErrorNotification error = null;
        // The deleting user is identified by the requester's VCID, or "unknown" for a request with
        // no user; an absent dataVCID is looked up as "---".
        mod = CorbitServer.getUserManager().removeDataWithVCID(strDataVCID, getRequester().getUser() == null ? "unknown" : getRequester().getUser().getVCID(), true);
        if(mod != null)
        {
            log(Level.FINER,"Deleted ", mod);
            getRequester().responseAppXML( FileTrainResponseCode.OK.getCode(), null);
        }
        else
        {
            log(Level.WARNING,"Could not find component with VCID <b>", strDataVCID, "</b>");
            getRequester().responseAppXML( FileTrainResponseCode.UNKNOWN_ERROR.getCode(), null,  new LHttpNotification[] {error});
        }

        strDataVCID = null;
		mod = null;
		error = null;
    }

	
}

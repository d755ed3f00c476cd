/*
 * Removes the SMTP configuration entry whose VCID is given in dataVCID via the SMTP manager and
 * replies with an application XML status code. OK with no body follows when the manager hands back
 * the removed model; when it returns null, a warning with the VCID is logged and UNKNOWN_ERROR is
 * sent.
 */
package se.obmevo.corbit.server.www.requesthandler;

import java.io.IOException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.common.SMTPModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.www.LHttpErrorNotification;
import se.obmevo.www.LHttpNotification;

/**
 * <b>Usage:</b> delete SMTP 
 * <br>
 * <br><b>Parameter:</b> 
 * <ul>
 * <li>dataVCID=value = the ID of SMTP that should be deleted</li>
 * </ul>
 * @see se.obmevo.corbit.common.SMTPModel 
 */
public class APIDeleteSMTP extends AFTRequest
{
    

	public APIDeleteSMTP()
	{
		
	}
	
	
	@Override
	public void executeImpl() throws IOException, TransformerException
    {
        String strDataVCID = getParameter("dataVCID", "---");
        SMTPModel mod = null;
		LHttpErrorNotification error = null;

		// The actor argument is the user's VCID or "unknown"; without a dataVCID parameter the
		// manager is asked for "---".
		mod = CorbitServer.getSMTPManager().removeDataWithVCID(strDataVCID, getRequester().getUser() == null ? "unknown" : getRequester().getUser().getVCID(), true);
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

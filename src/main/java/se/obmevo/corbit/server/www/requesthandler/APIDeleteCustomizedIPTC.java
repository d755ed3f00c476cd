/*
 * Deletes one customized IPTC record named by the dataVCID request parameter through the custom
 * IPTC manager and replies in application XML. A returned model means the removal happened and
 * yields an OK reply with no body; a null return is logged as a warning naming the VCID and yields
 * UNKNOWN_ERROR.
 */
package se.obmevo.corbit.server.www.requesthandler;

import java.io.IOException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.common.IPTCModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.www.LHttpErrorNotification;
import se.obmevo.www.LHttpNotification;

/**
 * <b>Usage:</b> delete CUSTOMIZED IPTC
 * <br>
 * <br><b>Parameter:</b> 
 * <ul>
 * <li>dataVCID=value = the ID of CUSTOMIZED IPTC that should be deleted</li>
 * </ul>
 * @see se.obmevo.corbit.common.IPTCModel 
 */
public class APIDeleteCustomizedIPTC extends AFTRequest
{
    

	public APIDeleteCustomizedIPTC()
	{
		
	}
	
	
	@Override
	public void executeImpl() throws IOException, TransformerException
    {
        String strDataVCID = getParameter("dataVCID", "---");
        IPTCModel mod = null;
		LHttpErrorNotification error = null;

		// When dataVCID is absent the manager is still called, with "---"; the actor is the user's
		// VCID, or "unknown" without a logged-in user.
		mod = CorbitServer.getCustomIPTCManager().removeDataWithVCID(strDataVCID, getRequester().getUser() == null ? "unknown" : getRequester().getUser().getVCID(), true);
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

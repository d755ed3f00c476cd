/*
 * Deletes one cargo server record named by the dataVCID request parameter and answers with an
 * application XML reply. executeImpl asks the cargo server manager to remove the record, passing
 * who acted, and picks the reply code from whether a model came back: OK with no body on success,
 * UNKNOWN_ERROR otherwise.
 */
package se.obmevo.corbit.server.www.requesthandler;

import java.io.IOException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.common.cargo.CargoServerModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.www.LHttpErrorNotification;
import se.obmevo.www.LHttpNotification;

/**
 * <b>Usage:</b> delete A CARGO SERVER
 * <br>
 * <br><b>Parameter:</b> 
 * <ul>
 * <li>dataVCID=value = the ID of TRAIN CARGO SERVER that should be deleted</li>
 * </ul>
 * @see se.obmevo.corbit.common.cargo.CargoServerModel 
 */
public class APIDeleteCargoServer extends AFTRequest
{
    

	public APIDeleteCargoServer()
	{
		
	}
	
	
	@Override
	public void executeImpl() throws IOException, TransformerException
    {
        String strDataVCID = getParameter("dataVCID", "---");
        CargoServerModel mod = null;
		LHttpErrorNotification error = null;

		// The acting user's VCID, or "unknown" when the request has no user, goes to the manager;
		// a missing dataVCID arrives here as "---".
		mod = CorbitServer.getCargoServerManager().removeDataWithVCID(strDataVCID, getRequester().getUser() == null ? "unknown" : getRequester().getUser().getVCID(), true);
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

/*
 * Deletes the system bucket whose VCID comes in the dataVCID parameter, through the system bucket
 * manager, and answers with an application XML code: OK when a removed model is returned,
 * UNKNOWN_ERROR after a warning when the result is null.
 */
package se.obmevo.corbit.server.www.requesthandler;

import java.io.IOException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.BucketModel;
import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.www.LHttpErrorNotification;
import se.obmevo.www.LHttpNotification;

public class APIDeleteSystemBucket extends AFTRequest
{
    

	public APIDeleteSystemBucket()
	{
		
	}
	
	
	@Override
	public void executeImpl() throws IOException, TransformerException
    {
        String strDataVCID = getParameter("dataVCID", "---");
        BucketModel mod = null;
		LHttpErrorNotification error = null;

		// The acting user's VCID, or "unknown" without a user, is passed along; a missing dataVCID
		// becomes "---".
		mod = CorbitServer.getSystemBucketManager().removeDataWithVCID(strDataVCID, getRequester().getUser() == null ? "unknown" : getRequester().getUser().getVCID(), true);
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

/*
 * Removes the customized XMP record whose VCID arrives in dataVCID, using the custom XMP manager,
 * then answers in application XML. Success is judged only by whether the manager returns a model:
 * non-null gives OK and a FINER log of the removed model, null gives UNKNOWN_ERROR and a warning.
 */
package se.obmevo.corbit.server.www.requesthandler;

import java.io.IOException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.common.xmp.XMPModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.www.LHttpErrorNotification;
import se.obmevo.www.LHttpNotification;

/**
 * <b>Usage:</b> delete CUSTOMIZED XMP 
 * <br>
 * <br><b>Parameter:</b> 
 * <ul>
 * <li>dataVCID=value = the ID of CUSTOMIZED XMP that should be deleted</li>
 * </ul>
 * @see se.obmevo.corbit.common.xmp.XMPModel 
 */
public class APIDeleteCustomizedXMP extends AFTRequest
{
    

	public APIDeleteCustomizedXMP()
	{
		
	}
	
	
	@Override
	public void executeImpl() throws IOException, TransformerException
    {
        String strDataVCID = getParameter("dataVCID", "---");
        XMPModel mod = null;
		LHttpErrorNotification error = null;

		// The acting user is recorded by VCID, falling back to "unknown"; with no dataVCID
		// parameter the lookup is for "---".
		mod = CorbitServer.getCustomXMPManager().removeDataWithVCID(strDataVCID, getRequester().getUser() == null ? "unknown" : getRequester().getUser().getVCID(), true);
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

/*
 * Deletes a workflow component named by the dataVCID parameter through the component manager and
 * replies in application XML. The removal can throw SQLException; it is caught, logged as SEVERE
 * and turned into a localized unknown-error notification, after which the still-null model drives
 * the UNKNOWN_ERROR reply carrying that notification.
 */
package se.obmevo.corbit.server.www.requesthandler;

import java.io.IOException;
import java.sql.SQLException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.www.CorbitServlet;
import se.obmevo.www.LHttpErrorNotification;
import se.obmevo.www.LHttpNotification;

/**
 * <b>Usage:</b> deletes A WORKFLOW COMPONENT 
 * <br>
 * <br><b>Parameter:</b> 
 * <ul>
 * <li>dataVCID=value - the ID of COMPONENT that should be deleted</li>
 * </ul>
 * @see se.obmevo.corbit.common.IWComponentModel 
 */
public class APIDeleteWorkflowComponent extends AFTRequest
{
    

	public APIDeleteWorkflowComponent()
	{
		
	}
	
	
	@Override
	public void executeImpl() throws IOException, TransformerException
    {
        String strDataVCID = getParameter("dataVCID", "---");
        IWComponentModel mod = null;
		LHttpErrorNotification error = null;

		try
		{
            // The actor is the user's VCID or "unknown"; a missing dataVCID is passed as "---".
            mod = CorbitServer.getWComponentManager().removeComponent(strDataVCID, getRequester().getUser() == null ? "unknown" : getRequester().getUser().getVCID());
		}
		catch (SQLException e)
		{
			log(Level.SEVERE, "Error when removing component", e);
			error = CorbitServlet.createResponseUnknownError(getRequester().getLocale(), e);
		}
		
		// Both a null return and a caught SQLException reach the else branch, so the not-found
		// warning is logged in either case; only the SQL path puts a non-null notification into
		// the reply array.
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

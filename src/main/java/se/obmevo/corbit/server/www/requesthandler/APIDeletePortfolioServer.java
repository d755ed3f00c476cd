/*
 * Deletes a portfolio server entry chosen by the dataVCID parameter through the portfolio server
 * manager, then reports the result as an application XML response code. A non-null removed model
 * is logged at FINER and answered with OK and no body; a null result is logged as a warning and
 * answered with UNKNOWN_ERROR.
 */
package se.obmevo.corbit.server.www.requesthandler;

import java.io.IOException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.common.portfolio.PortfolioServerModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.www.LHttpErrorNotification;
import se.obmevo.www.LHttpNotification;

/**
 * <b>Usage:</b> delete A PORTFOLIO SERVER
 * <br>
 * <br><b>Parameter:</b> 
 * <ul>
 * <li>dataVCID=value = the ID of PORTFOLIO SERVER that should be deleted</li>
 * </ul>
 * @see se.obmevo.corbit.common.portfolio.PortfolioServerModel 
 */
public class APIDeletePortfolioServer extends AFTRequest
{
    

	public APIDeletePortfolioServer()
	{
		
	}
	
	
	@Override
	public void executeImpl() throws IOException, TransformerException
    {
        String strDataVCID = getParameter("dataVCID", "---");
        PortfolioServerModel mod = null;
		LHttpErrorNotification error = null;

		// Who performed the delete is given as the user's VCID, or "unknown" if the request
		// carries no user; an absent dataVCID defaults to "---".
		mod = CorbitServer.getPortfolioServerManager().removeDataWithVCID(strDataVCID, getRequester().getUser() == null ? "unknown" : getRequester().getUser().getVCID(), true);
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

package se.obmevo.corbit.server.www.requesthandler;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import org.json.JSONArray;
import org.json.JSONObject;

import se.obmevo.corbit.common.HandlingEvent;
import se.obmevo.corbit.server.CorbitServer;

/**
 * <b>Usage:</b> get handling events of a CORBIT HANDLER 
 * <br>
 * <br><b>Parameter:</b>
 * <ul> 
 * <li>handlerDBID=value a value that matches ID of a corbit handler </li>
 * </ul>
 * @see se.obmevo.corbit.common.HandlingEvent
 */
public class APIGetHandleEvents extends AFTRequest
{

	
	@Override
	public void executeImpl() throws IOException, TransformerException
    {
		JSONObject json = new JSONObject();
		JSONArray rgjson = new JSONArray();
		String strHandlerDatabaseID = getParameter("handlerDBID", "");
		
		// The array is attached before it is filled. Items added later still show up because the
		// object holds this same array.
		json.put("dataList", rgjson);
		
		
		try
		{
			// A missing or non-numeric handlerDBID makes parseInt throw. That is caught below, and
			// an empty dataList is still sent.
			List<HandlingEvent> lst = CorbitServer.getDBServer().getHandlerHandlingEvent().getEventsForHandler(Integer.parseInt(strHandlerDatabaseID), getRequester().getLogger());
			for (HandlingEvent item : lst)
			{
				rgjson.put(item.toJSON());
			}
		}
		catch (Exception e)
		{
			log(Level.SEVERE, "Error getting handling events", e);
		}
		
		// A reply is always sent. On any failure the client gets {"dataList":[]} rather than an
		// error code.
		getRequester().responseJson(json.toString());
		
		json = null;
		strHandlerDatabaseID = null;
    	
    }
}

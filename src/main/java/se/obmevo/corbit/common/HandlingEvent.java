package se.obmevo.corbit.common;

import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

import se.obmevo.IItemWrapper;
import se.obmevo.core.APropertyModel;
import se.obmevo.core.LUtil;
import se.obmevo.util.StringUtil;

/**
 * An event of a handling (detected, started, action or filter start/end/failure, download,
 * suspension, ...), stored per handling and shown in the activity details.
 */
public class HandlingEvent extends APropertyModel
{
	private static final long serialVersionUID = 1L;
	
	public static final String P_TIME = "time";
	public static final String P_OBJECT_ID = "objectID";
	public static final String P_TYPE = "type";
	public static final String P_WC_VCID = "workflowComponentVCID";
	public static final String P_TITLE = "title";
	public static final String P_MESSAGE = "message";
	
	
	public HandlingEvent()
	{
	}
	
	
	/**
	 * @param strTitle name of the component, or the error ID for failures
	 * @param strMessage details (error text, size, suspension XML), may be null
	 */
	public HandlingEvent(long lTime, IItemWrapper item, HandlingEventType type, String strWCVCID, String strTitle, String strMessage)
	{
		setModelProperty(P_TIME, "" + lTime, true);
		setModelProperty(P_OBJECT_ID, item == null ? "" : item.getObjectID(), true);
		setModelProperty(P_TYPE, type == null ? "" : type.name(), true);
		setWorkflowComponentVCID(strWCVCID);
		setModelProperty(P_TITLE, strTitle, true);
		setModelProperty(P_MESSAGE, strMessage, false);
	}
	
	
	/**
	 * An event from the JSON of toJSON.
	 */
	public static HandlingEvent fromJSON(JSONObject json)
	{
		HandlingEvent evt = new HandlingEvent();
		for (String strKey : json.keySet()) evt.setModelProperty(strKey, json.optString(strKey, ""), true);
		return evt;
	}
	
	
	public String getMessage()
	{
		return getModelProperty(P_MESSAGE, "");
	}
	
	
	public long getTime()
	{
		try {return Long.parseLong(getModelProperty(P_TIME, "0").trim());}
		catch (NumberFormatException e) {return 0;}
	}
	
	
	public String getTitle()
	{
		return getModelProperty(P_TITLE, "");
	}
	
	
	/**
	 * The event type, null when unknown.
	 */
	public HandlingEventType getType()
	{
		try {return HandlingEventType.valueOf(getModelProperty(P_TYPE, ""));}
		catch (IllegalArgumentException e) {return null;}
	}
	
	
	public String getWorkflowComponentVCID()
	{
		return getModelProperty(P_WC_VCID, "");
	}
	
	
	public void setWorkflowComponentVCID(String strVCID)
	{
		setModelProperty(P_WC_VCID, strVCID, false);
	}
	
	
	/**
	 * Reads the stored XML of the event (as written by toXML).
	 */
	public void setXMLLazily(String strXML)
	{
		try {setXML(StringUtil.getXMLRootElement(strXML));}
		catch (Exception e) {LUtil.log(Level.WARNING, "Could not read handling event", e);}
	}
	
	
	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		for (Map.Entry<String, String> entry : getModelProperties().entrySet()) json.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
		return json;
	}
}

package se.obmevo.corbit.common;

import se.obmevo.core.APropertyModel;

/**
 * A live event of a handler (download start, progress, end) broadcast to the clients.
 */
public class HandlerEvent extends APropertyModel
{
	private static final long serialVersionUID = 1L;
	
	public static final String P_EVENT_TYPE = "eventType";
	public static final String P_EVENT_OBJECT_NAME = "eventObjectName";
	
	
	public void setEventObjectName(String strName)
	{
		setModelProperty(P_EVENT_OBJECT_NAME, strName, false);
	}
	
	
	public void setEventType(HandlerEventType type)
	{
		setModelProperty(P_EVENT_TYPE, type == null ? null : type.getValue(), false);
	}
}

/*
 * Names the GAM bridge methods by string ID. parse returns the constant whose ID equals the
 * argument, or null when none matches.
 */
package se.obmevo.corbit.client.googleAdManager;

public enum GAMBridgeMethod {

	PING("ping");
	
	private String mstrID;
	
	private GAMBridgeMethod(String strID)
	{
		mstrID = strID;
	}
	
	public String getID()
	{
		return mstrID;
	}
	
	public static GAMBridgeMethod parse(String strID)
	{
		for(GAMBridgeMethod item : values())
		{
			if(item.getID().equals(strID)) return item;
		}
		return null;
	}
}

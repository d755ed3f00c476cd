package se.obmevo.corbit.common;

/**
 * Live events of a handler broadcast to the clients.
 */
public enum HandlerEventType
{
	DOWNLOAD_STARTED("downloadStarted"),
	DOWNLOAD_PROGRESS("downloadProgress"),
	DOWNLOAD_FINISHED("downloadFinished");
	
	private final String mstrValue;
	
	private HandlerEventType(String strValue)
	{
		mstrValue = strValue;
	}
	
	public String getValue()
	{
		return mstrValue;
	}
}

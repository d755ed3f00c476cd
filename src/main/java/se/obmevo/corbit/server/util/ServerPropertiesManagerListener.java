package se.obmevo.corbit.server.util;

import java.util.EventListener;

public interface ServerPropertiesManagerListener
	extends EventListener
{

	/**
	 * Fired after a key is removed. strOldValue is null when the removed value was null.
	 */
	public void serverPropertyRemoved(String strKey, String strOldValue);

	/**
	 * fired on property change by the ServerPropertiesManager class.
	 * 
	 * @param strKey
	 * @param strOldValue
	 * @param strNewValue
	 */
	public void serverPropertySet(String strKey, String strOldValue, String strNewValue);

}

package se.obmevo.corbit.core.util;

import java.util.EventListener;

/**
 * This listener interface receives notification when server properties are changed.
 * 
 */
public interface ServerPropertiesManagerListener extends EventListener
{
    /**
     * Invoked when a preference value for the property is removed.
     */
    void serverPropertyRemoved( String strKey, String strOldValue);

    /**
     * Invoked when a preference value for the property is set.
     */
    void serverPropertySet( String strKey, String strOldValue, String strNewValue);
}

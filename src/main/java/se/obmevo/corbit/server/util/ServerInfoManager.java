/*
 * Keeps server info properties in CorbitInfo.prop in the working directory through
 * PropertiesManager. It overrides the set and remove hooks so that each change is also passed to
 * registered ServerPropertiesManagerListener objects, with old values turned into strings.
 */
package se.obmevo.corbit.server.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.EventListenerList;

import se.obmevo.util.PropertiesManager;

public class ServerInfoManager extends PropertiesManager
{

    /**
     * Transient, so it is null after deserialization; getListenerList re-creates it on demand.
     */
    protected transient    EventListenerList mlistenerList = new EventListenerList();

    public ServerInfoManager()
    {
        super(new File(System.getProperty("user.dir"), "CorbitInfo.prop"));
    }


    public void addServerPropertiesManagerListener(ServerPropertiesManagerListener listener)
    {
        getListenerList().add(ServerPropertiesManagerListener.class, listener);
    }

    protected void firePropertyRemoved(String strKey, String strOldValue)
    {
        Object[] rglistener = getListenerList().getListenerList();
        // EventListenerList stores pairs of listener type and listener, so the loop steps by two
        // and checks the type slot before casting the slot after it.
        for (int i = 0; i < rglistener.length - 1; i += 2)
        {
            if (rglistener[i] == ServerPropertiesManagerListener.class)
                ((ServerPropertiesManagerListener) rglistener[i + 1]).serverPropertyRemoved(strKey, strOldValue);
        }
        rglistener = null;
    }

    protected void firePropertySet(String strKey, String strOldValue, String strNewValue)
    {
        Object[] rglistener = getListenerList().getListenerList();
        for (int i = 0; i < rglistener.length - 1; i += 2)
        {
            if (rglistener[i] == ServerPropertiesManagerListener.class)
                ((ServerPropertiesManagerListener) rglistener[i + 1]).serverPropertySet(strKey, strOldValue, strNewValue);
        }
        rglistener = null;
    }

    public Map<String, String> getAllowedKeys()
    {
        Map<String, String> mapAllowed = new HashMap<String, String>();
        // The only key listed is info.latestBackup, mapped to null.
        mapAllowed.put("info.latestBackup", null);

        return mapAllowed;
    }

    protected EventListenerList getListenerList()
    {
        if (mlistenerList == null)
            mlistenerList = new EventListenerList();

        return mlistenerList;
    }

    @Override
    protected void propertyRemoved(String strKey, Object objValue)
    {
        super.propertyRemoved(strKey, objValue);

        // The superclass handles the property first, and then listeners see a null old value as
        // null instead of the string "null".
        firePropertyRemoved(strKey, objValue == null ? null : objValue.toString());
    }

    @Override
    protected void propertySet(String strKey, Object objOldValue, String strNewValue)
    {
        super.propertySet(strKey, objOldValue, strNewValue);

        firePropertySet(strKey, objOldValue == null ? null : objOldValue.toString(), strNewValue);
    }

    public void removeServerPropertiesManagerListener(ServerPropertiesManagerListener listener)
    {
        getListenerList().remove(ServerPropertiesManagerListener.class, listener);
    }

}

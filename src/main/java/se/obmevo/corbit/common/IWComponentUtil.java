package se.obmevo.corbit.common;

import java.lang.reflect.InvocationTargetException;

/**
 * The workflow component manager as the shared models see it, on the server and on the client.
 */
public interface IWComponentUtil {
	public void addWComponentManagerListener(WComponentManagerListener listener);

	/**
	 * Creates a new component of the registered class that accepts the class ID, or null.
	 */
	public IWComponentModel createWComponent(String strClassID) throws InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException;

	public IWComponentModel getModelWithVCID(String strVCID);

	public void removeWComponentManagerListener(WComponentManagerListener listener);
}

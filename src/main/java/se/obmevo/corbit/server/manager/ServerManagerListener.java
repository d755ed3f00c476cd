/*
 * Callback interface with one method each for data a manager adds, changes or removes.
 */
package se.obmevo.corbit.server.manager;

import java.util.EventListener;

public interface ServerManagerListener<T> extends EventListener {
	public void managerDataAdded(T data);
	public void managerDataChanged(T data);
	public void managerDataRemoved(T data);
}

/*
 * Callbacks told when a data model of type T is added, removed or updated.
 */
package se.obmevo.corbit.client;

import java.util.EventListener;

public interface ClientManagerListener<T> extends EventListener {
	
	void dataModelAdded(T dataModel);
	
	void dataModelRemoved(T dataModel);
	
	void dataModelUpdated(T dataModel);
}

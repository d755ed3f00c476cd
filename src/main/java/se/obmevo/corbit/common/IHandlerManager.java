/*
 * HandlingModel calls these only while it has a manager, which a temporary handling never has.
 * Each call comes after the model has changed its own state.
 */
package se.obmevo.corbit.common;

import se.obmevo.IItemWrapper;
import se.obmevo.bucket.IBucketItem;

/**
 * Told by a handling model of each change, so it can be stored and broadcast.
 */
public interface IHandlerManager
{
	void handlerActionCountSet(HandlingModel handler, int iActionCount);
	
	void handlerCurrentWCChanged(HandlingModel handler, IWComponentModel modWC);
	
	void handlerEventAdded(HandlingModel handler, HandlingEvent evt);
	
	void handlerHandlingQueueAdded(HandlingModel handler, ItemQueue iq);
	
	void handlerHandlingQueueChanged(HandlingModel handler, ItemQueue iq);
	
	void handlerHandlingQueueRemoved(HandlingModel handler, ItemQueue iq);
	
	void handlerMarkedAsError(HandlingModel handler, String strError);
	
	void handlerPropertySet(HandlingModel handler, String strKey, String strValue, boolean fMoreUpdates);
	
	void handlerResetErrorTimeSet(HandlingModel handler, long lTime);
	
	void handlerSourceObjectSet(HandlingModel handler, IItemWrapper source);
	
	/**
	 * A null item means the bucket key was removed.
	 */
	void handlerStrongBucketSet(HandlingModel handler, String strKey, IBucketItem item);
}

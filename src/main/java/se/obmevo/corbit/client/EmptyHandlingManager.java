/*
 * A no-op IHandlerManager: each of its handler callbacks has an empty body, so notices about
 * queues, events, errors, properties, action counts and bucket items are accepted and ignored. It
 * can be passed wherever a manager is required but no reaction to handler changes is wanted.
 */
package se.obmevo.corbit.client;

import se.obmevo.IItemWrapper;
import se.obmevo.bucket.IBucketItem;
import se.obmevo.corbit.common.HandlingEvent;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.IHandlerManager;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.ItemQueue;

public class EmptyHandlingManager implements IHandlerManager
{
    @Override
    public void handlerActionCountSet(HandlingModel handler, int iActionCount)
    {
    }

    @Override
    public void handlerCurrentWCChanged(HandlingModel handler, IWComponentModel modWC)
    {
    }

    @Override
    public void handlerEventAdded(HandlingModel handler, HandlingEvent evt)
    {
    }

    @Override
    public void handlerHandlingQueueAdded(HandlingModel handler, ItemQueue iq)
    {
    }

    @Override
    public void handlerHandlingQueueChanged(HandlingModel handler, ItemQueue iq)
    {
    }

    @Override
    public void handlerHandlingQueueRemoved(HandlingModel handler, ItemQueue lst)
    {
    }

    @Override
    public void handlerMarkedAsError(HandlingModel handler, String strError)
    {
    }

    /**
     * fMoreUpdates is ignored as well. Nothing is batched or stored, so calls in any order or
     * number leave no state behind.
     */
    @Override
    public void handlerPropertySet(HandlingModel handler, String strKey, String strValue, boolean fMoreUpdates)
    {
    }

    @Override
    public void handlerResetErrorTimeSet(HandlingModel handler, long lTime)
    {
    }

    @Override
    public void handlerSourceObjectSet(HandlingModel handler, IItemWrapper source)
    {
    }

    @Override
    public void handlerStrongBucketSet(HandlingModel handler, String strKey, IBucketItem item)
    {
    }

}

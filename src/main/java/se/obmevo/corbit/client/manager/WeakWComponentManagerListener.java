package se.obmevo.corbit.client.manager;

import java.lang.ref.WeakReference;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.WComponentManagerListener;

/**
 * Passes the manager's events on to a listener it holds weakly, and takes itself off the
 * manager once that listener is gone. The Cargo action combo boxes and the workflow map views
 * register through it, so that the client's component manager does not keep them alive after
 * their editors close.
 */
public class WeakWComponentManagerListener implements WComponentManagerListener
{
    private final WeakReference<WComponentManagerListener> mref;

    public WeakWComponentManagerListener(WComponentManagerListener listener)
    {
        mref = new WeakReference<>(listener);
    }

    private WComponentManagerListener getListener()
    {
        WComponentManagerListener listener = mref.get();
        if ( listener == null)
            CorbitClientUtil.getWComponentManager().removeWComponentManagerListener(this);
        return listener;
    }

    @Override
    public void workflowComponentClassAdded(String strClassID)
    {
        WComponentManagerListener listener = getListener();
        if ( listener != null)
            listener.workflowComponentClassAdded(strClassID);
    }

    @Override
    public void workflowComponentClassRemoved(String strClassID)
    {
        WComponentManagerListener listener = getListener();
        if ( listener != null)
            listener.workflowComponentClassRemoved(strClassID);
    }

    @Override
    public void workflowComponentAdded(IWComponentModel mod)
    {
        WComponentManagerListener listener = getListener();
        if ( listener != null)
            listener.workflowComponentAdded(mod);
    }

    @Override
    public void workflowComponentChanged(IWComponentModel mod)
    {
        WComponentManagerListener listener = getListener();
        if ( listener != null)
            listener.workflowComponentChanged(mod);
    }

    @Override
    public void workflowComponentRemoved(IWComponentModel mod)
    {
        WComponentManagerListener listener = getListener();
        if ( listener != null)
            listener.workflowComponentRemoved(mod);
    }
}

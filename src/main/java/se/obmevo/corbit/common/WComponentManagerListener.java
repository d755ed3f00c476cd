package se.obmevo.corbit.common;

import java.util.EventListener;

/**
 * Listens to the workflow component manager: registered classes and the components themselves.
 */
public interface WComponentManagerListener extends EventListener {
	public void workflowComponentAdded(IWComponentModel mod);

	public void workflowComponentChanged(IWComponentModel mod);

	public void workflowComponentClassAdded(String strClassID);

	public void workflowComponentClassRemoved(String strClassID);

	public void workflowComponentRemoved(IWComponentModel mod);
}

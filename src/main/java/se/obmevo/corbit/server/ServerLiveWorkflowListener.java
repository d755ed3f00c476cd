/*
 * Callback contract for observers of a live workflow: one method signals that the workflow's cache
 * has loaded, and the others report a change to a single handled object, receiving both the
 * workflow and its handling model.
 */
package se.obmevo.corbit.server;

import java.util.EventListener;

import se.obmevo.corbit.common.HandlingModel;

public interface ServerLiveWorkflowListener extends EventListener {
	public void workflowCacheLoaded(ServerLiveWorkflowModel workflow);
	public void workflowObjectChange(ServerLiveWorkflowModel workflow, HandlingModel model);
	public void workflowObjectDone(ServerLiveWorkflowModel workflow, HandlingModel model);
	public void workflowObjectRemoved(ServerLiveWorkflowModel workflow, HandlingModel model);
	public void workflowObjectSuspensionChange(ServerLiveWorkflowModel workflow, HandlingModel model);
} // interface ServerLiveWorkflowListener

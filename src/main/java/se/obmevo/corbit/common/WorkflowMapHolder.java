package se.obmevo.corbit.common;

/**
 * A model that holds a workflow map (a workflow, or a component with a sub map).
 */
public interface WorkflowMapHolder
{
	WorkflowMapModel getWorkflowMap();
}

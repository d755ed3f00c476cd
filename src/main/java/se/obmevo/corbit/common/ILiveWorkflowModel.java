package se.obmevo.corbit.common;

/**
 * The running state of a workflow.
 */
public interface ILiveWorkflowModel
{
	String getVCID();
	
	StationRunningState getRunningState();
	
	WorkflowSetupModel getWorkflowSetupModel();
}

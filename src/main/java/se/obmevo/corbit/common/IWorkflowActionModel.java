package se.obmevo.corbit.common;

import java.util.List;

/**
 * A workflow action: one input, a pass-on output and the outputs the action adds.
 */
public interface IWorkflowActionModel extends IWComponentModel {
	public List<WorkflowConnectorBase> getAdditionalOutputs();

	public String getConnectorPassonUID();
}

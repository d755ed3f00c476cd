/*
 * Client-side variant of the stop workflow action model; its only addition is the display type
 * name, read through TextUtil under the key actionType-stopWorkflow.
 */
package se.obmevo.corbit.client.workflowcomponent.action;

import se.obmevo.corbit.common.wcomponent.action.ActionStopWorkflowModel;
import se.obmevo.util.TextUtil;

public class ClientActionStopWorkflowModel extends ActionStopWorkflowModel {

	/** Serial Version ID. */
	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	public String getClientTypeName() {
		return TextUtil.get("actionType-stopWorkflow");
	}
}

/*
 * Client-side variant of the wait action model; its only addition is the display type name, read
 * through TextUtil under the key actionType-wait.
 */
package se.obmevo.corbit.client.workflowcomponent.action;

import se.obmevo.corbit.common.wcomponent.action.ActionWaitModel;
import se.obmevo.util.TextUtil;

public class ClientActionWaitModel extends ActionWaitModel {

	/** Serial Version ID. */
	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	public String getClientTypeName() {
		return TextUtil.get("actionType-wait");
	}
}

/*
 * Client-side variant of the QXP action model; its only addition is the display type name, read
 * through TextUtil under the key actionType-qxp.
 */
package se.obmevo.corbit.client.workflowcomponent.action;

import se.obmevo.corbit.common.wcomponent.action.ActionQXPModel;
import se.obmevo.util.TextUtil;

public class ClientActionQXPModel extends ActionQXPModel {

	/** Serial Version ID. */
	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	public String getClientTypeName() {
		return TextUtil.get("actionType-qxp");
	}
}

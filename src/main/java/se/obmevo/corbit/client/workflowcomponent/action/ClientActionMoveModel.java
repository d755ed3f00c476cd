/*
 * Client-side variant of the move action model; its only addition is the display type name, read
 * through TextUtil under the key actionType-move.
 */
package se.obmevo.corbit.client.workflowcomponent.action;

import se.obmevo.corbit.common.wcomponent.action.ActionMoveModel;
import se.obmevo.util.TextUtil;

public class ClientActionMoveModel extends ActionMoveModel {

	/** Serial Version ID. */
	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	public String getClientTypeName() {
		return TextUtil.get("actionType-move");
	}
}

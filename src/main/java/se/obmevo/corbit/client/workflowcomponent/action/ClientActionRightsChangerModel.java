/*
 * Client-side variant of the rights changer action model; its only addition is the display type
 * name, read through TextUtil under the key actionType-rightsChanger.
 */
package se.obmevo.corbit.client.workflowcomponent.action;

import se.obmevo.corbit.common.wcomponent.action.ActionRightsChangerModel;
import se.obmevo.util.TextUtil;

public class ClientActionRightsChangerModel extends ActionRightsChangerModel {

	/** Serial Version ID. */
	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	public String getClientTypeName() {
		return TextUtil.get("actionType-rightsChanger");
	}
}

/*
 * Client-side variant of the REST action model; its only addition is the display type name, read
 * through TextUtil under the key actionType-REST.
 */
package se.obmevo.corbit.client.workflowcomponent.action;

import se.obmevo.corbit.common.wcomponent.action.ActionRESTModel;
import se.obmevo.util.TextUtil;

public class ClientActionRESTModel extends ActionRESTModel {

	/** Serial Version ID. */
	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	public String getClientTypeName() {
		return TextUtil.get("actionType-REST");
	}
}

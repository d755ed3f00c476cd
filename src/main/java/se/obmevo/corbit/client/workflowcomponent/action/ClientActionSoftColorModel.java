/*
 * Client-side variant of the soft color action model; its only addition is the display type name,
 * read through TextUtil under the key actionType-softColor.
 */
package se.obmevo.corbit.client.workflowcomponent.action;

import se.obmevo.corbit.common.wcomponent.action.ActionSoftColorModel;
import se.obmevo.util.TextUtil;

public class ClientActionSoftColorModel extends ActionSoftColorModel {

	/** Serial Version ID. */
	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	public String getClientTypeName() {
		return TextUtil.get("actionType-softColor");
	}
}

/*
 * Client-side variant of the XMP action model; its only addition is the display type name, read
 * through TextUtil under the key actionType-xmp.
 */
package se.obmevo.corbit.client.workflowcomponent.action;

import se.obmevo.corbit.common.wcomponent.action.ActionXMPModel;
import se.obmevo.util.TextUtil;

public class ClientActionXMPModel extends ActionXMPModel {

	/** Serial Version ID. */
	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	public String getClientTypeName() {
		return TextUtil.get("actionType-xmp");
	}
}

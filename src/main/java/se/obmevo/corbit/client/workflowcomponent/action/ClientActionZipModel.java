/*
 * Client-side variant of the zip action model; its only addition is the display type name, read
 * through TextUtil under the key actionType-zip.
 */
package se.obmevo.corbit.client.workflowcomponent.action;

import se.obmevo.corbit.common.wcomponent.action.ActionZipModel;
import se.obmevo.util.TextUtil;

public class ClientActionZipModel extends ActionZipModel {

	/** Serial Version ID. */
	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	public String getClientTypeName() {
		return TextUtil.get("actionType-zip");
	}
}

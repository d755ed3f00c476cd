/*
 * Client-side variant of the unzip action model; its only addition is the display type name, read
 * through TextUtil under the key actionType-unzip.
 */
package se.obmevo.corbit.client.workflowcomponent.action;

import se.obmevo.corbit.common.wcomponent.action.ActionUnzipModel;
import se.obmevo.util.TextUtil;

public class ClientActionUnzipModel extends ActionUnzipModel {

	/** Serial Version ID. */
	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	public String getClientTypeName() {
		return TextUtil.get("actionType-unzip");
	}
}

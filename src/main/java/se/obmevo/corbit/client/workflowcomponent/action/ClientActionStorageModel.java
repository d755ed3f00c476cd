/*
 * Client-side variant of the storage action model; its only addition is the display type name,
 * read through TextUtil under the key actionType-storage.
 */
package se.obmevo.corbit.client.workflowcomponent.action;

import se.obmevo.corbit.common.wcomponent.action.ActionStorageModel;
import se.obmevo.util.TextUtil;

public class ClientActionStorageModel extends ActionStorageModel {

	/** Serial Version ID. */
	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	public String getClientTypeName() {
		return TextUtil.get("actionType-storage");
	}
}

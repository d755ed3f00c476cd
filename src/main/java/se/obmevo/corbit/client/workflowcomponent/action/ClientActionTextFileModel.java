/*
 * Client-side variant of the text file action model; its only addition is the display type name,
 * read through TextUtil under the key actionType-textFile.
 */
package se.obmevo.corbit.client.workflowcomponent.action;

import se.obmevo.corbit.common.wcomponent.action.ActionTextFileModel;
import se.obmevo.util.TextUtil;

public class ClientActionTextFileModel extends ActionTextFileModel {

	/** Serial Version ID. */
	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	public String getClientTypeName() {
		return TextUtil.get("actionType-textFile");
	}
}

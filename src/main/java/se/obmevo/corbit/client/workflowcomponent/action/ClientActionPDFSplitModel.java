/*
 * Client-side variant of the PDF split action model; its only addition is the display type name,
 * read through TextUtil under the key actionType-pdfSplit.
 */
package se.obmevo.corbit.client.workflowcomponent.action;

import se.obmevo.corbit.common.wcomponent.action.ActionPDFSplitModel;
import se.obmevo.util.TextUtil;

public class ClientActionPDFSplitModel extends ActionPDFSplitModel {
	
	/** Serial Version ID. */
	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	public String getClientTypeName() {
		return TextUtil.get("actionType-pdfSplit");
	}
}

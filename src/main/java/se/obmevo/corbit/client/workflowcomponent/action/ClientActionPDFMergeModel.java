/*
 * Client-side variant of the PDF merge action model; its only addition is the display type name,
 * read through TextUtil under the key actionType-pdfMerge.
 */
package se.obmevo.corbit.client.workflowcomponent.action;

import se.obmevo.corbit.common.wcomponent.action.ActionPDFMergeModel;
import se.obmevo.util.TextUtil;

public class ClientActionPDFMergeModel extends ActionPDFMergeModel {

	/** Serial Version ID. */
	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	public String getClientTypeName() {
		return TextUtil.get("actionType-pdfMerge");
	}
}

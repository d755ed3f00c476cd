package se.obmevo.corbit.common.wcomponent.action;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.CorbitConstants;

/**
 * PDF split action: writes each page of the source PDF to its own file in the destination folder.
 */
public class ActionPDFSplitModel extends AWorkflowActionModel {
	private static final long serialVersionUID = 1L;

	@Override
	public String getClassID() {
		return CorbitConstants.WCMP_ACTION_PDF_SPLIT;
	}
}

package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.CorbitConstants;

/**
 * PDF merge action: merges the listed PDF sources into one file at the destination.
 */
public class ActionPDFMergeModel extends AWorkflowActionModel {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_SOURCE_LIST = "sourceList";

	@Override
	public String getClassID() {
		return CorbitConstants.WCMP_ACTION_PDF_MERGE;
	}

	public List<String> getSources() {
		return getList(P_SOURCE_LIST);
	}
}

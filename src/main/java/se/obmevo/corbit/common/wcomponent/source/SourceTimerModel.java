package se.obmevo.corbit.common.wcomponent.source;

import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.CorbitConstants;

/**
 * Timer source: starts a handling at each time of its schedule; it has no files.
 */
public class SourceTimerModel extends AWorkflowSourceModel {
	private static final long serialVersionUID = 1L;

	@Override
	public String getClassID() {
		return CorbitConstants.WCMP_SOURCE_TIMER;
	}

	@Override
	public int getFolderFileCount(String strFolder) {
		return 0;
	}

	@Override
	public boolean hasFile(String strFile) {
		return false;
	}
}

package se.obmevo.corbit.common.wcomponent.filter;

import se.obmevo.corbit.common.AWorkflowFilterModel;
import se.obmevo.corbit.common.CorbitConstants;

/**
 * Miscellaneous filter: checks any item against its restrictions.
 */
public class FilterMiscModel extends AWorkflowFilterModel {
	private static final long serialVersionUID = 1L;

	@Override
	public String getClassID() {
		return CorbitConstants.WCMP_FILTER_MISC;
	}
}

package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import se.obmevo.util.TextUtil;

/**
 * Restriction on the page count of a PDF.
 */
public class RestrictionPanePageCount extends ARestrictionPaneCount {

	/**
	 * {@inheritDoc}
	 */
	public String getHumanName() {
		return TextUtil.get("restrictionPageCount");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRestrictionID() {
		return "pageCount";
	}

}

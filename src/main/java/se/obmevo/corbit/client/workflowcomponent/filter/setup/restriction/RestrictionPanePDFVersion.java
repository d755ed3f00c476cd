package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import se.obmevo.util.TextUtil;

/**
 * Restriction on the PDF version number, such as 1.4.
 */
public class RestrictionPanePDFVersion extends ARestrictionPaneCount {

	/**
	 * {@inheritDoc}
	 */
	public String getHumanName() {
		return TextUtil.get("restrictionPDFVersion");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRestrictionID() {
		return "PDFVersion";
	}

}

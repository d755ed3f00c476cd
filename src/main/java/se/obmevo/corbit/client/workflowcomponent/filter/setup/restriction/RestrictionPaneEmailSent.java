/*
 * Reuses the time restriction pane and supplies only the label text key restrictionEmailSent and
 * the stored ID "emailSent".
 */
package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import se.obmevo.util.TextUtil;

public class RestrictionPaneEmailSent extends ARestrictionPaneTime {

	/**
	 * {@inheritDoc}
	 */
	public String getHumanName() {
		return TextUtil.get("restrictionEmailSent");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRestrictionID() {
		return "emailSent";
	}

}

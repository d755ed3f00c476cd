package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import se.obmevo.util.TextUtil;

/**
 * Restriction on the modification time; all inputs come from the time pane.
 */
public class RestrictionPaneModificationTime extends ARestrictionPaneTime {

	/**
	 * {@inheritDoc}
	 */
	public String getHumanName() {
		return TextUtil.get("restrictionModificationTime");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRestrictionID() {
		return "modificationTime";
	}

}

package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import se.obmevo.util.TextUtil;

/**
 * Restriction on the time since the item was found; all inputs come from the time pane.
 */
public class RestrictionPaneTimeFromDiscovery extends ARestrictionPaneTime {

	/**
	 * {@inheritDoc}
	 */
	public String getHumanName() {
		return TextUtil.get("restrictionTimeFromDiscovery");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRestrictionID() {
		return "timeFromDiscovery";
	}

}

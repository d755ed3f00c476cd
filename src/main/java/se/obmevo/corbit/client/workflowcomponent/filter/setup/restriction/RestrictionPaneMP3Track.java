package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import se.obmevo.util.TextUtil;

/**
 * Number restriction on the MP3 tag "track".
 */
public class RestrictionPaneMP3Track extends ARestrictionPaneCount {

	/**
	 * {@inheritDoc}
	 */
	public String getHumanName() {
		return TextUtil.get("restrictionMP3Track");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRestrictionID() {
		return "mp3int.track";
	}

}

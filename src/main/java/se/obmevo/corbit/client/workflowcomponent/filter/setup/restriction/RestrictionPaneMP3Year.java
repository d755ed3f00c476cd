package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import se.obmevo.util.TextUtil;

/**
 * Number restriction on the MP3 tag "year".
 */
public class RestrictionPaneMP3Year extends ARestrictionPaneCount {

	/**
	 * {@inheritDoc}
	 */
	public String getHumanName() {
		return TextUtil.get("restrictionMP3Year");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRestrictionID() {
		return "mp3int.year";
	}

}

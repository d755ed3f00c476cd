package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import se.obmevo.util.TextUtil;

/**
 * Number restriction on the MP3 tag "trackcount".
 */
public class RestrictionPaneMP3TrackCount extends ARestrictionPaneCount {

	/**
	 * {@inheritDoc}
	 */
	public String getHumanName() {
		return TextUtil.get("restrictionMP3TrackCount");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRestrictionID() {
		return "mp3int.trackcount";
	}

}

/*
 * Provides the display name and the saved ID of a text restriction pane whose inputs the base
 * class builds.
 */
package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.util.TextUtil;

/**
 * Text restriction on the MP3 tag "genre".
 */
public class RestrictionPaneMP3Genre extends ARestrictionPaneMacroText {

	public RestrictionPaneMP3Genre() {
		// Hands the full macro list to the base text input.
		super(CorbitClientUtil.getMacroListFull());
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHumanName() {
		return TextUtil.get("restrictionMP3Genre");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRestrictionID() {
		return "mp3string.genre";
	}

}

/*
 * Names an album-tag text restriction by its localized label and the ID "mp3string.album"; the
 * macro-aware text editing comes from the parent class, given the full macro list.
 */
package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.util.TextUtil;

/**
 * Text restriction on the MP3 tag "album".
 */
public class RestrictionPaneMP3Album extends ARestrictionPaneMacroText {

	public RestrictionPaneMP3Album() {
		super(CorbitClientUtil.getMacroListFull());
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHumanName() {
		return TextUtil.get("restrictionMP3Album");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRestrictionID() {
		return "mp3string.album";
	}

}

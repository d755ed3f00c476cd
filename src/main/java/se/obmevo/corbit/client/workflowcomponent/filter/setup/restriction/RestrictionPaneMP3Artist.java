/*
 * Names an artist-tag text restriction by its localized label and the ID "mp3string.artist"; the
 * macro-aware text editing comes from the parent class, given the full macro list.
 */
package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.util.TextUtil;

/**
 * Text restriction on the MP3 tag "artist".
 */
public class RestrictionPaneMP3Artist extends ARestrictionPaneMacroText {

	public RestrictionPaneMP3Artist() {
		super(CorbitClientUtil.getMacroListFull());
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHumanName() {
		return TextUtil.get("restrictionMP3Artist");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRestrictionID() {
		return "mp3string.artist";
	}

}

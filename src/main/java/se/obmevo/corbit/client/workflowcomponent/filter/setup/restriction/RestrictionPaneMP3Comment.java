/*
 * Names a comment-tag text restriction by its localized label and the ID "mp3string.comment"; the
 * macro-aware text editing comes from the parent class, given the full macro list.
 */
package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.util.TextUtil;

/**
 * Text restriction on the MP3 tag "comment".
 */
public class RestrictionPaneMP3Comment extends ARestrictionPaneMacroText {

	public RestrictionPaneMP3Comment() {
		super(CorbitClientUtil.getMacroListFull());
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHumanName() {
		return TextUtil.get("restrictionMP3Comment");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRestrictionID() {
		return "mp3string.comment";
	}

}

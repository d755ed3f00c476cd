/*
 * Supplies the shared macro-text restriction pane with the full macro list, the label text key
 * restrictionAttachmentName and the restriction ID "attName" under which it is stored.
 */
package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.util.TextUtil;

public class RestrictionPaneAttachmentName extends ARestrictionPaneMacroText {

	public RestrictionPaneAttachmentName() {
		super(CorbitClientUtil.getMacroListFull());
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHumanName() {
		return TextUtil.get("restrictionAttachmentName");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRestrictionID() {
		return "attName";
	}

}

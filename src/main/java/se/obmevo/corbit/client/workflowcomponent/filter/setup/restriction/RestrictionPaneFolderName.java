/*
 * Supplies the shared macro-text restriction pane with the full macro list, the label text key
 * restrictionFolderName and the stored restriction ID "folderName".
 */
package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.util.TextUtil;

public class RestrictionPaneFolderName extends ARestrictionPaneMacroText {

	public RestrictionPaneFolderName() {
		super(CorbitClientUtil.getMacroListFull());
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHumanName() {
		return TextUtil.get("restrictionFolderName");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRestrictionID() {
		return "folderName";
	}

}

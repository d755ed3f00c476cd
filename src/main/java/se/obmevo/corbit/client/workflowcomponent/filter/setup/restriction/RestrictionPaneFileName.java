/*
 * Supplies the shared macro-text restriction pane with the full macro list, the label text key
 * restrictionFileName and the stored restriction ID "fileName".
 */
package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.util.TextUtil;

public class RestrictionPaneFileName extends ARestrictionPaneMacroText {

	public RestrictionPaneFileName() {
		super(CorbitClientUtil.getMacroListFull());
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHumanName() {
		return TextUtil.get("restrictionFileName");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRestrictionID() {
		return "fileName";
	}

}

/*
 * Supplies the shared macro-text restriction pane with the full macro list, the label text key
 * restrictionEmailTo and the stored restriction ID "emailTo".
 */
package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.util.TextUtil;

public class RestrictionPaneEmailTo extends ARestrictionPaneMacroText {

	public RestrictionPaneEmailTo() {
		super(CorbitClientUtil.getMacroListFull());
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHumanName() {
		return TextUtil.get("restrictionEmailTo");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRestrictionID() {
		return "emailTo";
	}

}

/*
 * Supplies the shared macro-text restriction pane with the full macro list, the label text key
 * restrictionEmailBody and the stored restriction ID "emailBody".
 */
package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.util.TextUtil;

public class RestrictionPaneEmailBody extends ARestrictionPaneMacroText {

	public RestrictionPaneEmailBody() {
		super(CorbitClientUtil.getMacroListFull());
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHumanName() {
		return TextUtil.get("restrictionEmailBody");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRestrictionID() {
		return "emailBody";
	}

}

/*
 * Supplies the shared macro-text restriction pane with the full macro list, the label text key
 * restrictionEmailSender and the stored restriction ID "emailSender".
 */
package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.util.TextUtil;

public class RestrictionPaneEmailSender extends ARestrictionPaneMacroText {

	public RestrictionPaneEmailSender() {
		super(CorbitClientUtil.getMacroListFull());
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHumanName() {
		return TextUtil.get("restrictionEmailSender");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRestrictionID() {
		return "emailSender";
	}

}

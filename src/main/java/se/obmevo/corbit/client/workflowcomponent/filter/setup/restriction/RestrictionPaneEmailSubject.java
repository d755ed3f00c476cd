/*
 * Supplies the shared macro-text restriction pane with the full macro list, the label text key
 * restrictionEmailSubject and the stored restriction ID "emailSubject".
 */
package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.util.TextUtil;

public class RestrictionPaneEmailSubject extends ARestrictionPaneMacroText {

	public RestrictionPaneEmailSubject() {
		super(CorbitClientUtil.getMacroListFull());
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHumanName() {
		return TextUtil.get("restrictionEmailSubject");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRestrictionID() {
		return "emailSubject";
	}

}

package se.obmevo.corbit.common;

/**
 * An extra output connector of an action: its UID, the style key of its colour and the text key
 * of its tooltip.
 */
public class WorkflowConnectorBase {
	private final String mstrUID;
	private final String mstrColorKey;
	private final String mstrTooltipKey;

	public WorkflowConnectorBase(String strUID, String strColorKey, String strTooltipKey) {
		mstrUID = strUID;
		mstrColorKey = strColorKey;
		mstrTooltipKey = strTooltipKey;
	}

	public String getColorKey() {
		return mstrColorKey;
	}

	public String getTooltipKey() {
		return mstrTooltipKey;
	}

	public String getUID() {
		return mstrUID;
	}
}

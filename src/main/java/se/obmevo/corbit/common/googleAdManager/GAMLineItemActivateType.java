package se.obmevo.corbit.common.googleAdManager;

/**
 * Whether a line item is activated after a creative is added to it.
 */
public enum GAMLineItemActivateType {
	DO_NOT_CHANGE("doNotChange"),
	ACTIVATE_IF_ALL_CREATIVES_EXISTS("activateIfAllCreativesExists"),
	ALWAYS_ACTIVATE("alwaysActivate");

	/**
	 * The first value for an unknown or null value.
	 */
	public static GAMLineItemActivateType parse(String strValue) {
		for (GAMLineItemActivateType item : values()) {
			if (item.getValue().equals(strValue)) return item;
		}
		return values()[0];
	}

	private String mstrValue;

	private GAMLineItemActivateType(String strValue) {
		mstrValue = strValue;
	}

	public String getValue() {
		return mstrValue;
	}
}

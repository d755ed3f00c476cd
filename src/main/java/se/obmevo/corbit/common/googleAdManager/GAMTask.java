package se.obmevo.corbit.common.googleAdManager;

/**
 * The tasks the Google Ad Manager action can run.
 */
public enum GAMTask {
	NONE(""),
	ADD_CREATIVE_TO_LINE_ITEM("addCreativeToLineItem");

	/**
	 * The first value for an unknown or null value.
	 */
	public static GAMTask parse(String strValue) {
		for (GAMTask item : values()) {
			if (item.getValue().equals(strValue)) return item;
		}
		return values()[0];
	}

	private String mstrValue;

	private GAMTask(String strValue) {
		mstrValue = strValue;
	}

	public String getValue() {
		return mstrValue;
	}
}

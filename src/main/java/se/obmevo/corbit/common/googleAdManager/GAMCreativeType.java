package se.obmevo.corbit.common.googleAdManager;

/**
 * The kinds of creative the Google Ad Manager action can make.
 */
public enum GAMCreativeType {
	NONE(""),
	IMAGE("image");

	/**
	 * The first value for an unknown or null value.
	 */
	public static GAMCreativeType parse(String strValue) {
		for (GAMCreativeType item : values()) {
			if (item.getValue().equals(strValue)) return item;
		}
		return values()[0];
	}

	private String mstrValue;

	private GAMCreativeType(String strValue) {
		mstrValue = strValue;
	}

	public String getValue() {
		return mstrValue;
	}
}

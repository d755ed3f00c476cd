package se.obmevo.corbit.common;

/**
 * What the Facebook action does with the item.
 */
public enum FacebookHandlingType {
	UPLOAD_PHOTO("uploadPhoto");

	/**
	 * Returns the type with the given value; null for an unknown value.
	 */
	public static FacebookHandlingType parse(String strValue) {
		for (FacebookHandlingType data : values()) if (data.getValue().equals(strValue)) return data;
		return null;
	}

	private final String mstrValue;

	private FacebookHandlingType(String strValue) {
		mstrValue = strValue;
	}

	public String getValue() {
		return mstrValue;
	}
}

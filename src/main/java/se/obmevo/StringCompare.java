package se.obmevo;

/**
 * Comparison of a text with a test value.
 */
public enum StringCompare {
	EQUALS("equals"),
	CONTAINS("contains"),
	HAS_VALUE("hasValue"),
	RANGE("range");

	/**
	 * The comparison of the ID; EQUALS for null or an unknown ID.
	 */
	public static StringCompare parse(String strID) {
		for (StringCompare compare : values()) if (compare.mstrID.equals(strID)) return compare;
		return EQUALS;
	}

	private final String mstrID;

	private StringCompare(String strID) {
		mstrID = strID;
	}

	public String getID() {
		return mstrID;
	}
}

package se.obmevo.corbit.common;

/**
 * How two values are compared: as text, as numbers or as dates.
 */
public enum Comparison {
	DATE_LESS_THAN("dateLessThan"), DATE_LESS_THAN_OR_EQUALS("dateLessThanOrEquals"), DATE_MORE_THAN("dateMoreThan"),
	DATE_MORE_THAN_OR_EQUALS("dateMoreThanOrEquals"), EQUALS("equals"), HAS_VALUE("hasValue"), LESS_THAN("lessThan"),
	LESS_THAN_OR_EQUALS("lessThanOrEquals"), MORE_THAN("moreThan"), MORE_THAN_OR_EQUALS("moreThanOrEquals"), NOT_EQUALS("notEquals");

	/**
	 * Returns the comparison with the given value; EQUALS for an unknown value.
	 */
	public static Comparison parse(String strValue) {
		for (Comparison data : values()) if (data.getValue().equals(strValue)) return data;
		return EQUALS;
	}

	private final String mstrValue;

	private Comparison(String strValue) {
		mstrValue = strValue;
	}

	public String getValue() {
		return mstrValue;
	}

	/**
	 * Returns whether the values are dates, read with a date format.
	 */
	public boolean isRequiringDateFormat() {
		return mstrValue.startsWith("date");
	}

	/**
	 * Returns whether a second value is compared with the first (HAS_VALUE checks one value).
	 */
	public boolean isRequiringTwoValues() {
		return this != HAS_VALUE;
	}
}

package se.obmevo;

/**
 * Comparison of a number with a test value; NONE does not check.
 */
public enum NumberCompare {
	NONE("none"),
	EQUALS("equals"),
	NOT_EQUALS("notEquals"),
	LESS_THAN("lessThan"),
	MORE_THAN("moreThan");

	/**
	 * The comparison of the value; NONE for null or an unknown value.
	 */
	public static NumberCompare parse(String strValue) {
		for (NumberCompare compare : values()) if (compare.mstrValue.equals(strValue)) return compare;
		return NONE;
	}

	private final String mstrValue;

	private NumberCompare(String strValue) {
		mstrValue = strValue;
	}

	/**
	 * Whether the actual value compares to the test value: LESS_THAN passes when dActual is less
	 * than dTest.
	 */
	public boolean check(double dActual, double dTest) {
		switch (this) {
			case EQUALS: return dActual == dTest;
			case NOT_EQUALS: return dActual != dTest;
			case LESS_THAN: return dActual < dTest;
			case MORE_THAN: return dActual > dTest;
			default: return true;
		}
	}

	public String getValue() {
		return mstrValue;
	}

	/**
	 * The opposite comparison (EQUALS and NOT_EQUALS, LESS_THAN and MORE_THAN).
	 */
	public NumberCompare invert() {
		switch (this) {
			case EQUALS: return NOT_EQUALS;
			case NOT_EQUALS: return EQUALS;
			case LESS_THAN: return MORE_THAN;
			case MORE_THAN: return LESS_THAN;
			default: return NONE;
		}
	}
}

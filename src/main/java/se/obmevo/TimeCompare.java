package se.obmevo;

/**
 * Whether a time lies more or less than an interval back: MORE_THAN passes for times before the
 * reference time (now less the interval), LESS_THAN for times after it.
 */
public enum TimeCompare {
	LESS_THAN("lessThan"),
	MORE_THAN("moreThan");

	/**
	 * The comparison of the value; MORE_THAN for null or an unknown value.
	 */
	public static TimeCompare parse(String strValue) {
		for (TimeCompare compare : values()) if (compare.mstrValue.equals(strValue)) return compare;
		return MORE_THAN;
	}

	private final String mstrValue;

	private TimeCompare(String strValue) {
		mstrValue = strValue;
	}

	public boolean compare(long lReference, long lTime) {
		return this == MORE_THAN ? lTime < lReference : lTime > lReference;
	}

	public String getValue() {
		return mstrValue;
	}

	public TimeCompare invert() {
		return this == MORE_THAN ? LESS_THAN : MORE_THAN;
	}
}

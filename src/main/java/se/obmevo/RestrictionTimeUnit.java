package se.obmevo;

/**
 * Time units of restriction intervals.
 */
public enum RestrictionTimeUnit {
	SECOND("second", 1000L),
	MINUTE("minute", 60000L),
	HOUR("hour", 3600000L),
	DAY("day", 86400000L);

	/**
	 * The unit of the ID; DAY for null or an unknown ID.
	 */
	public static RestrictionTimeUnit getUnit(String strID) {
		for (RestrictionTimeUnit unit : values()) if (unit.mstrID.equals(strID)) return unit;
		return DAY;
	}

	private final String mstrID;
	private final long mlMillis;

	private RestrictionTimeUnit(String strID, long lMillis) {
		mstrID = strID;
		mlMillis = lMillis;
	}

	public String getID() {
		return mstrID;
	}

	public long milliSecondMultplier() {
		return mlMillis;
	}
}

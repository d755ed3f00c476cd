package se.obmevo.corbit.common;

/**
 * Which bucket a value is kept in: the handled object's, the workflow's (STATION) or the system's.
 */
public enum BucketType {
	OBJECT("object"), STATION("station"), SYSTEM("system");

	/**
	 * Returns the type with the given value; OBJECT for an unknown value.
	 */
	public static BucketType parse(String strValue) {
		for (BucketType data : values()) if (data.getValue().equals(strValue)) return data;
		return OBJECT;
	}

	private final String mstrValue;

	private BucketType(String strValue) {
		mstrValue = strValue;
	}

	public String getValue() {
		return mstrValue;
	}
}

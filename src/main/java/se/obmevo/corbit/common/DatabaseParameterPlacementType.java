package se.obmevo.corbit.common;

/**
 * How a database parameter is placed: by its index or by its name (KEY).
 */
public enum DatabaseParameterPlacementType {
	INDEX("index"), KEY("key"), NONE("");

	/**
	 * Returns the placement with the given value; NONE for an unknown value.
	 */
	public static DatabaseParameterPlacementType parse(String strValue) {
		for (DatabaseParameterPlacementType data : values()) if (data.getValue().equals(strValue)) return data;
		return NONE;
	}

	private final String mstrValue;

	private DatabaseParameterPlacementType(String strValue) {
		mstrValue = strValue;
	}

	public String getValue() {
		return mstrValue;
	}
}

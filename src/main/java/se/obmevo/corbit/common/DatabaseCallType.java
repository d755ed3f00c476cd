package se.obmevo.corbit.common;

/**
 * What the database action calls: a query, a function or a stored procedure.
 */
public enum DatabaseCallType {
	FUNCTION("function"), PROCEDURE("procedure"), QUERY("query");

	/**
	 * Returns the type with the given value; QUERY for an unknown value.
	 */
	public static DatabaseCallType parse(String strValue) {
		for (DatabaseCallType data : values()) if (data.getValue().equals(strValue)) return data;
		return QUERY;
	}

	private final String mstrValue;

	private DatabaseCallType(String strValue) {
		mstrValue = strValue;
	}

	public String getValue() {
		return mstrValue;
	}
}

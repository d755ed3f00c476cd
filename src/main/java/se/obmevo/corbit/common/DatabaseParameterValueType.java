/*
 * Pairs each stored type name of a database parameter with the matching java.sql.Types constant.
 * parse finds a constant by exact, case-sensitive comparison of the stored name and falls back to
 * NONE.
 */
package se.obmevo.corbit.common;

import java.sql.Types;

/**
 * The SQL type of a database parameter value, with its java.sql.Types ID.
 */
public enum DatabaseParameterValueType {
	BIGINT("bigint", Types.BIGINT),
	BINARY("binary", Types.BINARY),
	BIT("bit", Types.BIT),
	BLOB("blob", Types.BLOB),
	BOOLEAN("boolean", Types.BOOLEAN),
	CHAR("char", Types.CHAR),
	CLOB("clob", Types.CLOB),
	DATE("date", Types.DATE),
	DECIMAL("decimal", Types.DECIMAL),
	DISTINCT("distinct", Types.DISTINCT),
	DOUBLE("double", Types.DOUBLE),
	FLOAT("float", Types.FLOAT),
	INTEGER("integer", Types.INTEGER),
	LONGVARBINARY("longvarbinary", Types.LONGVARBINARY),
	LONGVARCHAR("longvarchar", Types.LONGVARCHAR),
	NCHAR("nchar", Types.NCHAR),
	NULL("null", Types.NULL),
	NUMERIC("numeric", Types.NUMERIC),
	REAL("real", Types.REAL),
	SMALLINT("smallint", Types.SMALLINT),
	TIME("time", Types.TIME),
	TIMESTAMP("timestamp", Types.TIMESTAMP),
	TINYINT("tinyint", Types.TINYINT),
	VARBINARY("varbinary", Types.VARBINARY),
	VARCHAR("varchar", Types.VARCHAR),
	/**
	 * NONE's value is the empty string, so an unset stored type parses to it, and its SQL ID is
	 * Types.OTHER.
	 */
	NONE("", Types.OTHER);

	/**
	 * Returns the type with the given value; NONE for an unknown value.
	 */
	public static DatabaseParameterValueType parse(String strValue) {
		// Scans every constant in declaration order. For example "varchar" returns VARCHAR
		// (Types.VARCHAR), while "VARCHAR" in capitals or a null input matches nothing and returns
		// NONE.
		for (DatabaseParameterValueType data : values()) if (data.getValue().equals(strValue)) return data;
		return NONE;
	}

	private final String mstrValue;
	private final int miSQLID;

	private DatabaseParameterValueType(String strValue, int iSQLID) {
		mstrValue = strValue;
		miSQLID = iSQLID;
	}

	public int getSQLID() {
		return miSQLID;
	}

	public String getValue() {
		return mstrValue;
	}
}

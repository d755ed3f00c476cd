package se.obmevo.database;

/**
 * The kinds of database server a connection can be made to.
 */
public enum DatabaseConnectionType
{
	NONE("none"),
	FILEMAKER("filemaker"),
	MYSQL("mysql"),
	MSSQL("mssql"),
	SQLSERVER("sqlserver"),
	ORACLE("oracle"),
	POSTGRESQL("postgresql");

	private final String mstrValue;

	private DatabaseConnectionType(String strValue)
	{
		mstrValue = strValue;
	}

	public String getValue()
	{
		return mstrValue;
	}

	/** NONE for an unknown value. */
	public static DatabaseConnectionType parse(String strValue)
	{
		for (DatabaseConnectionType type : values())
			if (type.mstrValue.equalsIgnoreCase(strValue) || type.name().equalsIgnoreCase(strValue))
				return type;
		return NONE;
	}
}

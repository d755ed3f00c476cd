package se.obmevo.database;

/**
 * How the database on the server is named: by its SID or by its service name.
 */
public enum DatabaseDestinationType
{
	NONE("none"),
	SID("sid"),
	SERVICE("service");

	private final String mstrValue;

	private DatabaseDestinationType(String strValue)
	{
		mstrValue = strValue;
	}

	public String getValue()
	{
		return mstrValue;
	}

	/** NONE for an unknown value. */
	public static DatabaseDestinationType parse(String strValue)
	{
		for (DatabaseDestinationType type : values())
			if (type.mstrValue.equalsIgnoreCase(strValue) || type.name().equalsIgnoreCase(strValue))
				return type;
		return NONE;
	}
}

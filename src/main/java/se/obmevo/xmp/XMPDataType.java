package se.obmevo.xmp;

/**
 * The value type of an XMP property.
 */
public enum XMPDataType
{
	CI_STRING("ci-string"),
	STRING("string"),
	DATE("date"),
	LANGUAGE("language"),
	BAG("bag"),
	SEQ_STRING("seqString"),
	SEQ_DATE("seqDate"),
	INT("int"),
	BOOLEAN("boolean"),
	REAL("real");

	private final String mstrValue;

	private XMPDataType(String strValue)
	{
		mstrValue = strValue;
	}

	public String getValue()
	{
		return mstrValue;
	}

	/** Takes the value or the constant's name, in any case; anything else is STRING. */
	public static XMPDataType parse(String strValue)
	{
		for (XMPDataType type : values())
			if (type.mstrValue.equalsIgnoreCase(strValue) || type.name().equalsIgnoreCase(strValue))
				return type;
		return STRING;
	}
}

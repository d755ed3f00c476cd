package se.obmevo.corbit.common.portfolio;

/**
 * Value type of a Portfolio field definition, by its API name.
 */
public enum PortfolioFieldDefType {
	BOOLEAN("boolean"),
	DATETME("dateTime"),
	DECIMAL("decimal"),
	GEOJSON("geoJson"),
	GEOPOINT("geoPoint"),
	NUMBER("number"),
	PICTURE("picture"),
	STRING("string"),
	TEXTBLOCK("textBlock"),
	UNKNOWN("unknown"),
	URL("url");

	/**
	 * UNKNOWN for a value that matches no type.
	 */
	public static PortfolioFieldDefType parse(String strValue) {
		for (PortfolioFieldDefType item : values()) {
			if (item.getValue().equals(strValue)) return item;
		}
		return UNKNOWN;
	}

	private String mstrValue;

	private PortfolioFieldDefType(String strValue) {
		mstrValue = strValue;
	}

	public String getValue() {
		return mstrValue;
	}
}

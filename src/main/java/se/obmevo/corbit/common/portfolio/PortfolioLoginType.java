package se.obmevo.corbit.common.portfolio;

/**
 * How the Portfolio server is logged in to: user and password, or an API key.
 */
public enum PortfolioLoginType {
	USER("user"),
	API("api");

	/**
	 * Returns null for an unknown or null value.
	 */
	public static PortfolioLoginType parse(String strValue) {
		for (PortfolioLoginType item : values()) {
			if (item.getValue().equals(strValue)) return item;
		}
		return null;
	}

	private String mstrValue;

	private PortfolioLoginType(String strValue) {
		mstrValue = strValue;
	}

	public String getValue() {
		return mstrValue;
	}
}

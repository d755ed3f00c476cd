package se.obmevo.corbit.common.portfolio;

/**
 * Color mode of a derivative made by the Portfolio server.
 */
public enum PortfolioAssetDerivativeColorspace {
	RGB("rgb"),
	CMYK("cmyk"),
	GRAYSCALE("grayscale");

	/**
	 * Returns null for an unknown or null value.
	 */
	public static PortfolioAssetDerivativeColorspace parse(String strValue) {
		for (PortfolioAssetDerivativeColorspace item : values()) {
			if (item.getValue().equals(strValue)) return item;
		}
		return null;
	}

	private String mstrValue;

	private PortfolioAssetDerivativeColorspace(String strValue) {
		mstrValue = strValue;
	}

	public String getValue() {
		return mstrValue;
	}
}

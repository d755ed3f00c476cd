package se.obmevo.corbit.common.portfolio;

/**
 * What a derivative is made from: the original file or its preview.
 */
public enum PortfolioAssetDerivativeSource {
	ORIGINAL("original"),
	PREVIEW("preview");

	/**
	 * Returns null for an unknown or null value.
	 */
	public static PortfolioAssetDerivativeSource parse(String strValue) {
		for (PortfolioAssetDerivativeSource item : values()) {
			if (item.getValue().equals(strValue)) return item;
		}
		return null;
	}

	private String mstrValue;

	private PortfolioAssetDerivativeSource(String strValue) {
		mstrValue = strValue;
	}

	public String getValue() {
		return mstrValue;
	}
}

package se.obmevo.corbit.common.portfolio;

/**
 * Compression of a derivative made by the Portfolio server.
 */
public enum PortfolioAssetDerivativeCompressionType {
	NONE("none"),
	LZW("lzw"),
	ZIP("zip"),
	JPEG("jpeg");

	/**
	 * Returns null for an unknown or null value.
	 */
	public static PortfolioAssetDerivativeCompressionType parse(String strValue) {
		for (PortfolioAssetDerivativeCompressionType item : values()) {
			if (item.getValue().equals(strValue)) return item;
		}
		return null;
	}

	private String mstrValue;

	private PortfolioAssetDerivativeCompressionType(String strValue) {
		mstrValue = strValue;
	}

	public String getValue() {
		return mstrValue;
	}
}

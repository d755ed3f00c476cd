package se.obmevo.corbit.common.portfolio;

/**
 * File format of a derivative made by the Portfolio server, with the extension its files get.
 */
public enum PortfolioAssetDerivativeFileFormat {
	JPEG("jpeg", "jpg"),
	PNG("png", "png"),
	TIFF("tiff", "tif"),
	GIF("gif", "gif"),
	BMP("bmp", "bmp");

	/**
	 * Returns null for an unknown or null value.
	 */
	public static PortfolioAssetDerivativeFileFormat parse(String strValue) {
		for (PortfolioAssetDerivativeFileFormat item : values()) {
			if (item.getValue().equals(strValue)) return item;
		}
		return null;
	}

	private String mstrValue;
	private String mstrExtension;

	private PortfolioAssetDerivativeFileFormat(String strValue, String strExtension) {
		mstrValue = strValue;
		mstrExtension = strExtension;
	}

	public String getFileExtension() {
		return mstrExtension;
	}

	public String getValue() {
		return mstrValue;
	}
}

package se.obmevo.corbit.common.portfolio;

/**
 * The tasks the Portfolio action can run.
 */
public enum PortfolioTask {
	NONE(""),
	GET_ASSET_DERIVATIVE("getAssetDerivative"),
	GET_ASSET_ORIGINAL("getAssetOriginal"),
	GET_ASSETS("getAssets"),
	LIST_CATALOGS("listCatalogs"),
	UPDATE_ASSETS("updateAssets");

	/**
	 * Returns null for an unknown or null value.
	 */
	public static PortfolioTask parse(String strValue) {
		for (PortfolioTask item : values()) {
			if (item.getValue().equals(strValue)) return item;
		}
		return null;
	}

	private String mstrValue;

	private PortfolioTask(String strValue) {
		mstrValue = strValue;
	}

	public String getValue() {
		return mstrValue;
	}
}

package se.obmevo.corbit.common.portfolio;

import javafx.collections.ObservableList;

import se.obmevo.core.AVersionModel;

/**
 * What every asset task of the Portfolio action selects its assets by: catalog, gallery, asset IDs
 * and query terms. Texts may hold macros.
 */
public class PortfolioTaskAssetGeneralModel extends AVersionModel {
	private static final long	serialVersionUID	= 1L;
	private static final String	P_CATALOG_ID		= "catalogID";
	private static final String	P_GALLERY_ID		= "galleryID";
	private static final String	P_ASSET_ID			= "assetID";
	private static final String	P_ASSET_TERM_LIST	= "assetTermList";

	public ObservableList<PortfolioAssetTermModel> assetTerms() {
		return getList(P_ASSET_TERM_LIST);
	}

	public String getAssetID() {
		return getModelProperty(P_ASSET_ID, "");
	}

	public String getCatalogID() {
		return getModelProperty(P_CATALOG_ID, "");
	}

	public String getGalleryID() {
		return getModelProperty(P_GALLERY_ID, "");
	}

	public void setAssetID(String strID) {
		setModelProperty(P_ASSET_ID, strID, false);
	}

	public void setCatalogID(String strID) {
		setModelProperty(P_CATALOG_ID, strID, false);
	}

	public void setGalleryID(String strID) {
		setModelProperty(P_GALLERY_ID, strID, false);
	}
}

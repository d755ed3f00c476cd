package se.obmevo.corbit.common.portfolio;

import javafx.collections.ObservableList;

/**
 * Task that changes field values of the selected assets, optionally embedding them in the
 * original files.
 */
public class PortfolioTaskUpdateAssetModel extends PortfolioTaskAssetGeneralModel {
	private static final long	serialVersionUID	= 1L;
	private static final String	P_EMBED_ORIGINAL	= "embedOriginal";
	private static final String	P_ASSET_CHANGE_LIST	= "assetChangeList";

	public ObservableList<PortfolioAssetChangeActionModel> assetChanges() {
		return getList(P_ASSET_CHANGE_LIST);
	}

	public boolean isEmbedOriginal() {
		return "true".equals(getModelProperty(P_EMBED_ORIGINAL, "false"));
	}

	public void setEmbedOriginal(boolean fEmbed) {
		setModelProperty(P_EMBED_ORIGINAL, String.valueOf(fEmbed), false);
	}
}

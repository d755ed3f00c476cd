package se.obmevo.corbit.client.portfolio;

import se.obmevo.corbit.common.portfolio.PortfolioAssetDerivativeColorspace;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

/**
 * Colorspace of an asset derivative: RGB, CMYK or grayscale.
 */
public class PortfolioAssetDerivativeColorComboBox extends BComboBox<PortfolioAssetDerivativeColorspace> {
	public PortfolioAssetDerivativeColorComboBox() {
		super();
		getItems().addAll(PortfolioAssetDerivativeColorspace.values());
	}

	@Override
	protected void updateItemImpl(BListCell<PortfolioAssetDerivativeColorspace> cell, PortfolioAssetDerivativeColorspace item, boolean empty) {
		super.updateItemImpl(cell, item, empty);
		if (item != null && !empty) {
			// Grayscale has its own text; the others show their value in capitals.
			cell.setText(item == PortfolioAssetDerivativeColorspace.GRAYSCALE ? TextUtil.get("colorspaceGray") : item.getValue().toUpperCase());
		}
	}
}

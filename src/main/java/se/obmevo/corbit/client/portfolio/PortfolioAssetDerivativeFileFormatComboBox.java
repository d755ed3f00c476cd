/*
 * Fills a combo box with every value from PortfolioAssetDerivativeFileFormat.values() and shows
 * each one as its value string in upper case.
 */
package se.obmevo.corbit.client.portfolio;

import se.obmevo.corbit.common.portfolio.PortfolioAssetDerivativeFileFormat;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;

/**
 * File format of an asset derivative, shown in capitals, e.g. JPEG.
 */
public class PortfolioAssetDerivativeFileFormatComboBox extends BComboBox<PortfolioAssetDerivativeFileFormat> {
	public PortfolioAssetDerivativeFileFormatComboBox() {
		super();
		getItems().addAll(PortfolioAssetDerivativeFileFormat.values());
	}

	@Override
	protected void updateItemImpl(BListCell<PortfolioAssetDerivativeFileFormat> cell, PortfolioAssetDerivativeFileFormat item, boolean empty) {
		super.updateItemImpl(cell, item, empty);
		// getValue is only called for a real item, so empty cells never dereference null.
		if (item != null && !empty) {
			cell.setText(item.getValue().toUpperCase());
		}
	}
}

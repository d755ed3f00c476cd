package se.obmevo.corbit.client.portfolio;

import se.obmevo.corbit.common.portfolio.PortfolioAssetDerivativeCompressionType;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class PortfolioAssetCompressionTypeComboBox extends BComboBox<PortfolioAssetDerivativeCompressionType> {
	public PortfolioAssetCompressionTypeComboBox() {
		super();
		
		// Add values
		getItems().addAll(PortfolioAssetDerivativeCompressionType.values());
		// Removing NONE and inserting it at index 0 makes it the first choice whatever its
		// position in the enum.
		getItems().remove(PortfolioAssetDerivativeCompressionType.NONE);
		getItems().add(0, PortfolioAssetDerivativeCompressionType.NONE);
	}
	
	/**
	 * Matches by the type's string value. If nothing matches, including when strType is null, the
	 * current selection is kept.
	 */
	public void setCompressionType(String strType) {
		for(PortfolioAssetDerivativeCompressionType type : getItems()) {
			// Check if equal
			if(type.getValue().equals(strType)) {
				// Set value
				setValue(type);
				break;
			}
		}
	}
	
	@Override
	protected void updateItemImpl(BListCell<PortfolioAssetDerivativeCompressionType> cell, PortfolioAssetDerivativeCompressionType item, boolean empty) {
		super.updateItemImpl(cell, item, empty);

	    if(item == null || empty)
			cell.setGraphic(null);
		else {
			switch(item) {
			// NONE shows localized text, and every other type shows its raw value.
			case NONE:
				cell.setText(TextUtil.get("none"));
				break;
			default:
				cell.setText(item.getValue());
				break;
			}
		}
	}
}

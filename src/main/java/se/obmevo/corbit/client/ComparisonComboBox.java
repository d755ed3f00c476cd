/*
 * Combo box offering the Comparison values passed to its constructor, in that order. It shows a
 * localized prompt while nothing is chosen.
 */
package se.obmevo.corbit.client;

import se.obmevo.corbit.common.Comparison;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class ComparisonComboBox extends BComboBox<Comparison> {
	public ComparisonComboBox(Comparison... values) {
		for(Comparison data : values)
			getItems().add(data);
		setPromptText(TextUtil.get("prompt-comparison"));
	}

	@Override
	protected void updateItemImpl(BListCell<Comparison> cell, Comparison item, boolean empty) {
		super.updateItemImpl(cell, item, empty);
		// Each entry is labeled by looking up the key "comparison-" plus the item's value. Empty
		// cells keep whatever the superclass set.
		if(!empty) {
			String strText = "";
			strText = TextUtil.get("comparison-" + item.getValue());

			cell.setText(strText);
		}
	}
}

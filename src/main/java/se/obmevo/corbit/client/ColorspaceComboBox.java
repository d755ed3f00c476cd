/*
 * Combo box of Colorspace constants with NONE moved to the front. It selects an entry by its
 * string value. GRAY, NONE and TRANSPARENT are shown with localized text and every other constant
 * with its raw value.
 */
package se.obmevo.corbit.client;

import se.obmevo.Colorspace;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class ColorspaceComboBox extends BComboBox<Colorspace> {
	public ColorspaceComboBox() {
		getItems().addAll(Colorspace.values());
		// Removing NONE and then inserting it at index 0 puts it first, wherever it sits in
		// values().
		getItems().remove(Colorspace.NONE);
		getItems().add(0, Colorspace.NONE);
	}

	/**
	 * Selects the first item whose getValue() equals strCS. If no item matches, the current
	 * selection is left as it was.
	 */
	public void setColorspace(String strCS) {
		for(Colorspace cs : getItems()) {
			if(cs.getValue().equals(strCS)) {
				setValue(cs);
				break;
			}
		}
	}
	@Override
	protected void updateItemImpl(BListCell<Colorspace> cell, Colorspace item, boolean empty) {
		super.updateItemImpl(cell, item, empty);
		// Only cells holding an item get a label. Otherwise only the graphic is cleared here.
		if(item != null && !empty) {
			switch(item) {
				case GRAY:
					cell.setText(TextUtil.get("colorspaceGray"));
				break;
				case NONE:
					cell.setText(TextUtil.get("noChange"));
				break;
				case TRANSPARENT:
					cell.setText(TextUtil.get("transparent"));
				break;
				default:
					cell.setText(item.getValue());
				break;
			}
		}
		else
			cell.setGraphic(null);
	}
}

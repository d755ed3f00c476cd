/*
 * Combo box offering the replace, append and precede edit options, labelled with their human
 * names, with localized prompt and cell-left texts.
 */
package se.obmevo.corbit.client;

import se.obmevo.corbit.common.XMPEditOption;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class XMPEditOptionComboBox extends BComboBox<XMPEditOption> {
	
	public XMPEditOptionComboBox() {
		getItems().add(XMPEditOption.REPLACE);
		getItems().add(XMPEditOption.APPEND);
		getItems().add(XMPEditOption.PRECEDE);

		cellLeftProperty().set(TextUtil.get("XMPEditOption"));

		setPromptText(TextUtil.get("prompt-XMPEditOption"));
	}
	
	@Override
	protected void updateItemImpl(BListCell<XMPEditOption> cell, XMPEditOption item, boolean empty) {
		super.updateItemImpl(cell, item, empty);

		// Empty cells keep the text set by the superclass; filled cells show the option's human
		// name.
		if (!empty)
			cell.setText(CorbitClientUtil.getHumanName(item));
	}
}

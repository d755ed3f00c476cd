/*
 * Skin for XMPComboBox that shows the namespace context menu to the right of the control instead
 * of the standard list popup.
 */
package se.obmevo.corbit.client;

import javafx.geometry.Side;
import javafx.scene.control.skin.ComboBoxListViewSkin;

import se.obmevo.corbit.common.xmp.XMPModel;

public class XMPComboBoxListViewSkin extends ComboBoxListViewSkin<XMPModel> {

	public XMPComboBoxListViewSkin (final XMPComboBox comboBox) {
		super (comboBox);
	}
	
	public void show() {
		((XMPComboBox) getSkinnable()).getContextMenu().show (getSkinnable(), Side.RIGHT, 0.0, 0.0);
	}
}

/*
 * A combo box offering three line item activation choices, with DO_NOT_CHANGE preselected. Each
 * choice is shown under a localized caption with its own localized text.
 */
package se.obmevo.corbit.client.googleAdManager;

import se.obmevo.corbit.common.googleAdManager.GAMLineItemActivateType;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class GAMLineItemActivateTypeComboBox extends BComboBox<GAMLineItemActivateType> {

	public GAMLineItemActivateTypeComboBox() {
		super();

		cellLeftProperty().set(TextUtil.get("GAMLineItemActivation"));
		getItems().add(GAMLineItemActivateType.DO_NOT_CHANGE);
		getItems().add(GAMLineItemActivateType.ACTIVATE_IF_ALL_CREATIVES_EXISTS);
		getItems().add(GAMLineItemActivateType.ALWAYS_ACTIVATE);
		// Index 0 is DO_NOT_CHANGE, which becomes the default choice.
		getSelectionModel().select(0);
	}

	@Override
	protected void updateItemImpl(BListCell<GAMLineItemActivateType> cell, GAMLineItemActivateType item, boolean empty) {
		super.updateItemImpl(cell, item, empty);

		if (!empty) {
			String strText = "";

			// Choices are compared by identity. A null item or a constant not listed here leaves
			// the cell text empty.
			if (item != null) {
				if (item == GAMLineItemActivateType.DO_NOT_CHANGE) {
					strText = TextUtil.get("GAMLineItemActivationDoNotChange");
				} else if (item == GAMLineItemActivateType.ACTIVATE_IF_ALL_CREATIVES_EXISTS) {
					strText = TextUtil.get("GAMLineItemActivationActivateIfAllCreativesExists");
				} else if (item == GAMLineItemActivateType.ALWAYS_ACTIVATE) {
					strText = TextUtil.get("GAMLineItemActivationAlwaysActivate");
				}
			}

			cell.setText(strText);
		}
	}
}

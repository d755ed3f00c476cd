/*
 * Combo box for choosing between the SID and SERVICE destination types, with localized label and
 * prompt; each filled cell shows the type's human-readable name.
 */
package se.obmevo.corbit.client;

import se.obmevo.database.DatabaseDestinationType;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class DatabaseDestinationComboBox extends BComboBox<DatabaseDestinationType> {

	public DatabaseDestinationComboBox() {
		cellLeftProperty().set(TextUtil.get("databaseConnectionDestination"));
		setPromptText(TextUtil.get("prompt-databaseConnectionDestination"));

		// Only these two values are listed, in this order, so no other DatabaseDestinationType,
		// NONE included, can be picked here.
		getItems().add(DatabaseDestinationType.SID);
		getItems().add(DatabaseDestinationType.SERVICE);
	}

	@Override
	protected void updateItemImpl(BListCell<DatabaseDestinationType> cell, DatabaseDestinationType item, boolean empty) {
		super.updateItemImpl(	cell,
													item,
													empty);

		if (!empty) {
			String strText = "";

			strText = CorbitClientUtil.getHumanName(item);

			cell.setText(strText);
		}

	}

}

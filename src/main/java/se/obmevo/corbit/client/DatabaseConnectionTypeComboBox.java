/*
 * Offers every DatabaseConnectionType except NONE as a combo box choice, with localized label and
 * prompt, and shows each entry by its human-readable name from CorbitClientUtil.
 */
package se.obmevo.corbit.client;

import se.obmevo.database.DatabaseConnectionType;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class DatabaseConnectionTypeComboBox extends BComboBox<DatabaseConnectionType> {

	public DatabaseConnectionTypeComboBox() {
		cellLeftProperty().set(TextUtil.get("databaseType"));
		setPromptText(TextUtil.get("prompt-selectDatabaseType"));

		getItems().addAll(DatabaseConnectionType.values());
		// NONE is taken out so it can't be chosen; the test thread uses it as the fallback when no
		// data source exists.
		getItems().remove(DatabaseConnectionType.NONE);
	}

	@Override
	protected void updateItemImpl(BListCell<DatabaseConnectionType> cell, DatabaseConnectionType item, boolean empty) {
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

/*
 * Combo box for choosing whether a database parameter is input, output or both, with localized
 * label and prompt; each entry is shown by its human-readable name.
 */
package se.obmevo.corbit.client;

import se.obmevo.corbit.common.DatabaseParameterType;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class DatabaseParameterTypeComboBox extends BComboBox<DatabaseParameterType> {

	public DatabaseParameterTypeComboBox() {
		cellLeftProperty().set(TextUtil.get("databaseParameterType"));
		setPromptText(TextUtil.get("prompt-selectDatabaseParameterType"));

		// The three choices are added one by one in this order rather than taken from values().
		getItems().add(DatabaseParameterType.INPUT);
		getItems().add(DatabaseParameterType.OUTPUT);
		getItems().add(DatabaseParameterType.INPUT_OUTPUT);
	}

	@Override
	protected void updateItemImpl(BListCell<DatabaseParameterType> cell, DatabaseParameterType item, boolean empty) {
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

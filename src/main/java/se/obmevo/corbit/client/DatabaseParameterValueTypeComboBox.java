/*
 * Combo box listing every DatabaseParameterValueType except NONE. The function parameter row
 * reacts to the choice by showing the date format field only for DATE and hiding the input field
 * for NULL.
 */
package se.obmevo.corbit.client;

import se.obmevo.corbit.common.DatabaseParameterValueType;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class DatabaseParameterValueTypeComboBox extends BComboBox<DatabaseParameterValueType> {

	public DatabaseParameterValueTypeComboBox() {
		cellLeftProperty().set(TextUtil.get("databaseParameterValue"));

		setPromptText(TextUtil.get("prompt-selectDatabaseParameterValue"));

		getItems().addAll(DatabaseParameterValueType.values());
		getItems().remove(DatabaseParameterValueType.NONE);
	}

	@Override
	protected void updateItemImpl(BListCell<DatabaseParameterValueType> cell, DatabaseParameterValueType item, boolean empty) {
		super.updateItemImpl(cell,
													item,
													empty);

		if (!empty) {
			String strText = "";

			strText = CorbitClientUtil.getHumanName(item);

			cell.setText(strText);
		}

	}

}

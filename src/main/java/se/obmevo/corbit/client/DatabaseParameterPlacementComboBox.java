/*
 * Combo box listing every DatabaseParameterPlacementType except NONE, with localized label and
 * prompt text, showing each filled cell as the type's human-readable name.
 */
package se.obmevo.corbit.client;

import se.obmevo.corbit.common.DatabaseParameterPlacementType;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class DatabaseParameterPlacementComboBox extends BComboBox<DatabaseParameterPlacementType> {

	public DatabaseParameterPlacementComboBox() {
		cellLeftProperty().set(TextUtil.get("databaseParameterPlacement"));
		setPromptText(TextUtil.get("prompt-selectDatabaseParameterPlacement"));

		getItems().addAll(DatabaseParameterPlacementType.values());
		getItems().remove(DatabaseParameterPlacementType.NONE);
	}

	@Override
	protected void updateItemImpl(BListCell<DatabaseParameterPlacementType> cell, DatabaseParameterPlacementType item, boolean empty) {
		super.updateItemImpl(	cell,
													item,
													empty);

		// Empty cells keep the base class rendering; only cells with an item get the name.
		if (!empty) {
			String strText = "";

			strText = CorbitClientUtil.getHumanName(item);

			cell.setText(strText);
		}

	}

}

/*
 * Combo box choosing between less-than and more-than time comparison. One cell factory gives
 * localized labels to both the list cells and the button cell, and the box starts on MORE_THAN.
 */
package se.obmevo.corbit.client;

import javafx.scene.control.ListCell;

import se.obmevo.TimeCompare;
import se.obmevo.fx.BComboBox;
import se.obmevo.util.TextUtil;

public class TimeCompareComboBox extends BComboBox<TimeCompare>
{
	public TimeCompareComboBox()
	{
		// Adds a more specific text description to the cell
		setCellFactory(view ->
		{
			return new ListCell<TimeCompare>()
			{
				@Override
				protected void updateItem(TimeCompare item, boolean empty)
				{
					super.updateItem(item, empty);

					// Null or empty cells clear both text and graphic, so a reused cell keeps no
					// stale label.
					if (item == null || empty)
					{
						setGraphic(null);
						setText(null);
						return;
					}
					
					switch (item)
					{
						case LESS_THAN:
						{
							setText(TextUtil.get("timeCompareLessThan"));
							break;
						}
						case MORE_THAN:
						{
							setText(TextUtil.get("timeCompareMoreThan"));
							break;
						}
					}
				}
			};
		});
		
		// Use the cell factory to also set the button cell!
		setButtonCell(getCellFactory().call(null));
		
		getItems().add(TimeCompare.LESS_THAN);
		getItems().add(TimeCompare.MORE_THAN);
		
		setValue(TimeCompare.MORE_THAN);
	}
}

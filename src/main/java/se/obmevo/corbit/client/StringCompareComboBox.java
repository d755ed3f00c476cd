/*
 * Combo box of string comparison modes with localized labels. One cell factory renders both the
 * list cells and the button cell, and the box starts on EQUALS.
 */
package se.obmevo.corbit.client;

import javafx.application.Platform;
import javafx.scene.control.ListCell;

import se.obmevo.StringCompare;
import se.obmevo.fx.BComboBox;
import se.obmevo.util.TextUtil;

public class StringCompareComboBox extends BComboBox<StringCompare>
{
	public StringCompareComboBox()
	{
		// Adds a more specific text description to the cell
		setCellFactory(view ->
		{
			return new ListCell<StringCompare>()
			{
				@Override
				protected void updateItem(StringCompare item, boolean empty)
				{
					super.updateItem(item, empty);
					
					// The text is set later on the JavaFX thread, using the item and empty flag
					// captured by this call.
					Platform.runLater(()->
					{
						if (item == null || empty)
						{
							setText(null);
							setGraphic(null);
							return;
						}
						
						// An enum value with no case here keeps whatever text the cell already
						// had.
						switch (item)
						{
							case EQUALS:
							{
								setText(TextUtil.get("stringCompareEquals"));
								break;
							}
							case CONTAINS:
							{
								setText(TextUtil.get("stringCompareContains"));
								break;
							}
							case HAS_VALUE:
							{
								setText(TextUtil.get("stringCompareHasValue"));
								break;
							}
							case RANGE:
							{
								setText(TextUtil.get("stringCompareRange"));
								break;
							}
						}
					});
				}
			};
		});
		
		// Use the cell factory to also set the button cell!
		setButtonCell(getCellFactory().call(null));
		
		// Only EQUALS, CONTAINS and HAS_VALUE are offered, in that order; RANGE has a label above
		// but is not added.
		getItems().add(StringCompare.EQUALS);
		getItems().add(StringCompare.CONTAINS);
		getItems().add(StringCompare.HAS_VALUE);
		
		setValue(StringCompare.EQUALS);
	}
}

/*
 * A combo box offering four destination URL types, with the first preselected. It has a localized
 * left caption, and each cell shows a localized name chosen from the type's string value.
 */
package se.obmevo.corbit.client.googleAdManager;

import com.google.api.ads.admanager.axis.v202111.DestinationUrlType;

import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class GAMDestinationUrlTypeComboBox extends BComboBox<DestinationUrlType> {

	public GAMDestinationUrlTypeComboBox() {
		super();

		cellLeftProperty().set(TextUtil.get("GAMDestination"));
		getItems().add(DestinationUrlType.NONE);
		getItems().add(DestinationUrlType.CLICK_TO_WEB);
		getItems().add(DestinationUrlType.CLICK_TO_APP);
		getItems().add(DestinationUrlType.CLICK_TO_CALL);
		// Index 0 is NONE, so a new combo starts with no destination.
		getSelectionModel().select(0);
	}

	@Override
	protected void updateItemImpl(BListCell<DestinationUrlType> cell, DestinationUrlType item, boolean empty) {
		super.updateItemImpl(cell, item, empty);

		// Empty cells are left as the superclass set them.
		if (!empty) {
			String strText = "";

			if (item != null) {
				// The switch compares on the enum's string value. NONE and any other value fall to
				// the default and keep the empty text, so the NONE entry shows blank.
				switch (item.getValue()) {
					case "CLICK_TO_CALL" -> strText = TextUtil.get("GAMDestinationCall");
					case "CLICK_TO_APP" -> strText = TextUtil.get("GAMDestinationApp");
					case "CLICK_TO_WEB" -> strText = TextUtil.get("GAMDestinationWeb");
					default -> {
					}
				}
			}

			cell.setText(strText);
		}
	}

}

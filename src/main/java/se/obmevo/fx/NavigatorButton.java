package se.obmevo.fx;

import javafx.scene.control.ToggleButton;

/**
 * Navigator button of an item: shows the item's title, selected while its content is shown.
 */
public class NavigatorButton extends ToggleButton {
	private final NavigatorItem mitem;

	public NavigatorButton(NavigatorItem item) {
		mitem = item;
		getStyleClass().add("navigator-button");
		textProperty().bind(item.titleProperty());
	}

	public NavigatorItem getItem() {
		return mitem;
	}
}

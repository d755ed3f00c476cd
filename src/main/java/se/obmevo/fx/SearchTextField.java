package se.obmevo.fx;

import javafx.scene.Cursor;
import javafx.scene.layout.StackPane;

import org.controlsfx.control.textfield.CustomTextField;

/**
 * Text field with a search icon on the left and a button on the right that clears it.
 */
public class SearchTextField extends CustomTextField {

	public SearchTextField() {
		getStyleClass().add("search-text-field");
		setLeft(LFXUtil.createCircleIconPane(16, "icon-decoration", "search"));
		StackPane pnlClear = LFXUtil.createCircleIconPane(16, "clear");
		pnlClear.setCursor(Cursor.DEFAULT);
		pnlClear.setOnMouseClicked((e) -> clear());
		pnlClear.visibleProperty().bind(textProperty().isNotEmpty());
		setRight(pnlClear);
	}
}

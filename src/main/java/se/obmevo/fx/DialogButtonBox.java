/*
 * Lays out dialog buttons in one row, pushed to the right edge.
 */
package se.obmevo.fx;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;

/**
 * Row of dialog buttons, right aligned.
 */
public class DialogButtonBox extends HBox {

	public DialogButtonBox() {
		// Puts 13 pixels of space between neighbouring buttons.
		super(13);
		getStyleClass().add("dialog-button-box");
		setAlignment(Pos.CENTER_RIGHT);
		setPadding(new Insets(8));
	}
}

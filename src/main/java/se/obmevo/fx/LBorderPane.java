package se.obmevo.fx;

import javafx.scene.layout.BorderPane;

/**
 * Border pane with the application's style class.
 */
public class LBorderPane extends BorderPane {

	public LBorderPane() {
		getStyleClass().add("l-border-pane");
	}
}

package se.obmevo.fx.menu;

import javafx.scene.control.MenuItem;
import javafx.stage.Stage;

/**
 * Window menu entry: shows the stage's title and brings the stage to the front.
 */
public class StageMenuItem extends MenuItem {

	public StageMenuItem(Stage stage) {
		textProperty().bind(stage.titleProperty());
		setOnAction((e) -> {
			if (stage.isIconified())
				stage.setIconified(false);
			stage.show();
			stage.toFront();
			stage.requestFocus();
		});
	}
}

package se.obmevo.fx;

import javafx.scene.control.Button;
import javafx.scene.shape.Circle;

/**
 * A circular button of a fixed diameter.
 */
public class RoundButton extends Button {

	public RoundButton(float fSize) {
		getStyleClass().add("round-button");
		setMinSize(fSize, fSize);
		setPrefSize(fSize, fSize);
		setMaxSize(fSize, fSize);
		setShape(new Circle(fSize / 2f));
	}
}

package se.obmevo.fx;

import javafx.scene.control.TextField;

/**
 * Text field whose tooltip shows its prompt text.
 */
public class BTextField extends TextField {

	public BTextField() {
		getStyleClass().add("b-text-field");
		tooltipProperty().bind(new TooltipBinding(promptTextProperty()));
	}
}

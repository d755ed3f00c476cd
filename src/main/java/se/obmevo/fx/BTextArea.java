package se.obmevo.fx;

import javafx.scene.control.TextArea;

/**
 * Wrapping text area whose tooltip shows its prompt text.
 */
public class BTextArea extends TextArea {

	public BTextArea() {
		getStyleClass().add("b-text-area");
		setWrapText(true);
		tooltipProperty().bind(new TooltipBinding(promptTextProperty()));
	}
}

package se.obmevo.fx;

import javafx.scene.control.Spinner;

/**
 * Integer spinner whose editor accepts typed values; a value outside the range is clamped, text
 * that is no number restores the value.
 */
public class EditableIntegerSpinner extends Spinner<Integer> {

	public EditableIntegerSpinner(int iMin, int iMax, boolean fEditable) {
		super(iMin, iMax, iMin);
		setEditable(fEditable);
		getEditor().focusedProperty().addListener((o, oldV, newV) -> {
			if (!newV)
				commitText(iMin, iMax);
		});
		getEditor().setOnAction((e) -> commitText(iMin, iMax));
	}

	private void commitText(int iMin, int iMax) {
		try {
			int i = Integer.parseInt(getEditor().getText().trim());
			getValueFactory().setValue(Math.max(iMin, Math.min(iMax, i)));
		} catch (NumberFormatException e) {
			// keeps the value
		}
		getEditor().setText(String.valueOf(getValue()));
	}
}

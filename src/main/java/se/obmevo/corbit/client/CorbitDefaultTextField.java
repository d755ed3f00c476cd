/*
 * Text field with a button that resets the text to a settable default value. Each text update
 * fades the button out while the text equals the default and fades it in otherwise, and the
 * button's tooltip names the current default. While the pointer is over the button, the field's
 * own tooltip is removed, and textUpdate rebuilds it when the pointer leaves.
 */
package se.obmevo.corbit.client;

import javafx.animation.FadeTransition;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;

import se.obmevo.fx.BTooltip;
import se.obmevo.fx.CustomHoverTextField;
import se.obmevo.util.TextUtil;

public class CorbitDefaultTextField extends CustomHoverTextField {

	private StringProperty		mpropDefaultValue;
	private Label				mlblDefault;
	private FadeTransition		mfaderDefault;

	public CorbitDefaultTextField() {
		getPaneButton().getChildren().add(getDefaultButton());
	}

	public StringProperty defaultValueProperty() {
		if (mpropDefaultValue == null) {
			mpropDefaultValue = new SimpleStringProperty(this, "default value");
		}
		return mpropDefaultValue;
	}

	private Label getDefaultButton() {
		if (mlblDefault == null) {
			mlblDefault = createButton("default", evt -> resetToDefaultValue(), false);
			BTooltip.register(mlblDefault, true);
			mlblDefault.setOnMouseEntered(evt -> setTooltip(null));
			mlblDefault.setOnMouseExited(evt -> textUpdate());
			// The tooltip is rebuilt whenever the default value changes.
			mlblDefault.tooltipProperty().bind(Bindings.createObjectBinding(() -> {
				Tooltip tooltip = new Tooltip();
				tooltip.setText(TextUtil.get("setDefaultValueX", getDefaultValue()));
				return tooltip;
			}, defaultValueProperty()));
		}
		return mlblDefault;
	}

	public String getDefaultValue() {
		return defaultValueProperty().get();
	}

	private void resetToDefaultValue() {
		setText(getDefaultValue());
		// Puts the caret after the restored text.
		positionCaret(getText().length());
	}

	public void setDefaultValue(String strValue) {
		defaultValueProperty().set(strValue);
	}

	@Override
	protected void textUpdate() {
		// Stops the previous fade so that two fades do not change the button's opacity at the same
		// time.
		if (mfaderDefault != null) {
			mfaderDefault.stop();
		}

		// E.g. with default "8080", the text "8080" fades the button to 0, and "8081" fades it to
		// 1.
		if (getText().equals(getDefaultValue())) {
			mfaderDefault = addFader(getDefaultButton(), 0d, false);
		} else {
			mfaderDefault = addFader(getDefaultButton(), 1d, false);
		}

		super.textUpdate();
	}
}

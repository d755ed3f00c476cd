/*
 * Text pane for one integer config value, kept and compared as the field's raw text. A unit label
 * inside the field, on its right, follows the ConfigValueInt unit. Column count and default value
 * are bound to the config value. isDirty is a plain string comparison with the server value, so
 * "08" against "8" counts as changed.
 */
package se.obmevo.corbit.client.config;

import javafx.scene.control.Label;

import se.obmevo.corbit.client.CorbitDefaultTextField;
import se.obmevo.fx.config.ConfigValue;
import se.obmevo.fx.config.ConfigValueInt;

public class CorbitConfigPaneInt extends ACorbitConfigPane {

	private CorbitDefaultTextField mtf;

	public CorbitConfigPaneInt(ConfigValue value) {
		super(value);
	}

	/**
	 * The field was created and bound during super(), so this set reaches it through the binding.
	 */
	public CorbitConfigPaneInt(ConfigValue value, int iPrefColCount) {
		super(value);
		getConfigValue().prefColCountProperty().set(iPrefColCount);
	}

	@Override
	protected void clearImpl() {
		getInput().clear();
	}

	@Override
	public ConfigValueInt getConfigValue() {
		return (ConfigValueInt) super.getConfigValue();
	}

	@Override
	protected String getCurrentValue() {
		return getInput().getText();
	}

	@Override
	protected CorbitDefaultTextField getInput() {
		if (mtf == null) {
			mtf = new CorbitDefaultTextField();
			mtf.prefColumnCountProperty().bind(getConfigValue().prefColCountProperty());
			mtf.defaultValueProperty().bind(getConfigValue().defaultValueProperty());
			mtf.textProperty().addListener(getInvalidationListener());
			Label lblUnit = new Label();
			lblUnit.textProperty().bind(getConfigValue().unitProperty());
			lblUnit.getStyleClass().add("label-unit");
			mtf.setRight(lblUnit);
			mtf.textProperty().addListener(getInvalidationListener());
		}
		return mtf;
	}

	@Override
	public boolean isDirty() {
		return !getInput().getText().equals(getServerValue());
	}

	@Override
	protected void updateValueFromServer() {
		getInput().setText(getServerValue());
	}
}

/*
 * Folder chooser pane for one string config value, built on a browse text field. The field's
 * column count and default value follow the ConfigValueString, and its text edits fire the
 * inherited invalidation listener. isDirty and the inherited saveToBackend both compare the field
 * text with the server value as plain strings.
 */
package se.obmevo.corbit.client.config;

import se.obmevo.corbit.client.CorbitDefaultBrowseTextField;
import se.obmevo.fx.config.ConfigValue;
import se.obmevo.fx.config.ConfigValueString;
import se.obmevo.util.TextUtil;

public class CorbitConfigPaneFolder extends ACorbitConfigPane {

	private CorbitDefaultBrowseTextField mtf;	

	public CorbitConfigPaneFolder(ConfigValue value) {
		super(value);
	}
	
	/**
	 * getInput already ran during super() and bound the field's column count to this property, so
	 * setting it here resizes the existing field.
	 */
	public CorbitConfigPaneFolder(ConfigValue value, int iPrefColCount) {
		super(value);
		getConfigValue().prefColCountProperty().set(iPrefColCount);
	}
	
	@Override
	protected void clearImpl() {
		getInput().clear();
	}

	@Override
	public ConfigValueString getConfigValue() {
		return (ConfigValueString) super.getConfigValue();
	}
	
	@Override
	protected String getCurrentValue() {
		return getInput().getText();
	}
	
	@Override
	protected CorbitDefaultBrowseTextField getInput() {
		if (mtf == null) {
			mtf = new CorbitDefaultBrowseTextField(TextUtil.get("selectFolder"));
			mtf.prefColumnCountProperty().bind(getConfigValue().prefColCountProperty());
			mtf.defaultValueProperty().bind(getConfigValue().defaultValueProperty());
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

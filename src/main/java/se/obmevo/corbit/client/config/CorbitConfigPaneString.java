/*
 * Edits one string setting through a text field that is built lazily and then kept. The field
 * binds its width and default text to the config value and shows the value's unit in a label on
 * its right. Server values are pushed into the field, and the pane counts as dirty whenever the
 * typed text differs from the server value.
 */
package se.obmevo.corbit.client.config;

import javafx.scene.control.Label;
import javafx.scene.control.TextFormatter;

import se.obmevo.corbit.client.CorbitDefaultTextField;
import se.obmevo.fx.config.ConfigValue;
import se.obmevo.fx.config.ConfigValueString;

public class CorbitConfigPaneString extends ACorbitConfigPane
{
	// Fields ------------------------------------------------------------------------------------------------------------------------
	private CorbitDefaultTextField mtf;

	// Constructors ------------------------------------------------------------------------------------------------------------------
	public CorbitConfigPaneString(final ConfigValue cv)
	{
		super(cv);
	}

	public CorbitConfigPaneString(final ConfigValue cv, final int iPrefColCount)
	{
		super(cv);
		// Writes the column count to the shared config value, not to the field; the field picks it
		// up through its binding once getInput builds it.
		getConfigValue().prefColCountProperty().set(iPrefColCount);
	}

	// Meethods ----------------------------------------------------------------------------------------------------------------------
	protected void clearImpl()
	{
		getInput().clear();
	}

	@Override
	public ConfigValueString getConfigValue()
	{
		return (ConfigValueString) super.getConfigValue();
	}

	@Override
	protected String getCurrentValue()
	{
		return getInput().getText();
	}

	@Override
	protected CorbitDefaultTextField getInput()
	{
		if (mtf == null)
		{
			mtf = new CorbitDefaultTextField();
			mtf.prefColumnCountProperty().bind(getConfigValue().prefColCountProperty());
			mtf.defaultValueProperty().bind(getConfigValue().defaultValueProperty());

			final Label lblUnit = new Label();
			lblUnit.textProperty().bind(getConfigValue().unitProperty());
			lblUnit.getStyleClass().add("label-unit");
			mtf.setRight(lblUnit);
			// Every text change reaches the inherited invalidation listener, including the setText
			// in updateValueFromServer and the clear in clearImpl.
			mtf.textProperty().addListener(getInvalidationListener());
		}
		return mtf;
	}

	@Override
	public boolean isDirty()
	{
		// String.equals(null) is false, so a null server value always makes the pane dirty.
		return !getInput().getText().equals(getServerValue());
	}

	public void setTextFormatter(final TextFormatter<String> tf)
	{
		getInput().setTextFormatter(tf);
	}

	@Override
	protected void updateValueFromServer()
	{
		getInput().setText(getServerValue());
	}

}

/*
 * Declares the custom-typed setting with ID "SSL". It binds no value itself and passes itself to a
 * new SSL pane each time an editor is requested.
 */
package se.obmevo.corbit.client.config;

import se.obmevo.fx.config.ConfigValue;
import se.obmevo.fx.config.ConfigValueType;

public class CorbitConfigValueSSL extends ConfigValue implements ConfigUI
{
	// Constructors ------------------------------------------------------------------------------------------------------------------
	public CorbitConfigValueSSL()
	{
		super(ConfigValueType.CUSTOM, "SSL");
	}

	// Methods -----------------------------------------------------------------------------------------------------------------------
	@Override
	public ACorbitConfigPane createConfigValueComponent()
	{
		return new CorbitConfigPaneSSL(this);
	}
}

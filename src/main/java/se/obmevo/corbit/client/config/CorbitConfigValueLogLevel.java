/*
 * Declares the custom-typed setting with ID "logLevel". It binds no value of its own and passes
 * itself to a log-level pane, created anew on each call, as its editor.
 */
package se.obmevo.corbit.client.config;

import se.obmevo.fx.config.ConfigValue;
import se.obmevo.fx.config.ConfigValueType;

public class CorbitConfigValueLogLevel extends ConfigValue implements ConfigUI
{
	// Constructors ------------------------------------------------------------------------------------------------------------------
	public CorbitConfigValueLogLevel()
	{
		super(ConfigValueType.CUSTOM, "logLevel");
	}

	// Methods -----------------------------------------------------------------------------------------------------------------------
	@Override
	public ACorbitConfigPane createConfigValueComponent()
	{
		return new CorbitConfigPaneLogLevel(this);
	}
}

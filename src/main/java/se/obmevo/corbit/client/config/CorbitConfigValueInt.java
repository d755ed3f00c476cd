/*
 * Declares an integer setting with a minimum, a maximum and a preferred column count. Its value
 * and default follow the configuration manager's properties for its ID, and its editor is an
 * integer pane built around this value.
 */
package se.obmevo.corbit.client.config;

import se.obmevo.corbit.client.manager.ClientServerConfigurationManager;
import se.obmevo.fx.config.ConfigValueInt;

public class CorbitConfigValueInt extends ConfigValueInt implements ConfigUI
{
	// Constructors ------------------------------------------------------------------------------------------------------------------
	public CorbitConfigValueInt(final String strID,
								final int iMin,
								final int iMax,
								final int iPrefColCount)
	{
		super(strID, iMin, iMax, iPrefColCount);
		this.valueProperty().bind(ClientServerConfigurationManager.valueProperty(strID));
		this.defaultValueProperty().bind(ClientServerConfigurationManager.defaultValueProperty(strID));

	}

	// Methods -----------------------------------------------------------------------------------------------------------------------
	@Override
	public ACorbitConfigPane createConfigValueComponent()
	{
		// Each call builds a new pane.
		return new CorbitConfigPaneInt(this);
	}
}

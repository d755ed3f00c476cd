/*
 * Declares a string setting whose value and default follow the client-server configuration
 * manager's properties for its ID, and whose editor is a plain string pane. The two constructors
 * differ only in also passing a preferred column count.
 */
package se.obmevo.corbit.client.config;

import se.obmevo.corbit.client.manager.ClientServerConfigurationManager;
import se.obmevo.fx.config.ConfigValueString;

public class CorbitConfigValueString extends ConfigValueString implements ConfigUI
{
	// Constructors ------------------------------------------------------------------------------------------------------------------
	public CorbitConfigValueString(final String strID, final boolean fCompulsory)
	{
		super(strID, fCompulsory);
		this.valueProperty().bind(ClientServerConfigurationManager.valueProperty(strID));
		this.defaultValueProperty().bind(ClientServerConfigurationManager.defaultValueProperty(strID));
	}

	public CorbitConfigValueString(final String strID, final boolean fCompulsory, final int iPrefColCount)
	{
		super(strID, fCompulsory, iPrefColCount);
		this.valueProperty().bind(ClientServerConfigurationManager.valueProperty(strID));
		this.defaultValueProperty().bind(ClientServerConfigurationManager.defaultValueProperty(strID));
	}

	// Methods -----------------------------------------------------------------------------------------------------------------------
	@Override
	public ACorbitConfigPane createConfigValueComponent()
	{
		// The pane casts its config value back to ConfigValueString, which this class extends.
		return new CorbitConfigPaneString(this);
	}
}

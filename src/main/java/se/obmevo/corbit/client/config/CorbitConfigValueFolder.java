/*
 * Declares a string setting, compulsory or optional, whose value and default follow the
 * client-server configuration manager's properties for the same ID. It hands itself to a new
 * folder pane whenever an editor is requested. The two constructors differ only in also passing a
 * preferred column count.
 */
package se.obmevo.corbit.client.config;

import se.obmevo.corbit.client.manager.ClientServerConfigurationManager;
import se.obmevo.fx.config.ConfigValueString;

public class CorbitConfigValueFolder extends ConfigValueString implements ConfigUI
{
	// Constructors ------------------------------------------------------------------------------------------------------------------
	public CorbitConfigValueFolder(final String strID, final boolean fCompulsory)
	{
		super(strID, fCompulsory);
		// Bound right after the superclass is set up, so the setting mirrors the manager from the
		// start.
		this.valueProperty().bind(ClientServerConfigurationManager.valueProperty(strID));
		this.defaultValueProperty().bind(ClientServerConfigurationManager.defaultValueProperty(strID));
	}

	public CorbitConfigValueFolder(final String strID, final boolean fCompulsory, final int iPrefColCount)
	{
		super(strID, fCompulsory, iPrefColCount);
		this.valueProperty().bind(ClientServerConfigurationManager.valueProperty(strID));
		this.defaultValueProperty().bind(ClientServerConfigurationManager.defaultValueProperty(strID));
	}

	// Methods -----------------------------------------------------------------------------------------------------------------------
	@Override
	public ACorbitConfigPane createConfigValueComponent()
	{
		return new CorbitConfigPaneFolder(this);
	}
}

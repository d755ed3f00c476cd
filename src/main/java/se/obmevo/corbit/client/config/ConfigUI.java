package se.obmevo.corbit.client.config;

/**
 * A server setting that builds its own editing pane.
 */
public interface ConfigUI
{
	public ACorbitConfigPane createConfigValueComponent();
}

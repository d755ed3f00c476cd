/*
 * Callbacks for an external tool's changes of setup, status and version.
 */
package se.obmevo.external;

public interface ExternalToolListener
{
	public void externalToolSetupChanged(IExternalTool tool);
	public void externalToolStatusChanged(IExternalTool tool);
	public void externalToolVersionChanged(IExternalTool tool);
}

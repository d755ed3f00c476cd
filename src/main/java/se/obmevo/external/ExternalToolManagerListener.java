package se.obmevo.external;

import java.util.List;

/**
 * Hears the events of every tool of a manager, and which tools the components use.
 */
public interface ExternalToolManagerListener extends ExternalToolListener
{
	public void externalToolUsageChanged(List<String> rgstrUsedToolIDs);
}

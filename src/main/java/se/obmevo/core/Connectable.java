package se.obmevo.core;

/**
 * Something with a connection whose status (an ID, a text and a tooltip) can be shown.
 */
public interface Connectable {
	public String getConnectionStatus();

	public void setConnectionStatus(String strStatusID, String strText, String strTooltip);
}

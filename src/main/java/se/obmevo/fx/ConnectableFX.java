package se.obmevo.fx;

import javafx.scene.Node;

/**
 * A data source whose connection status can carry an extra node to show beside the status.
 */
public interface ConnectableFX {
	public void setConnectionStatus(String strStatusID, String strText, String strTooltip, Node nodeExtra);
}

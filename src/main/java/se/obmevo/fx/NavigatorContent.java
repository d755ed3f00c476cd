package se.obmevo.fx;

import javafx.scene.Node;

/**
 * Content (a node) shown for a navigator item; its controller node is shown below it.
 */
public interface NavigatorContent {
	public Node getControllerNode();
}

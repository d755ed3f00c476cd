/*
 * A vertical container where navigation buttons are stacked in the order they are added, growing
 * to fill the space it is given.
 */
package se.obmevo.corbit.client;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.VBox;

import se.obmevo.fx.NavigatorButton;

public class NavigatorPane extends VBox {

    public NavigatorPane() {
        super();
        getStyleClass().add("navigator-button-container");
        setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

    }

    public void addButton(NavigatorButton btn) {
        getChildren().add(btn);
    }

    /**
     * Returns a new list each call; non-button children are skipped, and changing the list leaves
     * the pane's children untouched.
     */
    public List<NavigatorButton> getButtons() {
        List<NavigatorButton> lstButton = new ArrayList<>();
        for(Node node : getChildren()) {
            if(node instanceof NavigatorButton) {
                lstButton.add((NavigatorButton) node);
            }
        }
        return lstButton;
    }
}

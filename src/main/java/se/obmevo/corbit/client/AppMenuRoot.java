/*
 * Builds a window root with the menu bar on top and the given content in the center, optionally
 * inside sliding notification layers. When fAddConnectionNotification is set, the content is first
 * wrapped in a broadcast notification layer, and that result (or the bare content) is then wrapped
 * in a server ping notification layer. Each layer is an AnchorPane holding a transparent
 * notification pane and the content, and it moves the content's top edge to follow the pane's
 * vertical translation. The unwrapped content is kept in a lazily created property so a scene can
 * watch it.
 */
package se.obmevo.corbit.client;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.MenuBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;

import se.obmevo.fx.LBorderPane;

public class AppMenuRoot extends LBorderPane {
  private ObjectProperty<Node> mpropRootContent;

  public AppMenuRoot(MenuBar menubar, Node nodeRoot, boolean fAddConnectionNotification, boolean fEmbedLicenseWarning) {
    setTop(menubar);

    // The content property holds the content itself, not the notification panes wrapped around
    // it in the center, so the scene can follow the content's size changes.
    contentNodeProperty().set(nodeRoot);

    // With a null root the center stays empty, but the content property has already been set to
    // null above.
    if (nodeRoot != null)
      setCenter(embedServerPingNotification(fAddConnectionNotification ? embedBroadcastNotification(nodeRoot) : nodeRoot));
  }

  public ObjectProperty<Node> contentNodeProperty() {
    if (mpropRootContent == null)
      mpropRootContent = new SimpleObjectProperty<>(this, "root content");

    return mpropRootContent;
  }

  /**
   * Stacks the notification pane and the content in one AnchorPane; the pane is stretched
   * horizontally only, while the content fills all four sides until the listener below moves its
   * top anchor.
   */
  private Node embedBroadcastNotification(Node nodeContent) {
    AnchorPane pnl = new AnchorPane();
    BroadcastNotificationPane pnlNotification = new BroadcastNotificationPane(pnl);

    pnlNotification.setOpacity(0);
    // Added before the content, so where the two overlap the content is painted over it.
    pnl.getChildren().add(pnlNotification);
    AnchorPane.setLeftAnchor(pnlNotification, 0d);
    AnchorPane.setRightAnchor(pnlNotification, 0d);

    pnl.getChildren().add(nodeContent);
    AnchorPane.setTopAnchor(nodeContent, 0d);
    AnchorPane.setLeftAnchor(nodeContent, 0d);
    AnchorPane.setBottomAnchor(nodeContent, 0d);
    AnchorPane.setRightAnchor(nodeContent, 0d);

    // The content's top sits at the pane's height plus its translation: with a pane 40 high, a
    // translateY of -40 gives a top anchor of 0, and a translateY of 0 gives 40.
    pnlNotification.translateYProperty().addListener((ChangeListener<Number>)(observable, oldValue, newValue) -> {
      AnchorPane.setTopAnchor(nodeContent, pnlNotification.getHeight() + newValue.doubleValue());
    });

    return pnl;
  }

  /**
   * Same layering as embedBroadcastNotification, but with a ServerPingNotificationPane.
   */
  private Node embedServerPingNotification(Node nodeContent) {
    AnchorPane pnl = new AnchorPane();
    ServerPingNotificationPane pnlNotification = new ServerPingNotificationPane(pnl);

    pnlNotification.setOpacity(0);
    pnl.getChildren().add(pnlNotification);
    AnchorPane.setLeftAnchor(pnlNotification, 0d);
    AnchorPane.setRightAnchor(pnlNotification, 0d);

    pnl.getChildren().add(nodeContent);
    AnchorPane.setTopAnchor(nodeContent, 0d);
    AnchorPane.setLeftAnchor(nodeContent, 0d);
    AnchorPane.setBottomAnchor(nodeContent, 0d);
    AnchorPane.setRightAnchor(nodeContent, 0d);

    pnlNotification.translateYProperty().addListener((ChangeListener<Number>)(observable, oldValue, newValue) -> {
      AnchorPane.setTopAnchor(nodeContent, pnlNotification.getHeight() + newValue.doubleValue());
    });

    return pnl;
  }

  public Node getContentNode() {
    return contentNodeProperty().get();
  }
}

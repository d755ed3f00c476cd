/*
 * Notification that slides down inside a given AnchorPane to report the shared broadcast
 * connection's status. From construction on it reacts to each status change of
 * CorbitClientBroadcast's single instance. The first CONNECTING followed by CONNECTED is kept
 * silent; after that CLOSED, CONNECTING and ERROR show a red message through showAndWait, and
 * CONNECTED shows a green one dismissed after 2500 ms.
 */
package se.obmevo.corbit.client;

import javafx.beans.value.ChangeListener;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Paint;
import javafx.util.Duration;

import se.obmevo.corbit.client.broadcast.CorbitClientBroadcast;
import se.obmevo.core.NotificationType;
import se.obmevo.fx.ConnectionStatus;
import se.obmevo.fx.Notification;
import se.obmevo.fx.animation.AnimationProvider;
import se.obmevo.fx.animation.AnimationType;
import se.obmevo.fx.animation.LAnimation;
import se.obmevo.fx.animation.SlideDownAnimation;
import se.obmevo.util.TextUtil;

public class BroadcastNotificationPane extends Notification {
  private AnchorPane mpnlContainer;
  /**
   * Becomes true once the silent start-up sequence is over, or as soon as any status gets
   * announced.
   */
  private boolean mfInit;
  /**
   * Marks a silent CONNECTING still waiting for the CONNECTED that completes the start-up
   * sequence.
   */
  private boolean mfHalfInit;

  public BroadcastNotificationPane(AnchorPane pnlContainer) {
    // The title label is hidden, so only the body text of each message shows.
    getLabelTitle().setVisible(false);

    mpnlContainer = pnlContainer;
    getStyleClass().addAll("broadcast-notification");

    CorbitClientBroadcast.getInstance().connectionStatusProperty().addListener((ChangeListener<ConnectionStatus>)(observable, oldValue, newValue) -> {
      serverConnectionChanged(newValue);
    });
  }

  @Override
  protected AnimationProvider createAnimationProvider() {
    // The slide is done against the container pane, the AnchorPane that AppMenuRoot also uses to
    // move its content.
    return new AnimationProvider(new LAnimation[] { new SlideDownAnimation(this, getContainer()) });
  }

  @Override
  protected AnchorPane getContainer() {
    return mpnlContainer;
  }

  @Override
  protected boolean hasOwnStage() {
    return false;
  }

  @Override
  protected void init(String strTitle, String strBody, NotificationType type) {
    getStyleClass().addAll("notification-container");
    setCenter(getPaneContent());
    setAnimationType(AnimationType.SLIDE);
    setNotification(strTitle, strBody, type);
  }

  /**
   * Traces: CONNECTING then CONNECTED stays silent; a second CONNECTING before CONNECTED is also
   * silent; CONNECTED arriving first, or CLOSED or ERROR during start-up, is announced and ends
   * the silent phase.
   */
  protected void serverConnectionChanged(ConnectionStatus connectionStatus) {
    // the first connecting/connected sequence is not announced
    if (!mfInit) {
      if (connectionStatus == ConnectionStatus.CONNECTING) {
        mfHalfInit = true;
        return;
      } else if (connectionStatus == ConnectionStatus.CONNECTED && mfHalfInit) {
        mfInit = true;
        return;
      }
    }

    // Any status that gets announced clears a pending CONNECTING and ends the silent first sequence.
    mfHalfInit = false;
    mfInit = true;

    switch (connectionStatus) {
      case CLOSED:
        setNotification(TextUtil.get("serverBroadcast"), TextUtil.get("serverConnectionClosed"), NotificationType.CUSTOM);
        setRectangleFill(Paint.valueOf("#E74C3C"), Paint.valueOf("#FFFFFF"));
        showAndWait();
        break;

      case CONNECTING:
        setNotification(TextUtil.get("serverBroadcast"), TextUtil.get("serverConnectionConnecting"), NotificationType.CUSTOM);
        setRectangleFill(Paint.valueOf("#E74C3C"), Paint.valueOf("#FFFFFF"));
        showAndWait();
        break;

      case CONNECTED:
        setNotification(TextUtil.get("serverBroadcast"), TextUtil.get("serverConnectionConnected"), NotificationType.CUSTOM);
        setRectangleFill(Paint.valueOf("#2ECC71"), Paint.valueOf("#FFFFFF"));
        showAndDismiss(Duration.millis(2500));
        break;

      case ERROR:
        setNotification(TextUtil.get("serverBroadcast"), TextUtil.get("serverConnectionError"), NotificationType.CUSTOM);
        setRectangleFill(Paint.valueOf("#E74C3C"), Paint.valueOf("#FFFFFF"));
        showAndWait();
        break;

      // Other statuses show nothing, although the flags above have already been updated.
      default:
        break;
    }
  }
}

/*
 * Shows a slide-down notification inside the anchor pane passed to the constructor whenever the
 * client's server-connected state changes. The constructor listens to
 * CorbitClientUtil.serverConnectedProperty, and each change goes through serverConnectionChanged.
 * That method then sets and shows a success or error message on the JavaFX thread.
 */
package se.obmevo.corbit.client;

import javafx.application.Platform;
import javafx.scene.layout.AnchorPane;

import se.obmevo.core.NotificationType;
import se.obmevo.fx.Notification;
import se.obmevo.fx.animation.AnimationProvider;
import se.obmevo.fx.animation.AnimationType;
import se.obmevo.fx.animation.LAnimation;
import se.obmevo.fx.animation.SlideDownAnimation;
import se.obmevo.util.TextUtil;

public class ServerPingNotificationPane extends Notification
{
	private AnchorPane mpnlContainer;
	
	public ServerPingNotificationPane(AnchorPane pnlContainer)
	{
		// Link to the notification pane's background change
		this.getPaneClose().backgroundProperty().bind(getPaneContent().backgroundProperty());
		this.mpnlContainer = pnlContainer;
		this.getStyleClass().addAll("serverping-notification");
		
		CorbitClientUtil.serverConnectedProperty().addListener((observable, oldValue, newValue) ->
		{
			serverConnectionChanged(newValue);
		});
	}
	
	protected AnimationProvider createAnimationProvider()
	{
		// The slide animation runs within the container pane that getContainer returns.
		return new AnimationProvider(new LAnimation[]{new SlideDownAnimation(this, getContainer())});
	}
	
	protected AnchorPane getContainer()
	{
		return this.mpnlContainer;
	}
	
	protected boolean hasOwnStage()
	{
		return false;
	}
	
	protected void init(String strTitle, String strBody, NotificationType type)
	{
		this.getStyleClass().addAll("notification-container");
		this.setCenter(getPaneContent());
		this.setRight(getPaneClose());
		this.setAnimationType(AnimationType.SLIDE);
		setNotification(strTitle, strBody, type);
	}
	
	public void serverConnectionChanged(boolean fServerIsUp)
	{
		// The listener may fire on any thread, so runLater moves the notification updates onto the
		// JavaFX application thread.
		Platform.runLater(() ->
		{			
			if (fServerIsUp)
			{
				setNotification(TextUtil.get("serverConnection"), TextUtil.get("serverPingOK"), NotificationType.SUCCESS);
				// The close pane is visible and managed only for the success message. For the
				// error message below it is hidden and takes no layout space, so that notification
				// offers no close button.
				getPaneClose().setVisible(true);
				getPaneClose().setManaged(true);
				showAndWait();
			}
			else
			{
				setNotification(TextUtil.get("serverConnection"), TextUtil.get("serverPingError"), NotificationType.ERROR);
				getPaneClose().setVisible(false);
				getPaneClose().setManaged(false);
				showAndWait();
			}
		});
	}
}

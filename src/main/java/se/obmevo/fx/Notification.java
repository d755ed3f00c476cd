/*
 * Builds a notification bar lazily from two labels, an optional graphic and a close pane, and
 * shows or hides it through a cached AnimationProvider chosen by the animation type. Subclasses
 * lay it out in init and, through hasOwnStage, decide whether it lives in a Popup over the primary
 * stage or in their own container. Each show or dismiss stops the one shared PauseTransition, so
 * an earlier timer never hides a later message.
 */
package se.obmevo.fx;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.stage.Popup;
import javafx.stage.Window;
import javafx.util.Duration;

import se.obmevo.core.NotificationType;
import se.obmevo.fx.animation.AnimationProvider;
import se.obmevo.fx.animation.AnimationType;
import se.obmevo.fx.animation.LAnimation;
import se.obmevo.fx.animation.SlideDownAnimation;

/**
 * A message bar (title, body, optional graphic and close area) that is shown with an animation,
 * either inside a container of the window or, with its own stage, as a pop-up at the top of the
 * primary stage. It stays until dismissed or for a given time.
 */
public abstract class Notification extends BorderPane {
	private final Label mlblTitle = new Label();
	private final Label mlblBody = new Label();
	private HBox mpnlContent;
	private StackPane mpnlClose;
	private ObjectProperty<Node> mpropGraphics;
	private AnimationType mtype = AnimationType.FADE;
	private AnimationProvider mprovider;
	private PauseTransition mpause;
	private Popup mpopup;

	public Notification() {
		getStyleClass().add("notification");
		mlblTitle.getStyleClass().add("notification-title");
		mlblBody.getStyleClass().add("notification-body");
		mlblBody.setWrapText(true);
		// init runs here, before any subclass field initializers, so an implementation can rely
		// only on this class's members.
		init("", "", NotificationType.CUSTOM);
	}

	/** Builds the layout and shows the first message (not yet visible). */
	protected abstract void init(String strTitle, String strBody, NotificationType type);

	/** The pane the notification is shown in when it has no stage of its own. */
	protected Pane getContainer() {
		// With this default null container, a slide animation measures the bar by its preferred
		// height for width -1.
		return null;
	}

	protected boolean hasOwnStage() {
		return true;
	}

	protected AnimationProvider createAnimationProvider() {
		Notification pnl = this;
		if (mtype == AnimationType.SLIDE)
			return new AnimationProvider(new LAnimation[] { new SlideDownAnimation(this, getContainer()) });
		return new AnimationProvider(new LAnimation[] { new LAnimation() {
			@Override
			public Animation createShowAnimation() {
				// No start value is set, so the fade runs from the current opacity; an interrupted
				// hide shows again from there.
				FadeTransition fade = new FadeTransition(Duration.millis(300), pnl);
				fade.setToValue(1);
				return fade;
			}

			@Override
			public Animation createHideAnimation() {
				FadeTransition fade = new FadeTransition(Duration.millis(300), pnl);
				fade.setToValue(0);
				return fade;
			}
		} });
	}

	private AnimationProvider getAnimationProvider() {
		// The provider is built on first use and reused until setAnimationType clears it, so a
		// type change applies at the next show or dismiss.
		if (mprovider == null)
			mprovider = createAnimationProvider();
		return mprovider;
	}

	public Label getLabelTitle() {
		return mlblTitle;
	}

	public HBox getPaneContent() {
		if (mpnlContent == null) {
			VBox pnlText = new VBox(2, mlblTitle, mlblBody);
			pnlText.setAlignment(Pos.CENTER_LEFT);
			mpnlContent = new HBox(8, pnlText);
			mpnlContent.setAlignment(Pos.CENTER_LEFT);
			mpnlContent.setPadding(new Insets(6, 13, 6, 13));
			mpnlContent.getStyleClass().add("notification-content");
			// The listener exists only from the first call of this method, so a graphic set
			// earlier is not added. A new graphic goes to index 0, left of the text.
			graphicsProperty().addListener((o, oldV, newV) -> {
				if (oldV != null)
					mpnlContent.getChildren().remove(oldV);
				if (newV != null)
					mpnlContent.getChildren().add(0, newV);
			});
		}
		return mpnlContent;
	}

	public StackPane getPaneClose() {
		if (mpnlClose == null) {
			mpnlClose = new StackPane(LFXUtil.createCircleIconPane(16, "close"));
			mpnlClose.getStyleClass().add("notification-close");
			mpnlClose.setPadding(new Insets(6));
			mpnlClose.setOnMouseClicked((e) -> dismiss());
		}
		return mpnlClose;
	}

	public ObjectProperty<Node> graphicsProperty() {
		if (mpropGraphics == null)
			mpropGraphics = new SimpleObjectProperty<>(this, "graphics");
		return mpropGraphics;
	}

	public void setAnimationType(AnimationType type) {
		mtype = type;
		mprovider = null;
	}

	public void setNotification(String strTitle, String strBody, NotificationType type) {
		mlblTitle.setText(strTitle);
		mlblBody.setText(strBody);
		// All four classes are cleared first, so at most one is active. A null type leaves none,
		// and any other type than SUCCESS, ERROR or WARNING maps to custom.
		for (String str : new String[] { "success", "error", "warning", "custom" })
			pseudoClassStateChanged(PseudoClass.getPseudoClass(str), false);
		if (type != null)
			pseudoClassStateChanged(PseudoClass.getPseudoClass(type == NotificationType.SUCCESS ? "success"
					: type == NotificationType.ERROR ? "error" : type == NotificationType.WARNING ? "warning" : "custom"), true);
	}

	/** Background and text colour of the message. */
	public void setRectangleFill(Paint paintBackground, Paint paintText) {
		getPaneContent().setBackground(new Background(new BackgroundFill(paintBackground, null, null)));
		mlblTitle.setTextFill(paintText);
		mlblBody.setTextFill(paintText);
	}

	/** Shows the message until it is dismissed. */
	public void showAndWait() {
		// Stopping the timer of an earlier showAndDismiss keeps it from hiding this message.
		if (mpause != null)
			mpause.stop();
		// With its own stage, the bar is shown only while the primary stage is showing; otherwise
		// the method returns without showing it.
		if (hasOwnStage() && !showPopup())
			return;
		setVisible(true);
		getAnimationProvider().show();
	}

	/** Shows the message and hides it after the duration. */
	public void showAndDismiss(Duration duration) {
		showAndWait();
		mpause = new PauseTransition(duration);
		mpause.setOnFinished((e) -> dismiss());
		mpause.play();
	}

	public void dismiss() {
		if (mpause != null)
			mpause.stop();
		// The popup is closed only after the hide animation finishes, so the fade or slide stays
		// visible.
		Animation anim = getAnimationProvider().hide();
		anim.setOnFinished((e) -> {
			if (mpopup != null)
				mpopup.hide();
		});
	}

	private boolean showPopup() {
		Window wnd = StageUtil.getPrimaryStage();
		if (wnd == null || !wnd.isShowing())
			return false;
		if (mpopup == null) {
			mpopup = new Popup();
			mpopup.getContent().add(this);
		}
		setPrefWidth(wnd.getWidth());
		// The bar is placed at the top of the window's scene: for a window at y 100 whose scene
		// starts 30 down inside it, the bar appears at y 130.
		mpopup.show(wnd, wnd.getX(), wnd.getY() + (wnd.getScene() == null ? 0 : wnd.getScene().getY()));
		return true;
	}
}

/*
 * Shows a license status banner that follows the shared license property from CorbitClientUtil.
 * Each change of that property calls licenseChanged, which moves to the JavaFX thread, reads the
 * current license and picks a message, colour and display mode from its type. The constructor only
 * registers the listener and does not call licenseChanged itself.
 */
package se.obmevo.corbit.client;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.paint.Paint;
import javafx.util.Duration;

import se.obmevo.core.NotificationType;
import se.obmevo.fx.Notification;
import se.obmevo.fx.animation.AnimationType;
import se.obmevo.util.TextUtil;

public class LicenseNotificationPane extends Notification {

    public LicenseNotificationPane() {
        super();
        getLabelTitle().setVisible(false);
        getStyleClass().addAll("license-notification");

        // The cast picks the ChangeListener overload of addListener, so the pane reacts only when
        // the value changes.
        CorbitClientUtil.licenseProperty().addListener((ChangeListener<LicenseInformation>) (observable, oldValue, newValue) -> {
            licenseChanged();
        });
    }

    @Override
    protected void init(final String strTitle, final String strBody, final NotificationType type) {
        getStyleClass().addAll("notification-container");
        setCenter(getPaneContent());
        setAnimationType(AnimationType.FADE);
        setNotification(strTitle, strBody, type);
    }

    protected void licenseChanged() {
        // The property may change off the FX thread, so all reads and UI updates are queued with
        // Platform.runLater.
        Platform.runLater(() -> {
            LicenseInformation license = CorbitClientUtil.licenseProperty().get();
            // The graphic is cleared before every case, so no icon from an earlier state remains;
            // any type other than 1, 2 or 3 only clears it.
            graphicsProperty().set(null);
            // no license is treated as not activated
            switch (license == null ? 1 : license.licenseTypeProperty().get()) {
                case 1:
                    setNotification(TextUtil.get("license"), TextUtil.get("licenseNotActivated"), NotificationType.CUSTOM);
                    setRectangleFill(Paint.valueOf("#E74C3C"), Paint.valueOf("#FFFFFF"));
                    showAndWait();
                    break;
                case 2:
                    setNotification(TextUtil.get("license"), "", NotificationType.SUCCESS);
                    dismiss();
                    break;
                case 3:
                    long lTime = license.licenseDemoEndProperty().get();
                    long lDemoLeft = lTime - System.currentTimeMillis();
                    // Integer division drops partial days, so 36 hours left (129600000 ms) gives 1
                    // day. An end time already past gives zero or a negative count, which still
                    // falls under 10.
                    int iDaysLeft = (int) ((lDemoLeft / 1000)/60/60/24);
                    if (iDaysLeft < 10) {
                        //show content until user takes some action
                        setNotification(TextUtil.get("license"), TextUtil.get("licenseDemoExpiresInXDays", iDaysLeft + ""), NotificationType.CUSTOM);
                        setRectangleFill(Paint.valueOf("#da8b02"), Paint.valueOf("#FFFFFF"));
                        showAndWait();
                    } else {
                        //auto hide content
                        setNotification(TextUtil.get("license"), TextUtil.get("licenseDemoExpiresInXDays", iDaysLeft + ""), NotificationType.CUSTOM);
                        setRectangleFill(Paint.valueOf("#da8b02"), Paint.valueOf("#FFFFFF"));
                        showAndDismiss(Duration.millis(2000));
                    }
                    break;
            }
        });
    }
}

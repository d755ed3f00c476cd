package se.obmevo.fx.util;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import org.controlsfx.control.Notifications;

import se.obmevo.fx.StageUtil;

/**
 * Modal alerts owned by the primary stage, and passing notifications.
 */
public class AlertUtil {

	/** Shows a modal alert and waits; without buttons the alert type's default buttons are used. */
	public static Optional<ButtonType> alert(Alert.AlertType type, String strTitle, String strText, ButtonType... rgbtn) {
		Alert alert = new Alert(type, strText, rgbtn);
		alert.setTitle(strTitle);
		alert.setHeaderText(null);
		if (StageUtil.getPrimaryStage() != null && StageUtil.getPrimaryStage().isShowing())
			alert.initOwner(StageUtil.getPrimaryStage());
		return alert.showAndWait();
	}

	/** A notification to show with showInformation(), showWarning() or showError(). */
	public static Notifications notification(String strTitle, String strText) {
		Notifications n = Notifications.create().title(strTitle).text(strText);
		if (StageUtil.getPrimaryStage() != null && StageUtil.getPrimaryStage().isShowing())
			n.owner(StageUtil.getPrimaryStage());
		return n;
	}
}

/*
 * Shows an error or warning icon according to two boolean properties, and update recomputes the
 * state whenever either property changes. The label has a fixed square size and takes no room in
 * layout while hidden.
 */
package se.obmevo.fx;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.css.PseudoClass;
import javafx.scene.control.Label;

/**
 * A small marker that shows a warning or an error icon; hidden while there is neither.
 */
public class NotificationLabel extends Label {
	private static final PseudoClass PSEUDO_CLASS_WARNING = PseudoClass.getPseudoClass("warning");
	private static final PseudoClass PSEUDO_CLASS_ERROR = PseudoClass.getPseudoClass("error");
	private final BooleanProperty mpropWarning = new SimpleBooleanProperty(this, "warning", false);
	private final BooleanProperty mpropError = new SimpleBooleanProperty(this, "error", false);

	public NotificationLabel() {
		this(16, 16);
	}

	public NotificationLabel(int iSize, int iIconSize) {
		getStyleClass().add("notification-label");
		setMinSize(iSize, iSize);
		setPrefSize(iSize, iSize);
		setMaxSize(iSize, iSize);
		// Both listeners capture the icon size, so every update builds its icon at the size given
		// here.
		mpropWarning.addListener((o, oldV, newV) -> update(iIconSize));
		mpropError.addListener((o, oldV, newV) -> update(iIconSize));
		update(iIconSize);
	}

	private void update(int iIconSize) {
		boolean fError = mpropError.get();
		// Error wins: with both flags set, only the error class and icon apply.
		boolean fWarning = mpropWarning.get() && !fError;
		pseudoClassStateChanged(PSEUDO_CLASS_ERROR, fError);
		pseudoClassStateChanged(PSEUDO_CLASS_WARNING, fWarning);
		setGraphic(fError ? LFXUtil.createCircleIconPane(iIconSize, "error") : fWarning ? LFXUtil.createCircleIconPane(iIconSize, "warning") : null);
		setVisible(fError || fWarning);
		// Managed follows visibility, so the hidden label leaves no gap in its parent.
		setManaged(isVisible());
	}

	public BooleanProperty errorProperty() {
		return mpropError;
	}

	public BooleanProperty warningProperty() {
		return mpropWarning;
	}
}

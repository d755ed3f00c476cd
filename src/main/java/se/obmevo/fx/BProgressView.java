package se.obmevo.fx;

import javafx.css.PseudoClass;
import javafx.scene.control.ProgressIndicator;

/**
 * Progress indicator that can hide its percentage text (pseudo class "no-value").
 */
public class BProgressView extends ProgressIndicator {
	private static final PseudoClass PSEUDO_CLASS_NO_VALUE = PseudoClass.getPseudoClass("no-value");

	public BProgressView() {
		getStyleClass().add("b-progress-view");
	}

	public void setValueVisible(boolean fVisible) {
		pseudoClassStateChanged(PSEUDO_CLASS_NO_VALUE, !fVisible);
	}
}

package se.obmevo.fx;

import org.controlsfx.control.ToggleSwitch;

/**
 * Toggle switch with the application's style class.
 */
public class BToggleSwitch extends ToggleSwitch {

	public BToggleSwitch() {
		getStyleClass().add("b-toggle-switch");
	}
}

package se.obmevo.fx;

import javafx.scene.control.Control;
import javafx.scene.control.Tooltip;
import javafx.util.Duration;

/**
 * Makes the tooltips a control gets show without the long default delay.
 */
public class BTooltip {
	private static final Duration DELAY_SHORT = Duration.millis(300);

	public static void register(Control ctrl) {
		register(ctrl, false);
	}

	/** fImmediate: no delay at all. */
	public static void register(Control ctrl, boolean fImmediate) {
		Duration delay = fImmediate ? Duration.ZERO : DELAY_SHORT;
		if (ctrl.getTooltip() != null && !ctrl.tooltipProperty().isBound())
			ctrl.getTooltip().setShowDelay(delay);
		ctrl.tooltipProperty().addListener((o, oldV, newV) -> {
			if (newV != null)
				setDelay(newV, delay);
		});
	}

	private static void setDelay(Tooltip tip, Duration delay) {
		if (!tip.showDelayProperty().isBound())
			tip.setShowDelay(delay);
	}
}

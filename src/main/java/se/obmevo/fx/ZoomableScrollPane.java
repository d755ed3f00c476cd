/*
 * Keeps a zoom value clamped to 0.1..3 and steps it by 0.1 on shortcut-wheel input. Nothing here
 * scales the content; the content must follow zoomProperty itself.
 */
package se.obmevo.fx;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.ScrollEvent;

/**
 * Scroll pane with a zoom factor (0.1 to 3) that its content can follow; shortcut + wheel zooms.
 */
public class ZoomableScrollPane extends ScrollPane {
	private final DoubleProperty mpropZoom = new SimpleDoubleProperty(this, "zoom", 1.0);

	public ZoomableScrollPane() {
		addEventFilter(ScrollEvent.SCROLL, (e) -> {
			if (e.isShortcutDown() && e.getDeltaY() != 0) {
				setZoom(getZoom() + (e.getDeltaY() > 0 ? 0.1 : -0.1));
				// The event is consumed in the filter phase, so the pane does not also scroll.
				e.consume();
			}
		});
	}

	public double getZoom() {
		return mpropZoom.get();
	}

	public void setZoom(double dZoom) {
		// For example, 2.95 plus a step gives 3.0, and 0.15 minus a step gives 0.1.
		mpropZoom.set(Math.max(0.1, Math.min(3.0, dZoom)));
	}

	public DoubleProperty zoomProperty() {
		return mpropZoom;
	}
}

package se.obmevo.fx.util;

import javafx.scene.input.MouseEvent;

/**
 * Platform conventions for input.
 */
public class FXOSUtil {

	/** A click adds to the selection when the platform's shortcut key (Cmd or Ctrl) or Shift is held. */
	public static boolean isSelectionKeepingOld(MouseEvent evt) {
		return evt.isShortcutDown() || evt.isShiftDown();
	}
}

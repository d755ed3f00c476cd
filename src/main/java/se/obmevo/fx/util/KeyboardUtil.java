package se.obmevo.fx.util;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Application wide state of modifier keys, set by the key filters of the windows.
 */
public class KeyboardUtil {
	private static final BooleanProperty mpropALT = new SimpleBooleanProperty(KeyboardUtil.class, "ALT pressed", false);

	public static BooleanProperty keyALTPressedProperty() {
		return mpropALT;
	}
}

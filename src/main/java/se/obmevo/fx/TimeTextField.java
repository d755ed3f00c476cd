/*
 * Restricts typing with a text formatter that allows up to two digits per part. When the field
 * loses focus, it normalizes the text by reading each part through part and writing it back
 * zero-padded.
 */
package se.obmevo.fx;

import java.util.regex.Pattern;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * Text field for a time of day, "HH:mm" (or "HH:mm:ss" with seconds); input that cannot grow into
 * such a time is refused.
 */
public class TimeTextField extends TextField {
	private final boolean mfSeconds;

	public TimeTextField(String strTime, boolean fSeconds) {
		mfSeconds = fSeconds;
		getStyleClass().add("time-text-field");
		setPrefColumnCount(fSeconds ? 8 : 5);
		// Partial input such as "1", "12:" or "12:3" passes while typing. "123", letters, or a
		// third part without seconds are refused.
		Pattern pattern = Pattern.compile(fSeconds ? "\\d{0,2}(:\\d{0,2}(:\\d{0,2})?)?" : "\\d{0,2}(:\\d{0,2})?");
		setTextFormatter(new TextFormatter<String>((change) -> pattern.matcher(change.getControlNewText()).matches() ? change : null));
		setText(strTime);
		focusedProperty().addListener((o, oldV, newV) -> {
			if (!newV)
				setText(format(getHours(), getMinutes(), getSeconds()));
		});
	}

	private int part(int i, int iMax) {
		// Missing or empty parts count as 0 and values are capped at iMax, so on focus loss "7:5"
		// becomes 07:05 and "99:99" becomes 23:59.
		String[] rgstr = getText() == null ? new String[0] : getText().split(":");
		try {
			return i < rgstr.length && !rgstr[i].isEmpty() ? Math.min(iMax, Integer.parseInt(rgstr[i])) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private String format(int iH, int iM, int iS) {
		return mfSeconds ? String.format("%02d:%02d:%02d", iH, iM, iS) : String.format("%02d:%02d", iH, iM);
	}

	public int getHours() {
		return part(0, 23);
	}

	public int getMinutes() {
		return part(1, 59);
	}

	public int getSeconds() {
		return mfSeconds ? part(2, 59) : 0;
	}
}

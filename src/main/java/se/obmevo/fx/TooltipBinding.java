package se.obmevo.fx;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Tooltip;

/**
 * A tooltip that follows a text; no tooltip while the text is null or empty.
 */
public class TooltipBinding extends ObjectBinding<Tooltip> {
	private final ObservableValue<String> mvalText;

	public TooltipBinding(ObservableValue<String> valText) {
		mvalText = valText;
		bind(valText);
	}

	@Override
	protected Tooltip computeValue() {
		String str = mvalText.getValue();
		return (str == null || str.isEmpty()) ? null : new Tooltip(str);
	}
}

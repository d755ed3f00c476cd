package se.obmevo.fx;

import javafx.scene.Node;

/**
 * A status shown in a label: graphic, text and tooltip text.
 */
public class StatusItem {
	private final Node mgraphic;
	private final String mstrText;
	private final String mstrTooltipText;

	public StatusItem(Node graphic, String strText, String strTooltipText) {
		mgraphic = graphic;
		mstrText = strText;
		mstrTooltipText = strTooltipText;
	}

	public Node getGraphic() {
		return mgraphic;
	}

	public String getText() {
		return mstrText;
	}

	public String getTooltipText() {
		return mstrTooltipText;
	}
}

package se.obmevo.fx;

import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/**
 * State of a connection to a server, with the string form that models store and a default graphic.
 */
public enum ConnectionStatus {
	UNKNOWN("unknown"), CLOSED("closed"), CONNECTING("connecting"), CONNECTED("connected"), ERROR("error"), SERVER_STARTING_UP("serverStartingUp");

	private final String mstrValue;

	private ConnectionStatus(String strValue) {
		mstrValue = strValue;
	}

	public String getValue() {
		return mstrValue;
	}

	/** CSS style class of the status graphic, e.g. "connection-status-error". */
	public String getStyleClass() {
		return "connection-status-" + mstrValue;
	}

	/** Unknown or null values give UNKNOWN. */
	public static ConnectionStatus parse(String strValue) {
		for (ConnectionStatus status : values()) {
			if (status.mstrValue.equalsIgnoreCase(strValue) || status.name().equalsIgnoreCase(strValue))
				return status;
		}
		return UNKNOWN;
	}

	public Node createDefaultGraphic() {
		Region rgn = new Region();
		rgn.getStyleClass().addAll("icon", getStyleClass());
		StackPane pnl = new StackPane(rgn);
		pnl.getStyleClass().addAll("icon-pane", "connection-status");
		pnl.setMinSize(12, 12);
		pnl.setPrefSize(12, 12);
		pnl.setMaxSize(12, 12);
		return pnl;
	}
}

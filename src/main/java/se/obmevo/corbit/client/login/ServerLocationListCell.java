/*
 * Renders one ServerLocation as a list row with a connection-status icon, a lock icon shown only
 * for SSL locations, the location name as cell text and the user name in a label. The row nodes
 * are built once per cell and reused for whichever item the cell shows. updateItem hands all
 * refresh work to Platform.runLater. There it picks the status icon, sets both texts and rebuilds
 * the tooltip from the same status value.
 */
package se.obmevo.corbit.client.login;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import se.obmevo.corbit.client.ServerLocation;
import se.obmevo.fx.ConnectionStatus;
import se.obmevo.fx.LFXUtil;
import se.obmevo.util.TextUtil;

public class ServerLocationListCell extends ListCell<ServerLocation> {

	private HBox mpnlContent;

	/**
	 * Created when the field is initialised, before the constructor body runs, and restyled in
	 * place by updateItem rather than replaced.
	 */
	private StackPane mpnlGraphicConnectionStatus = LFXUtil.createCircleIconPane(16, new String[] { "icon-bordered" });
	private StackPane mpnlGraphicSsl;

	private Label mlblUser;

	public ServerLocationListCell() {
		super();
		mpnlGraphicSsl = LFXUtil.createCircleIconPane(16, new String[] { "lock" });
		mlblUser = new Label();
		mlblUser.getStyleClass().add("location-user");

		mpnlContent = new HBox();
		// Children.
		mpnlContent.setSpacing(5);
		mpnlContent.getChildren().addAll(new Node[] { mpnlGraphicConnectionStatus, mpnlGraphicSsl, mlblUser });
		setGraphic(mpnlContent);

	}

	private void setUser(String user) {
		mlblUser.setText(user);
	}

	@Override
	protected void updateItem(ServerLocation item, boolean empty) {
		super.updateItem(item, empty);
		// The refresh runs later on the FX thread, using the item and empty flag captured from
		// this call.
		Platform.runLater(() -> {
			if (empty) {
				setGraphic(null);
			} else {
				setGraphic(mpnlContent);
				// A non-empty cell is expected to carry a non-null item here.
				mpnlGraphicSsl.setVisible(item.isSsl());
			}
			if (item != null && !empty) {
				ConnectionStatus status = item.connectionStatusProperty().get();
				switch (status) {
					// CLOSED and UNKNOWN share the empty icon.
					case CLOSED:
					case UNKNOWN:
						LFXUtil.resetIconPane(mpnlGraphicConnectionStatus, new String[] { "empty" });
						break;
					case CONNECTING:
						LFXUtil.resetIconPane(mpnlGraphicConnectionStatus, new String[] { "ellipsis" });
						break;
					case CONNECTED:
						LFXUtil.resetIconPane(mpnlGraphicConnectionStatus, new String[] { "ok" });
						break;
					case SERVER_STARTING_UP:
						LFXUtil.resetIconPane(mpnlGraphicConnectionStatus, new String[] { "info" });
						break;
					case ERROR:
						LFXUtil.resetIconPane(mpnlGraphicConnectionStatus, new String[] { "error" });
						break;
					// Any other status leaves the icon styled as it was for the previous item.
					default:
						break;
				}
			} else {
				LFXUtil.resetIconPane(mpnlGraphicConnectionStatus, new String[] { "empty" });
			}
			// Text, user and tooltip depend only on whether item is null, not on the empty flag. A
			// null item blanks both texts and clears the tooltip.
			setText(item == null ? "" : item.getName());
			setUser(item == null ? "" : item.getUserName());
			updateTooltip(item);
		});
	}

	/**
	 * Builds a fresh Tooltip on each call, with the name, a space, a blank line and then a status
	 * message. UNKNOWN hits the default branch and leaves the message empty. ERROR with server
	 * "host" gives the "error-connectionFailed" text followed by ": host".
	 */
	private void updateTooltip(ServerLocation item) {
		if (item == null) {
			setTooltip(null);
		} else {
			Tooltip tooltip = new Tooltip();
			String strConnectionStatus = "";
			ConnectionStatus status = item.connectionStatusProperty().get();
			switch (status) {
				case CLOSED:
					strConnectionStatus = TextUtil.get("serverConnectionClosed");
					break;
				case CONNECTING:
					// Appends a horizontal ellipsis character to the localised text.
					strConnectionStatus = TextUtil.get("connecting") + "\u2026";
					break;
				case CONNECTED:
					strConnectionStatus = TextUtil.get("connectionServerConnected", new String[] { item.getServer() });
					break;
				case SERVER_STARTING_UP:
					strConnectionStatus = TextUtil.get("serverConnectionServerStartingUp");
					break;
				case ERROR:
					strConnectionStatus = TextUtil.get("error-connectionFailed") + ": " + item.getServer();
					break;
				default:
					break;
			}
			tooltip.setPrefWidth(700);
			tooltip.setText(item.getName() + " " + "\n\n" + strConnectionStatus);
			setTooltip(tooltip);
		}
	}

}

/*
 * Editable list of server locations built on ABListViewControl, showing the client's location
 * list. It supplies the base control with row cells, a blank new location, copies of existing
 * ones, the rule for what may be deleted and the editor pane for the selected item.
 */
package se.obmevo.corbit.client.login;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

import se.obmevo.corbit.client.CorbitClient;
import se.obmevo.corbit.client.ServerLocation;
import se.obmevo.fx.ABListViewControl;
import se.obmevo.fx.ListItemViewer;
import se.obmevo.util.TextUtil;

public class ServerLocationListView extends ABListViewControl<ServerLocation> {

	public ServerLocationListView() {
		super();
		// setItems uses the given list itself, so items added or removed through this control
		// change the client's location list.
		getList().setItems(CorbitClient.getServerLocations());
	}

	@Override
	protected boolean canDelete(ServerLocation listItem) {
		// Null selections and system-local locations can never be deleted.
		if (listItem == null || listItem.systemLocalPropertyImpl().get()) {
			return false;
		}
		return true;
	}

	protected Callback<ListView<ServerLocation>, ListCell<ServerLocation>> createCellFactory() {
		return new Callback<ListView<ServerLocation>, ListCell<ServerLocation>>() {
			@Override
			public ListCell<ServerLocation> call(ListView<ServerLocation> param) {
				return new ServerLocationListCell();
			}
		};
	}

	@Override
	protected ServerLocation createNewItem() {
		// A new location gets the localised "new" text as its name and empty server, user and
		// password.
		return new ServerLocation(TextUtil.get("new"), "", "", "");
	}

	protected ListItemViewer<ServerLocation> createPaneSetup() {
		// The editor shows the name field and writes edits straight into the shown location.
		ServerLocationSetupPane pnl = new ServerLocationSetupPane(true, true, false);
		pnl.setAlignment(Pos.TOP_CENTER);
		pnl.setPadding(new Insets(0, 21, 0, 21));
		pnl.setSpacing(13);
		pnl.setFillWidth(true);
		return pnl;
	}

	@Override
	protected ServerLocation duplicateItem(ServerLocation locSrc) {
		// Only name, server, user name and password are passed to the copy.
		return new ServerLocation(locSrc.getName(), locSrc.getServer(), locSrc.getUserName(), locSrc.getPassword());
	}

}

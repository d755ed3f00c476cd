/*
 * Shows the login form at start and swaps to the server quick list on request, each time replacing
 * the stack's only child. Both panes are built lazily on first use and kept, so switching back
 * shows the same instances with their state.
 */
package se.obmevo.corbit.client.login;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import se.obmevo.util.TextUtil;

/**
 * Root of the login window: the login form, or in its place the editable server list.
 */
public class LoginContainerPane extends StackPane
{
	private LoginMainPane mpnlMain;
	private BorderPane mpnlServerList;

	public LoginContainerPane()
	{
		getStyleClass().add("login-container");
		setPadding(new Insets(34));
		setPrefSize(500, 420);
		getChildren().add(getPaneMain());
	}

	private LoginMainPane getPaneMain()
	{
		if (mpnlMain == null)
		{
			// The form gets a callback that puts the server list in place of the form when run.
			mpnlMain = new LoginMainPane(() -> getChildren().setAll(getPaneServerList()));
		}
		return mpnlMain;
	}

	private BorderPane getPaneServerList()
	{
		if (mpnlServerList == null)
		{
			mpnlServerList = new BorderPane();
			Label lblTitle = new Label(TextUtil.get("serverQuickList"));
			lblTitle.getStyleClass().add("login-title");
			BorderPane.setMargin(lblTitle, new Insets(0, 0, 13, 0));
			mpnlServerList.setTop(lblTitle);
			mpnlServerList.setCenter(new ServerLocationListView());
			Button btnBack = new Button(TextUtil.get("back"));
			// Back restores the cached form, not a new one, so what was typed there stays.
			btnBack.setOnAction(e -> getChildren().setAll(getPaneMain()));
			HBox pnlButton = new HBox(btnBack);
			pnlButton.setAlignment(Pos.CENTER_RIGHT);
			BorderPane.setMargin(pnlButton, new Insets(13, 0, 0, 0));
			mpnlServerList.setBottom(pnlButton);
		}
		return mpnlServerList;
	}
}

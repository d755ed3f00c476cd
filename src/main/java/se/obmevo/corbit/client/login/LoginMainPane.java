package se.obmevo.corbit.client.login;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import se.obmevo.corbit.client.CorbitClient;
import se.obmevo.corbit.client.ServerLocation;
import se.obmevo.fx.ITaskHolder;
import se.obmevo.util.TextUtil;

/**
 * The login form: the server location, its user and password, the login button and a button that
 * opens the server list. While a login runs the form is disabled and the progress shows.
 */
public class LoginMainPane extends VBox implements ITaskHolder
{
	private static final String TASK_KEY_LOGIN = "login";

	private int miLoginTaskID;
	private VBox mpnlLoginContainer;
	private ServerLocationComboBox mcomboServer;
	private ServerLocationSetupPane mpnlSetup;

	/**
	 * @param runShowServerList Runs when the user asks to edit the server list.
	 */
	public LoginMainPane(Runnable runShowServerList)
	{
		getStyleClass().add("login-main");
		setAlignment(Pos.CENTER);
		setSpacing(21);

		Label lblTitle = new Label(TextUtil.get("login"));
		lblTitle.getStyleClass().add("login-title");

		mcomboServer = new ServerLocationComboBox();
		mcomboServer.setMaxWidth(Double.MAX_VALUE);
		mpnlSetup = new ServerLocationSetupPane(false, true, false);
		mpnlSetup.setSpacing(8);
		mcomboServer.getSelectionModel().selectedItemProperty().addListener((o, oldV, newV) -> mpnlSetup.showItem(newV));
		if (!CorbitClient.getServerLocations().isEmpty())
		{
			mcomboServer.getSelectionModel().select(0);
		}

		Button btnServerList = new Button(TextUtil.get("serverQuickList") + "\u2026");
		btnServerList.setOnAction(e -> runShowServerList.run());
		Button btnLogin = new Button(TextUtil.get("login"));
		btnLogin.setDefaultButton(true);
		btnLogin.disableProperty().bind(mcomboServer.valueProperty().isNull());
		btnLogin.setOnAction(e -> login());
		HBox pnlButton = new HBox(13, btnServerList, btnLogin);
		pnlButton.setAlignment(Pos.CENTER_RIGHT);

		mpnlLoginContainer = new VBox(13, lblTitle, mcomboServer, mpnlSetup, pnlButton);
		mpnlLoginContainer.setFillWidth(true);

		LoginProgressPane pnlProgress = LoginProgressPane.getInstance();
		pnlProgress.visibleProperty().bind(mpnlLoginContainer.disabledProperty());
		pnlProgress.managedProperty().bind(pnlProgress.visibleProperty());

		getChildren().addAll(mpnlLoginContainer, pnlProgress);
	}

	@Override
	public int getCurrentTaskID(String strTaskKey)
	{
		return TASK_KEY_LOGIN.equals(strTaskKey) ? miLoginTaskID : 0;
	}

	/**
	 * The pane with the login fields and buttons, disabled while a login runs.
	 */
	public VBox getPaneLoginContainer()
	{
		return mpnlLoginContainer;
	}

	private void login()
	{
		ServerLocation server = mcomboServer.getValue();
		if (server != null)
		{
			getPaneLoginContainer().setDisable(true);
			Thread thread = new Thread(new LoginTask(this, ++miLoginTaskID, TASK_KEY_LOGIN, server), "Login " + server.getServer());
			thread.setDaemon(true);
			thread.start();
		}
	}
}

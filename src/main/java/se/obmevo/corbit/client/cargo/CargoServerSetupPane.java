/*
 * Edits the connection settings of one Cargo server: name and description, host, port, path, user
 * and password. dataModelChanged copies a CargoServerModel into the fields, and updateToDataModel
 * copies the fields back into a model. Every control is built lazily by its getter the first time
 * it is asked for. Each text field reports edits through the shared invalidation listener. Each
 * field is also registered for transfer under a "cargoServer.*" key. saveToBackend hands the
 * finished model to CorbitClientUtil for storage.
 */
package se.obmevo.corbit.client.cargo;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.controlsfx.control.textfield.CustomPasswordField;
import org.controlsfx.control.textfield.CustomTextField;

import se.obmevo.corbit.client.ACorbitTransferableSetupPane;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.NameDescription;
import se.obmevo.corbit.common.cargo.CargoServerModel;
import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.TooltipBinding;
import se.obmevo.util.TextUtil;

public class CargoServerSetupPane extends ACorbitTransferableSetupPane<CargoServerModel>{

	
	/**
	 * The constructor builds the whole content tree through getPaneContent, so all fields exist
	 * before any model is loaded. The window title is bound to the name field, so typing a new
	 * name retitles the dialog at once. The connection status label is placed at the bottom of the
	 * dialog.
	 */
	public CargoServerSetupPane() {
		super();
		
		getStyleClass().addAll("connection-setup-container", "cargo");
		
		getChildren().add(getPaneContent());
		
		windowTitleProperty().bind(getNameAndDescription().nameProperty());
		dialogBottomProperty().set(getLabelConnectionStatus());
	}


	/**
	 * Resets the name, description and all five connection fields to empty. It does not touch the
	 * model.
	 */
	protected void clearImpl() {
		getNameAndDescription().clear();
		getTextFieldServer().clear();
		getTextFieldPort().clear();
		getTextFieldPath().clear();
		getTextFieldLoginUserName().clear();
		getTextFieldPassword().clear();
	}

	
	@Override
	protected void dataModelChanged(CargoServerModel model) {
		// The base class runs first, and then the fields are filled in the same order that
		// updateToDataModel reads them back.
		super.dataModelChanged(model);
		getNameAndDescription().setName(model.getName());
		getNameAndDescription().setDescription(model.getDescription());
		getTextFieldServer().setText(model.getHost());
		// The int port is turned into text here; a port of 0 is shown as "0", not as an empty
		// field.
		getTextFieldPort().setText(""+model.getCargoServerPort());
		getTextFieldPath().setText(model.getCargoPath());
		getTextFieldLoginUserName().setText(model.getCargoUser());
		getTextFieldPassword().setText(model.getCargoPassword());
		checkEditedConnection();
	}


	public Label getLabelServer() {
		if(mlblServer == null) {
			mlblServer = new Label(TextUtil.get("server"));
			mlblServer.getStyleClass().add("title1");
		}
		return mlblServer;
	}
	
	

	@Override
	protected NameDescription getNameAndDescription() {
		// Listening to latestChangeTimeProperty lets edits to the name or description fire the
		// same invalidation listener as the text fields.
		if(mpnlNameDescription == null) {
			mpnlNameDescription = new NameDescription();
			mpnlNameDescription.setMaxWidth(Double.MAX_VALUE);
			mpnlNameDescription.latestChangeTimeProperty().addListener(getInvalidationListener());
		}
		return mpnlNameDescription;
	}


	protected VBox getPaneContent() {
		// Built once and cached. The children go top to bottom: name and description, server
		// label, host, port, path, then user and password stacked in their own VBox with 13px
		// spacing.
		if(mpnlContent == null) {
			mpnlContent = new VBox();
			mpnlContent.getStyleClass().add("item-setup-root-view");
			mpnlContent.setMaxWidth(Double.MAX_VALUE);
			mpnlContent.setMaxHeight(Double.MAX_VALUE);
			
			VBox pnlL =new VBox();
			pnlL.setAlignment(Pos.CENTER_LEFT);
			pnlL.setSpacing(13.0);
			pnlL.getChildren().addAll(getTextFieldLoginUserName(), getTextFieldPassword());
			
			mpnlContent.getChildren().addAll(getNameAndDescription(), getLabelServer(), getTextFieldServer(), getTextFieldPort(), getTextFieldPath(), pnlL);
		}
		return mpnlContent;
	}
	
	public int getPort() {
		// Integer.parseInt accepts a sign, so "-5" comes back as -5. Empty or non-numeric text,
		// such as "80a", goes to the fallback below.
		try {
			return Integer.parseInt(getTextFieldPort().getText());
		}
		catch (Exception e) {
			// fall back to the default port when the field is not a number
			return 8090;
		}
	}

	/**
	 * The login field carries a user icon and shows its prompt text as a tooltip. It is disabled
	 * whenever the pane is disabled. Its text is transferred under "cargoServer.user".
	 */
	private CustomTextField getTextFieldLoginUserName() {
		if(mtfUserLogin == null) {
			mtfUserLogin = new CustomTextField();
			mtfUserLogin.setLeft(LFXUtil.createCircleIconPane(16, "icon-decoration", "user"));
			mtfUserLogin.textProperty().addListener(getInvalidationListener());
			GridPane.setHgrow(mtfUserLogin, Priority.ALWAYS);
			mtfUserLogin.setMaxWidth(Double.MAX_VALUE);
			mtfUserLogin.setPromptText(TextUtil.get("accountLoginPrompt"));
			mtfUserLogin.tooltipProperty().bind(new TooltipBinding(mtfUserLogin.promptTextProperty()));
			mtfUserLogin.disableProperty().bind(disabledProperty());
			
			CorbitClientUtil.registerGeneralTransferComponent(mtfUserLogin, this, "cargoServer.user", null);
		}
		return mtfUserLogin;
	}
	
	
	
	/**
	 * Same setup as the login field, but with a masked password field under the transfer key
	 * "cargoServer.password".
	 */
	private CustomPasswordField getTextFieldPassword() {
		if(mtfUserPassword == null) {
			mtfUserPassword = new CustomPasswordField();
			mtfUserPassword.setLeft(LFXUtil.createCircleIconPane(16, "icon-decoration", "password"));
			mtfUserPassword.textProperty().addListener(getInvalidationListener());
			GridPane.setHgrow(mtfUserPassword, Priority.ALWAYS);
			mtfUserPassword.setMaxWidth(Double.MAX_VALUE);
			mtfUserPassword.setPromptText(TextUtil.get("accountPasswordPrompt"));
			mtfUserPassword.tooltipProperty().bind(new TooltipBinding(mtfUserPassword.promptTextProperty()));
			mtfUserPassword.disableProperty().bind(disabledProperty());
			CorbitClientUtil.registerGeneralTransferComponent(mtfUserPassword, this, "cargoServer.password", null);
		}
		return mtfUserPassword;
	}
	
	
	
	
	/**
	 * The path field has no icon and a width of 25 columns. Its transfer key is
	 * "cargoServer.path".
	 */
	protected CustomTextField getTextFieldPath() {
		if(mtfPath == null) {
			mtfPath = new CustomTextField();
			mtfPath.textProperty().addListener(getInvalidationListener());
			mtfPath.setPrefColumnCount(25);
			mtfPath.setPromptText(TextUtil.get("prompt-serverPath"));
			mtfPath.tooltipProperty().bind(new TooltipBinding(mtfPath.promptTextProperty()));
			
			CorbitClientUtil.registerGeneralTransferComponent(mtfPath, this, "cargoServer.path", null);
		}
		return mtfPath;
	}

	
	/**
	 * The port field is narrow (6 columns) and disabled whenever the pane is disabled. getPort
	 * reads its text back, which is why non-numeric input still produces a port number.
	 */
	protected CustomTextField getTextFieldPort() {
		if(mtfPort == null) {
			mtfPort = new CustomTextField();
			mtfPort.textProperty().addListener(getInvalidationListener());
			mtfPort.setPrefColumnCount(6);
			mtfPort.setPromptText(TextUtil.get("port"));

			mtfPort.disableProperty().bind(disabledProperty());

			mtfPort.tooltipProperty().bind(new TooltipBinding(mtfPort.promptTextProperty()));
			
			CorbitClientUtil.registerGeneralTransferComponent(mtfPort, this, "cargoServer.port", null);
		}
		return mtfPort;
	}
	
	
	
	/**
	 * The host field has a server icon and a width of 25 columns, and is transferred under
	 * "cargoServer.host".
	 */
	protected CustomTextField getTextFieldServer() {
		if(mtfServer == null) {
			mtfServer = new CustomTextField();
			mtfServer.textProperty().addListener(getInvalidationListener());
			mtfServer.setLeft(LFXUtil.createCircleIconPane(16, "icon-decoration", "server"));
			mtfServer.setPrefColumnCount(25);
			mtfServer.setPromptText(TextUtil.get("smtpServerPrompt"));
			mtfServer.tooltipProperty().bind(new TooltipBinding(mtfServer.promptTextProperty()));
			
			CorbitClientUtil.registerGeneralTransferComponent(mtfServer, this, "cargoServer.host", null);
		}
		return mtfServer;
	}




	@Override
	public void saveToBackend(CargoServerModel mod) {
		CorbitClientUtil.saveCargoServerToBackend(mod);
	}


	@Override
	protected void sceneCreated() {
		super.sceneCreated();
	}


	@Override
	protected void updateToDataModel(CargoServerModel model) {
		model.setName(getNameAndDescription().getName());
		model.setDescription(getNameAndDescription().getDescription());
		model.setHost(getTextFieldServer().getText());
		model.setCargoServerPort(getPort());
		model.setCargoPath(getTextFieldPath().getText());
		model.setCargoUser(getTextFieldLoginUserName().getText());
		model.setCargoPassword(getTextFieldPassword().getText());
		checkEditedConnection();
	}
	
	
	
	

	/**
	 * All controls below stay null until their getter first runs. Call the getters rather than
	 * reading these fields directly.
	 */
	private VBox mpnlContent;
	private NameDescription mpnlNameDescription;
	private Label mlblServer;
	private CustomTextField mtfServer;
	private CustomTextField mtfPort;
	private CustomTextField mtfPath;
	private CustomTextField mtfUserLogin;
	private CustomPasswordField mtfUserPassword;
	
	
}

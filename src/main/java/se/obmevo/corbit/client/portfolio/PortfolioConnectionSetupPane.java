/*
 * Builds a JavaFX form for a portfolio server connection: a server address field, a port row, and
 * two radio buttons that choose between API-key login and user/password login. Each control is
 * created lazily by its getter, so the first call sets it up and later calls reuse it. Changing
 * the selected radio button runs updateLoginType, which swaps the credential fields at the end of
 * the content box so that only the fields for the chosen login type are shown. The text fields and
 * the toggle group report changes through the inherited invalidation listener, and the public
 * getters and setters read and fill the form as plain values.
 */
package se.obmevo.corbit.client.portfolio;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.controlsfx.control.textfield.CustomPasswordField;
import org.controlsfx.control.textfield.CustomTextField;

import se.obmevo.corbit.common.portfolio.PortfolioLoginType;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.LFXUtil;
import se.obmevo.util.TextUtil;

public class PortfolioConnectionSetupPane extends AChangePane
{
	/**
	 * Single vertical box holding the whole form; credential fields are appended to and removed
	 * from its end as the login type changes.
	 */
	private VBox							mpnlContent;
	private CustomTextField					mtfServerAddress;
	private Label							mlblServerPort;
	private CustomTextField					mtfServerPort;
	private RadioButton						mrbtnLoginUser;
	private RadioButton						mrbtnLoginAPIKey;
	private ToggleGroup						mgrpLogin;
	private CustomTextField					mtfUserLogin;
	private CustomPasswordField				mtfUserPassword;
	private CustomTextField					mtfLoginAPIKey;

	public PortfolioConnectionSetupPane()
	{
		getStyleClass().addAll("connection-setup-container", "portfolio");
		getChildren().add(getPaneContent());
	}

	/**
	 * Empties every field, then selects the API-key button; if that button was not already
	 * selected, the toggle listener swaps in the API-key field.
	 */
	@Override protected void clearImpl()
	{
		getTextFieldServerAddress().clear();
		getTextFieldServerPort().clear();
		getTextFieldLoginUserName().clear();
		getTextFieldPassword().clear();
		getTextFieldLoginAPIKey().clear();
		getToggleGroupLogin().selectToggle(getRadioLoginAPIKey());
	}

	private Label getLabelPort()
	{
		if (mlblServerPort == null)
			mlblServerPort = new Label(TextUtil.get("port"));
		return mlblServerPort;
	}

	public String getLoginAPIKey()
	{
		return getTextFieldLoginAPIKey().getText();
	}

	/**
	 * Anything other than the API-key button being selected, including no selection at all, is
	 * reported as USER.
	 */
	public PortfolioLoginType getLoginType()
	{
		if (getRadioLoginAPIKey().isSelected())
			return PortfolioLoginType.API;
		return PortfolioLoginType.USER;
	}

	/**
	 * mpnlContent is assigned before its children are built, so a call that reaches this getter
	 * again during the build gets the same box instead of a second one.
	 */
	private VBox getPaneContent()
	{
		if (mpnlContent == null)
		{
			mpnlContent = new VBox();
			mpnlContent.getStyleClass().addAll("connection-container", "portfolio");

			HBox pnlPort = new HBox();
			pnlPort.setAlignment(Pos.CENTER_LEFT);
			pnlPort.setSpacing(13);
			pnlPort.getStyleClass().addAll("hbox-container", "port");
			pnlPort.getChildren().addAll(getLabelPort(), getTextFieldServerPort());

			HBox pnlLoginType = new HBox();
			pnlLoginType.setAlignment(Pos.CENTER_LEFT);
			pnlLoginType.setSpacing(13);
			pnlLoginType.getStyleClass().addAll("hbox-container", "login-type");
			pnlLoginType.getChildren().addAll(getRadioLoginAPIKey(), getRadioLoginUser());
			// Credential fields are not added here; they appear only after updateLoginType runs on
			// a toggle change.
			mpnlContent.getChildren().addAll(getTextFieldServerAddress(), pnlPort, pnlLoginType);
		}
		return mpnlContent;
	}

	public String getPassword()
	{
		return getTextFieldPassword().getText();
	}

	public RadioButton getRadioLoginAPIKey()
	{
		// Creating a button also creates the toggle group if needed and registers the button with
		// it, so both login buttons share one group.
		if (mrbtnLoginAPIKey == null)
		{
			mrbtnLoginAPIKey = new RadioButton(TextUtil.get("loginAPIKey"));
			getToggleGroupLogin().getToggles().add(mrbtnLoginAPIKey);
		}
		return mrbtnLoginAPIKey;
	}

	public RadioButton getRadioLoginUser()
	{
		if (mrbtnLoginUser == null)
		{
			mrbtnLoginUser = new RadioButton(TextUtil.get("loginUser"));
			getToggleGroupLogin().getToggles().add(mrbtnLoginUser);
		}
		return mrbtnLoginUser;
	}

	public String getServerAddress()
	{
		return getTextFieldServerAddress().getText();
	}

	/**
	 * Non-numeric or empty text makes parseInt throw, and the catch turns that into -1: "" or
	 * "80a" gives -1, while "8080" gives 8080.
	 */
	public int getServerPort()
	{
		try
		{
			return Integer.parseInt(getTextFieldServerPort().getText());
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	private CustomTextField getTextFieldLoginAPIKey()
	{
		if (mtfLoginAPIKey == null)
		{
			mtfLoginAPIKey = new CustomTextField();
			mtfLoginAPIKey.setLeft(LFXUtil.createCircleIconPane(16, "icon-decoration", "key"));
			// Each text field registers the pane's invalidation listener on its text, so any edit
			// is reported to the inherited change handling.
			mtfLoginAPIKey.textProperty().addListener(getInvalidationListener());
			GridPane.setHgrow(mtfLoginAPIKey, Priority.ALWAYS);
			mtfLoginAPIKey.setMaxWidth(Double.MAX_VALUE);
			mtfLoginAPIKey.setPromptText(TextUtil.get("prompt-apiKey"));
		}
		return mtfLoginAPIKey;
	}

	private CustomTextField getTextFieldLoginUserName()
	{
		if (mtfUserLogin == null)
		{
			mtfUserLogin = new CustomTextField();
			mtfUserLogin.setLeft(LFXUtil.createCircleIconPane(16, "icon-decoration", "user"));
			mtfUserLogin.textProperty().addListener(getInvalidationListener());
			GridPane.setHgrow(mtfUserLogin, Priority.ALWAYS);
			mtfUserLogin.setMaxWidth(Double.MAX_VALUE);
			mtfUserLogin.setPromptText(TextUtil.get("accountLoginPrompt"));
		}
		return mtfUserLogin;
	}

	private CustomPasswordField getTextFieldPassword()
	{
		if (mtfUserPassword == null)
		{
			mtfUserPassword = new CustomPasswordField();
			mtfUserPassword.setLeft(LFXUtil.createCircleIconPane(16, "icon-decoration", "password"));
			mtfUserPassword.textProperty().addListener(getInvalidationListener());
			GridPane.setHgrow(mtfUserPassword, Priority.ALWAYS);
			mtfUserPassword.setMaxWidth(Double.MAX_VALUE);
			mtfUserPassword.setPromptText(TextUtil.get("accountPasswordPrompt"));
		}
		return mtfUserPassword;
	}

	public CustomTextField getTextFieldServerAddress()
	{
		if (mtfServerAddress == null)
		{
			mtfServerAddress = new CustomTextField();
			mtfServerAddress.setLeft(LFXUtil.createCircleIconPane(16, "icon-decoration", "server"));
			mtfServerAddress.textProperty().addListener(getInvalidationListener());
			GridPane.setHgrow(mtfServerAddress, Priority.ALWAYS);
			mtfServerAddress.setMaxWidth(Double.MAX_VALUE);
			mtfServerAddress.setPromptText(TextUtil.get("prompt-databaseServerAddress"));
		}
		return mtfServerAddress;
	}

	private CustomTextField getTextFieldServerPort()
	{
		if (mtfServerPort == null)
		{
			mtfServerPort = new CustomTextField();
			mtfServerPort.textProperty().addListener(getInvalidationListener());
		}
		return mtfServerPort;
	}

	public ToggleGroup getToggleGroupLogin()
	{
		if (mgrpLogin == null)
		{
			mgrpLogin = new ToggleGroup();
			// Two listeners on the selection: the inherited invalidation listener, and one that
			// rearranges the visible credential fields for the new selection.
			mgrpLogin.selectedToggleProperty().addListener(getInvalidationListener());
			mgrpLogin.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
				updateLoginType();
			});
		}
		return mgrpLogin;
	}

	public String getUser()
	{
		return getTextFieldLoginUserName().getText();
	}

	public void setLoginAPIKey(String strAPIKey)
	{
		getTextFieldLoginAPIKey().setText(strAPIKey);
	}

	/**
	 * Switching on a null type throws NullPointerException, so callers must pass API or USER;
	 * selecting the button that is already selected fires no change, so the visible fields stay as
	 * they are.
	 */
	public void setLoginType(PortfolioLoginType type)
	{
		switch (type)
		{
		case API:
			getToggleGroupLogin().selectToggle(getRadioLoginAPIKey());
			break;
		case USER:
			getToggleGroupLogin().selectToggle(getRadioLoginUser());
			break;
		}
	}

	public void setPassword(String strPassword)
	{
		getTextFieldPassword().setText(strPassword);
	}

	public void setServerAddress(String strServerAddress)
	{
		getTextFieldServerAddress().setText(strServerAddress);
	}

	public void setServerPort(int iPort)
	{
		// Negative ports are written as an empty field, which getServerPort reads back as -1, so
		// -1 survives a set followed by a get.
		getTextFieldServerPort().setText(iPort < 0 ? "" : iPort + "");
	}

	public void setUser(String strUser)
	{
		getTextFieldLoginUserName().setText(strUser);
	}

	/**
	 * Runs from the toggle listener; with the API-key button selected it shows the key field and
	 * hides user name and password, otherwise it does the reverse. Removing a node that is not in
	 * the box leaves the list unchanged.
	 */
	private void updateLoginType()
	{
		if (getRadioLoginAPIKey().isSelected())
		{
			getPaneContent().getChildren().remove(getTextFieldLoginUserName());
			getPaneContent().getChildren().remove(getTextFieldPassword());
			getPaneContent().getChildren().add(getTextFieldLoginAPIKey());
		}
		else
		{
			getPaneContent().getChildren().remove(getTextFieldLoginAPIKey());
			getPaneContent().getChildren().add(getTextFieldLoginUserName());
			getPaneContent().getChildren().add(getTextFieldPassword());
		}
	}
}

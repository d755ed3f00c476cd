/*
 * Edits one SMTPModel. dataModelChanged copies a model into the fields, updateToDataModel copies
 * the fields back, and saveToBackend hands the model to CorbitClientUtil. Every input reports
 * changes to the parent's invalidation listener. The test button sends a mail from a background
 * thread and reports the outcome in a label next to it.
 */
package se.obmevo.corbit.client.smtp;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.CorbitServerResponse;
import se.obmevo.corbit.client.NameDescription;
import se.obmevo.corbit.client.ServerBridge;
import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.common.SMTPModel;
import se.obmevo.fx.ASetupPane;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.util.TextUtil;

/**
 * Editor for one SMTP server: name, description, host, port, account, sender and SSL/TLS; a test
 * mail is sent through the settings as shown, saved or not.
 */
public class SMTPSetupPane extends ASetupPane<SMTPModel>
{
	private NameDescription mpnlNameDescription;
	private TextField mtfHost;
	private TextField mtfPort;
	private TextField mtfUser;
	private PasswordField mtfPassword;
	private TextField mtfSenderName;
	private TextField mtfSenderEmail;
	private BToggleSwitch mtoggleSSL;
	/**
	 * SSL and TLS are independent switches; nothing here keeps them exclusive.
	 */
	private BToggleSwitch mtoggleTLS;

	public SMTPSetupPane()
	{
		getStyleClass().addAll("smtp-setup");
		mpnlNameDescription = new NameDescription();
		mpnlNameDescription.setMaxWidth(Double.MAX_VALUE);
		// Name and description edits arrive through the panel's latest-change time rather than
		// through each field.
		mpnlNameDescription.latestChangeTimeProperty().addListener(getInvalidationListener());
		mtfHost = createTextField(TextUtil.get("smtpServerPrompt"), 25);
		// The port field's prompt shows 25, the same value used when the port is cleared or is not
		// a number.
		mtfPort = createTextField("25", 6);
		mtfUser = createTextField(TextUtil.get("userAccount"), 25);
		mtfPassword = new PasswordField();
		mtfPassword.setPromptText(TextUtil.get("password"));
		// The password field is built by hand, so it needs its own listener hookup, which
		// createTextField does for the other text fields.
		mtfPassword.textProperty().addListener(getInvalidationListener());
		mtfSenderName = createTextField(TextUtil.get("smtpFromName"), 25);
		mtfSenderEmail = createTextField(TextUtil.get("emailAddressPrompt"), 25);
		mtoggleSSL = createToggle(TextUtil.get("smtpSSL"));
		mtoggleTLS = createToggle(TextUtil.get("smtpTLS"));

		GridPane pnlInput = new GridPane();
		pnlInput.getStyleClass().add("input-grid");
		pnlInput.setMaxWidth(Double.MAX_VALUE);
		int iRow = 0;
		pnlInput.addRow(iRow++, new Label(TextUtil.get("server")), mtfHost);
		pnlInput.addRow(iRow++, new Label(TextUtil.get("port")), mtfPort);
		pnlInput.addRow(iRow++, new Label(TextUtil.get("userAccount")), mtfUser);
		pnlInput.addRow(iRow++, new Label(TextUtil.get("password")), mtfPassword);
		pnlInput.addRow(iRow++, new Label(TextUtil.get("smtpFromName")), mtfSenderName);
		pnlInput.addRow(iRow++, new Label(TextUtil.get("smtpFromEmail")), mtfSenderEmail);
		pnlInput.add(mtoggleSSL, 1, iRow++);
		pnlInput.add(mtoggleTLS, 1, iRow++);
		TextField tfTestTo = new TextField();
		tfTestTo.setPromptText(TextUtil.get("emailAddressPrompt"));
		Label lblTestResult = new Label();
		Button btnTest = new Button(TextUtil.get("sendTestEmail"));
		btnTest.setOnAction(e -> {
			// A throwaway model is filled from the fields, so the unsaved edits are what gets
			// tested and the edited model is left untouched.
			SMTPModel mod = new SMTPModel();
			updateToDataModel(mod);
			String strTo = tfTestTo.getText().trim();
			lblTestResult.setText("");
			// The request runs off the FX thread, so the window stays responsive while the server
			// answers.
			new Thread(() -> {
				CorbitServerResponse response = null;
				try
				{
					response = ServerBridge.getCommonInstance().doSendTestEmail(mod, strTo);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				// Success needs a response whose result equals the OK code; an exception, a null
				// response or any other code all show the failure text.
				boolean fOK = response != null && response.getResponseResult() == FileTrainResponseCode.OK.getCode();
				// The label may only be changed on the FX thread, hence the hop back.
				Platform.runLater(() -> lblTestResult.setText(TextUtil.get(fOK ? "sendTestEmailSuccess" : "sendTestEmailFailed")));
			}).start();
		});
		pnlInput.addRow(iRow++, new Label(TextUtil.get("emailSendTo")), new HBox(8, tfTestTo, btnTest, lblTestResult));

		VBox pnlContent = new VBox(mpnlNameDescription, pnlInput);
		pnlContent.getStyleClass().add("item-setup-root-view");
		getChildren().add(pnlContent);

		// The window title follows the name, and the SMTP list pane builds its stage title from
		// it.
		windowTitleProperty().bind(mpnlNameDescription.nameProperty());
	}

	private TextField createTextField(String strPrompt, int iColumns)
	{
		TextField tf = new TextField();
		tf.setPromptText(strPrompt);
		tf.setPrefColumnCount(iColumns);
		tf.textProperty().addListener(getInvalidationListener());
		return tf;
	}

	private BToggleSwitch createToggle(String strText)
	{
		BToggleSwitch toggle = new BToggleSwitch();
		toggle.setText(strText);
		toggle.selectedProperty().addListener(getInvalidationListener());
		return toggle;
	}

	@Override
	protected void clearImpl()
	{
		mpnlNameDescription.clear();
		mtfHost.clear();
		// Clearing puts back port 25 rather than leaving an empty field.
		mtfPort.setText("25");
		mtfUser.clear();
		mtfPassword.clear();
		mtfSenderName.clear();
		mtfSenderEmail.clear();
		mtoggleSSL.setSelected(false);
		mtoggleTLS.setSelected(false);
	}

	@Override
	protected void dataModelChanged(final SMTPModel model)
	{
		mpnlNameDescription.setName(model.getName());
		mpnlNameDescription.setDescription(model.getDescription());
		mtfHost.setText(model.getHost());
		mtfPort.setText("" + model.getPort());
		mtfUser.setText(model.getUser());
		mtfPassword.setText(model.getPassword());
		mtfSenderName.setText(model.getSenderName());
		mtfSenderEmail.setText(model.getSenderEmail());
		mtoggleSSL.setSelected(model.getSSL());
		mtoggleTLS.setSelected(model.getTLS());
	}

	@Override
	public void saveToBackend(SMTPModel mod)
	{
		CorbitClientUtil.saveSMTPToBackend(mod);
	}

	/**
	 * A port that is not a number is stored as 25.
	 */
	@Override
	protected void updateToDataModel(final SMTPModel model)
	{
		model.setName(mpnlNameDescription.getName());
		model.setDescription(mpnlNameDescription.getDescription());
		model.setHost(mtfHost.getText());
		int iPort = 25;
		try
		{
			// Surrounding spaces are trimmed, so " 587 " is stored as 587, while "smtp" or an
			// empty field keeps 25.
			iPort = Integer.parseInt(mtfPort.getText().trim());
		}
		catch (final NumberFormatException e)
		{
			// not a number, keep the default
		}
		model.setPort(iPort);
		model.setUser(mtfUser.getText());
		model.setPassword(mtfPassword.getText());
		model.setSenderName(mtfSenderName.getText());
		model.setSenderEmail(mtfSenderEmail.getText());
		model.setSSL(mtoggleSSL.isSelected());
		model.setTLS(mtoggleTLS.isSelected());
	}
}

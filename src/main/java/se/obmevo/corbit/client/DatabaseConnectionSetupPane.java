/*
 * Builds all its controls and a label-and-field grid once in the constructor and copies them to
 * and from an ActionDatabaseModel. The text fields, the password field and both combo boxes report
 * changes through the inherited invalidation listener, so any edit marks the pane as changed.
 * importData and exportData translate empty states: NONE in the model shows as no selection and a
 * negative port as an empty field, and they go out again as NONE and -1. The free-text destination
 * sits without its own label under the destination combo box, whose value its prompt names.
 */
package se.obmevo.corbit.client;

import javafx.beans.binding.Bindings;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.common.wcomponent.action.ActionDatabaseModel;
import se.obmevo.database.DatabaseConnectionType;
import se.obmevo.database.DatabaseDestinationType;
import se.obmevo.fx.AChangePane;
import se.obmevo.util.TextUtil;

/**
 * Edits the connection of a database action: database type, server, port, destination (SID or
 * service name), instance, account and Windows domain.
 */
public class DatabaseConnectionSetupPane extends AChangePane
{
	private GridPane mpnlMain;
	private DatabaseConnectionTypeComboBox mcmbType;
	private TextField mtfServerAddress;
	private TextField mtfServerPort;
	private DatabaseDestinationComboBox mcmbDestination;
	private TextField mtfDestination;
	private TextField mtfInstance;
	private TextField mtfUser;
	private PasswordField mtfPassword;
	private TextField mtfWindowsDomain;

	public DatabaseConnectionSetupPane()
	{
		this.getStyleClass().add("database-connection-container");
		mcmbType = new DatabaseConnectionTypeComboBox();
		mcmbType.valueProperty().addListener(this.getInvalidationListener());
		mtfServerAddress = createTextField(TextUtil.get("prompt-databaseServerAddress"));
		mtfServerPort = createTextField(TextUtil.get("port"));
		mtfServerPort.setPrefColumnCount(6);
		mcmbDestination = new DatabaseDestinationComboBox();
		mcmbDestination.valueProperty().addListener(this.getInvalidationListener());
		mtfDestination = createTextField("");
		// The binding recomputes the prompt on each destination change, so it names the selected
		// type; with no selection getHumanName is given null.
		mtfDestination.promptTextProperty().bind(Bindings.createStringBinding(
				() -> TextUtil.get("prompt-databaseDestination", CorbitClientUtil.getHumanName(mcmbDestination.getValue())), mcmbDestination.valueProperty()));
		mtfInstance = createTextField(TextUtil.get("prompt-databaseInstance"));
		mtfUser = createTextField(TextUtil.get("userAccount"));
		// Not made by createTextField because it is a PasswordField, so its prompt and listener
		// are set here by hand, and it gets no horizontal grow.
		mtfPassword = new PasswordField();
		mtfPassword.setPromptText(TextUtil.get("password"));
		mtfPassword.textProperty().addListener(this.getInvalidationListener());
		mtfWindowsDomain = createTextField(TextUtil.get("prompt-windowsDomain"));

		mpnlMain = new GridPane();
		mpnlMain.setHgap(8.0d);
		mpnlMain.setVgap(8.0d);
		mpnlMain.getStyleClass().add("data-container");
		int iRow = 0;
		mpnlMain.addRow(iRow++, new Label(TextUtil.get("databaseType")), mcmbType);
		mpnlMain.addRow(iRow++, new Label(TextUtil.get("serverAddress")), mtfServerAddress);
		mpnlMain.addRow(iRow++, new Label(TextUtil.get("port")), mtfServerPort);
		mpnlMain.addRow(iRow++, new Label(TextUtil.get("databaseConnectionDestination")), mcmbDestination);
		// Column 1 only, so the destination text lies under its combo box with an empty label
		// cell.
		mpnlMain.add(mtfDestination, 1, iRow++);
		mpnlMain.addRow(iRow++, new Label(TextUtil.get("databaseInstance")), mtfInstance);
		mpnlMain.addRow(iRow++, new Label(TextUtil.get("userAccount")), mtfUser);
		mpnlMain.addRow(iRow++, new Label(TextUtil.get("password")), mtfPassword);
		mpnlMain.addRow(iRow++, new Label(TextUtil.get("prompt-windowsDomain")), mtfWindowsDomain);
		this.getChildren().add(mpnlMain);
	}

	private TextField createTextField(String strPrompt)
	{
		TextField tf = new TextField();
		tf.setPromptText(strPrompt);
		GridPane.setHgrow(tf, Priority.ALWAYS);
		// Every field made here reports its text changes to the shared listener, so callers add
		// none.
		tf.textProperty().addListener(this.getInvalidationListener());
		return tf;
	}

	@Override
	protected void clearImpl()
	{
		// Empties the selection; a null value is written as NONE by exportData.
		mcmbType.getSelectionModel().clearSelection();
		mtfServerAddress.clear();
		mtfServerPort.clear();
		mcmbDestination.getSelectionModel().clearSelection();
		mtfDestination.clear();
		mtfInstance.clear();
		mtfUser.clear();
		mtfPassword.clear();
		mtfWindowsDomain.clear();
	}

	/**
	 * A port that is not a number is stored as -1.
	 */
	public void exportData(final ActionDatabaseModel mod)
	{
		mod.setDatabaseConnectionType(mcmbType.getValue() == null ? DatabaseConnectionType.NONE : mcmbType.getValue());
		mod.setDatabaseServerAddress(mtfServerAddress.getText());
		int iPort = -1;
		try
		{
			// Blanks are trimmed first, so " 8080 " gives 8080, while "", "80a" or a number beyond
			// int range throws and leaves -1.
			iPort = Integer.parseInt(mtfServerPort.getText().trim());
		}
		catch (final NumberFormatException e)
		{
			// not a number
		}
		mod.setDatabaseServerPort(iPort);
		mod.setDatabaseDestinationType(mcmbDestination.getValue() == null ? DatabaseDestinationType.NONE : mcmbDestination.getValue());
		// The destination text is stored as the SID whatever destination type is chosen; the type
		// is stored separately.
		mod.setDatabaseSID(mtfDestination.getText());
		mod.setDatabaseInstance(mtfInstance.getText());
		mod.setDatabaseUser(mtfUser.getText());
		mod.setDatabasePassword(mtfPassword.getText());
		mod.setDatabaseWindowsDomain(mtfWindowsDomain.getText());
	}

	public String getDestinationValue()
	{
		return mtfDestination.getText();
	}

	public String getServerAddress()
	{
		return mtfServerAddress.getText();
	}

	public void importData(final ActionDatabaseModel mod)
	{
		// NONE becomes no selection, the reverse of the mapping in exportData.
		mcmbType.setValue(mod.getDatabaseConnectionType() == DatabaseConnectionType.NONE ? null : mod.getDatabaseConnectionType());
		mtfServerAddress.setText(mod.getDatabaseServerAddress());
		// A negative port, such as the -1 written for unparsable text, is shown as an empty field.
		mtfServerPort.setText(mod.getDatabaseServerPort() < 0 ? "" : "" + mod.getDatabaseServerPort());
		mcmbDestination.setValue(mod.getDatabaseDestinationType() == DatabaseDestinationType.NONE ? null : mod.getDatabaseDestinationType());
		mtfDestination.setText(mod.getDatabaseSID());
		mtfInstance.setText(mod.getDatabaseInstance());
		mtfUser.setText(mod.getDatabaseUser());
		mtfPassword.setText(mod.getDatabasePassword());
		mtfWindowsDomain.setText(mod.getDatabaseWindowsDomain());
	}
}

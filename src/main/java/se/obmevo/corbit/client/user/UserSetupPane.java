/*
 * Form for editing a CorbitUserModel through name and description, account, password, email and
 * role controls. Each control is built lazily by its getter, which wires it to the shared
 * invalidation listener so any edit marks the form changed, and the same instance is returned
 * afterwards. dataModelChanged copies a model into the controls, updateToDataModel copies the
 * controls back into a model, and clearImpl empties them. saveToBackend hands the model to
 * CorbitClientUtil.
 */
package se.obmevo.corbit.client.user;

import javafx.scene.layout.VBox;

import org.controlsfx.control.textfield.CustomPasswordField;
import org.controlsfx.control.textfield.CustomTextField;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.CorbitUserRoleComboBox;
import se.obmevo.corbit.client.NameDescription;
import se.obmevo.corbit.common.CorbitUserModel;
import se.obmevo.fx.ASetupPane;
import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.TooltipBinding;
import se.obmevo.util.TextUtil;

public class UserSetupPane extends ASetupPane<CorbitUserModel> {

	private VBox 				mpnlContent;
	private NameDescription 	mpnlNameDescription;
	private CustomTextField 	mtfUserAccount;
	private CustomPasswordField mtfPassword;
	private CustomTextField 	mtfEmail;
	private CorbitUserRoleComboBox				mcmbRole;
	
	public UserSetupPane() {
		getStyleClass().addAll("user-setup");
		// getPaneContent calls every control getter, so all controls exist once the constructor
		// returns.
		getChildren().add(getPaneContent());
		// The window title tracks the name field; UserListPane builds the edit stage's title from
		// it.
		windowTitleProperty().bind(getNameAndDescription().nameProperty());
	}
	
	@Override
	protected void clearImpl() {
		getNameAndDescription().clear();
		getTextFieldUserAccount().clear();
		getTextFieldPassword().clear();
		getTextFieldEmail().clear();
		
		// The combo is emptied by clearing its selection, not by setting a value.
		getComboRole().getSelectionModel().clearSelection();
	}
	
	@Override
	protected void dataModelChanged(CorbitUserModel model) {
		getNameAndDescription().setName(model.getName());
		getNameAndDescription().setDescription(model.getDescription());
		getTextFieldUserAccount().setText(model.getLogin());
		// The stored password is put into the field exactly as held by the model.
		getTextFieldPassword().setText(model.getPassword());
		getTextFieldEmail().setText(model.getEmail());
		
		getComboRole().setValue(model.getRole());
	}
		
	protected CorbitUserRoleComboBox getComboRole() {
		// The first call creates and wires the combo; later calls return that instance.
		if(mcmbRole==null) {
			mcmbRole = new CorbitUserRoleComboBox();
			mcmbRole.valueProperty().addListener(getInvalidationListener());
			// Account, password and role are disabled together with the pane; name, description
			// and email are not bound here.
			mcmbRole.disableProperty().bind(disabledProperty());
			mcmbRole.tooltipProperty().bind(new TooltipBinding(mcmbRole.promptTextProperty()));		
		}
		return mcmbRole;
	}
	
	protected NameDescription getNameAndDescription() {
		if(mpnlNameDescription==null) {
			mpnlNameDescription = new NameDescription();
			mpnlNameDescription.setMaxWidth(Double.MAX_VALUE);
			// Name and description report edits through their latest change time instead of a text
			// property.
			mpnlNameDescription.latestChangeTimeProperty().addListener(getInvalidationListener());
		}
		return mpnlNameDescription;
	}
	
	protected VBox getPaneContent() {
		if(mpnlContent==null) {
			mpnlContent = new VBox();
			mpnlContent.getStyleClass().add("item-setup-root-view");
			mpnlContent.setMaxWidth(Double.MAX_VALUE);
			mpnlContent.setMaxHeight(Double.MAX_VALUE);
			// The order of this call fixes the top-to-bottom order of the controls in the form.
			mpnlContent.getChildren().addAll(
					getNameAndDescription(), 
					getTextFieldUserAccount(),
					getTextFieldPassword(),
					getTextFieldEmail(),
					getComboRole()
			);
		}
		return mpnlContent;
	}
	
	protected CustomTextField getTextFieldEmail() {
		if(mtfEmail==null) {
			mtfEmail = new CustomTextField();
			// Every keystroke fires the invalidation listener, marking the form changed.
			mtfEmail.textProperty().addListener(getInvalidationListener());
			mtfEmail.setLeft(LFXUtil.createCircleIconPane(16, "icon-decoration", "email"));
			mtfEmail.setPromptText(TextUtil.get("email"));
			mtfEmail.tooltipProperty().bind(new TooltipBinding(mtfEmail.promptTextProperty()));		
		}
		return mtfEmail;
	}
	
	protected CustomPasswordField getTextFieldPassword() {
		if(mtfPassword==null) {
			mtfPassword = new CustomPasswordField();
			mtfPassword.textProperty().addListener(getInvalidationListener());
			mtfPassword.setLeft(LFXUtil.createCircleIconPane(16, "icon-decoration", "password"));
			mtfPassword.setPromptText(TextUtil.get("password"));
			mtfPassword.tooltipProperty().bind(new TooltipBinding(mtfPassword.promptTextProperty()));
			mtfPassword.disableProperty().bind(disabledProperty());
		}
		return mtfPassword;
	}
	
	protected CustomTextField getTextFieldUserAccount() {
		if(mtfUserAccount==null) {
			mtfUserAccount = new CustomTextField();
			mtfUserAccount.textProperty().addListener(getInvalidationListener());
			mtfUserAccount.setLeft(LFXUtil.createCircleIconPane(16, "icon-decoration", "user"));
			// Only the account field gets a preferred width of 25 columns, which widens the form
			// through the VBox.
			mtfUserAccount.setPrefColumnCount(25);
			mtfUserAccount.setPromptText(TextUtil.get("userAccount"));
			mtfUserAccount.disableProperty().bind(disabledProperty());
			mtfUserAccount.tooltipProperty().bind(new TooltipBinding(mtfUserAccount.promptTextProperty()));
		}
		return mtfUserAccount;
	}
	
	@Override
	public void saveToBackend(CorbitUserModel mod) {
		CorbitClientUtil.saveUserToBackend(mod);	
	}
	
	@Override
	protected void sceneCreated() {
		super.sceneCreated();
	}
	
	@Override
	protected void updateToDataModel(CorbitUserModel model) {
		// Writes back the same fields dataModelChanged reads, so loading a model and saving it
		// unchanged keeps its values.
		model.setName(getNameAndDescription().getName());
		model.setDescription(getNameAndDescription().getDescription());
		model.setLogin(getTextFieldUserAccount().getText());
		model.setPassword(getTextFieldPassword().getText());
		model.setEmail(getTextFieldEmail().getText());
		
		model.setRole(getComboRole().getValue());
	}

}

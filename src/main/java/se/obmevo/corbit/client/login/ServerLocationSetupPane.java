/*
 * Edit form for a single ServerLocation, with name, server, user and password fields. The shown
 * location sits in a lazily created property. Setting it copies the location's values into the
 * fields and subscribes to the location so that later changes refill them. ServerLocationBinding
 * depends on the four text properties. Any edit invalidates it, which reveals the save button.
 * Computing its value either writes the field texts back into the shown location or builds a
 * detached location from them. updateValues unbinds before filling the fields and rebinds
 * afterwards.
 */
package se.obmevo.corbit.client.login;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;

import org.controlsfx.control.textfield.CustomPasswordField;
import org.controlsfx.control.textfield.CustomTextField;

import se.obmevo.corbit.client.ServerLocation;
import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.ListItemViewer;
import se.obmevo.fx.TooltipBinding;
import se.obmevo.util.TextUtil;

public class ServerLocationSetupPane extends VBox implements ListItemViewer<ServerLocation> {

	public class ServerLocationBinding extends ObjectBinding<ServerLocation> {

		/**
		 * Stays true until the first bind, so the listener below is added once even though bind
		 * and unbind repeat.
		 */
		private boolean mfInit = true;

		private void bind() {
			this.bind(new Observable[] { getTextFieldName().textProperty(), getTextFieldServer().textProperty(), getTextFieldUserAccount().textProperty(),
					getTextFieldPassword().textProperty() });
			if (mfInit) {
				// A ChangeListener makes JavaFX evaluate the binding on each invalidation.
				// computeValue, and with it any write-back into the location, therefore runs as
				// soon as a field changes.
				addListener(new ChangeListener<ServerLocation>() {
					@Override
					public void changed(ObservableValue<? extends ServerLocation> observable, ServerLocation oldValue, ServerLocation newValue) {
					}
				});
			}
			mfInit = false;
		}

		@Override
		protected ServerLocation computeValue() {
			ServerLocation locNew = new ServerLocation(
					getTextFieldName().getParent() != null ? getTextFieldName().getText() : (serverLocationProperty().get() == null) ? "" : serverLocationProperty().get().getName(),
					getTextFieldServer().getText(), getTextFieldUserAccount().getText(), getTextFieldPassword().getText());
			if (serverLocationProperty().get() != null && mfUpdateModel == true) {
				if (getTextFieldName().getParent() != null) {
					serverLocationProperty().get().setName(getTextFieldName().getText());
				}
				serverLocationProperty().get().setServer(getTextFieldServer().getText());
				serverLocationProperty().get().setUserName(getTextFieldUserAccount().getText());
				serverLocationProperty().get().setPassword(getTextFieldPassword().getText());
			}
			// In update mode this returns the shown location itself, which may be null. Otherwise
			// it returns the new detached copy.
			return mfUpdateModel ? serverLocationProperty().get() : locNew;
		}

		@Override
		protected void onInvalidating() {
			if (mbtnSave != null) {
				// Only reaches the button if getButtonSave has already created it.
				Platform.runLater(() -> mbtnSave.setVisible(true));
			}
		}

		private void unbind() {
			unbind(new Observable[] { getTextFieldName().textProperty(), getTextFieldServer().textProperty(), getTextFieldUserAccount().textProperty(),
					getTextFieldPassword().textProperty() });
		}

	}

	private ServerLocationBinding mbinding;

	private ChangeListener<ServerLocation> mlistenerUpdate;

	/**
	 * Fixed at construction. When true, field edits are written into the shown location instead of
	 * only into copies.
	 */
	private boolean mfUpdateModel;

	private Button mbtnSave;
	private CustomPasswordField mtfPassword;
	private CustomTextField mtfServer;
	private CustomTextField mtfUserAccount;
	private ObjectProperty<ServerLocation> mpropServerLocation;
	private CustomTextField mtfName;

	public ServerLocationSetupPane(boolean fShowName, boolean fUpdateModel, boolean fSaveChanges) {
		if (fShowName) {
			getChildren().add(getTextFieldName());
		}
		mfUpdateModel = fUpdateModel;
		getChildren().add(getTextFieldServer());
		getChildren().add(getTextFieldUserAccount());
		getChildren().add(getTextFieldPassword());
		getStyleClass().add("location-setup-view");
	}

	protected Button getButtonSave() {
		if (mbtnSave == null) {
			mbtnSave = new Button(TextUtil.get("save"));
		}
		return mbtnSave;
	}

	public ServerLocation getCurrentLocation() {
		// Calls computeValue directly, skipping the binding's cached value. In update mode it also
		// writes the fields into the shown location.
		return getServerLocationBinding().computeValue();
	}

	private ChangeListener<ServerLocation> getListenerUpdate() {
		if (mlistenerUpdate == null) {
			mlistenerUpdate = new ChangeListener<ServerLocation>() {

				@Override
				public void changed(ObservableValue<? extends ServerLocation> observable, ServerLocation oldValue, ServerLocation newValue) {
					updateValues(newValue);
				}

			};
		}
		return mlistenerUpdate;
	}

	public ServerLocationBinding getServerLocationBinding() {
		if (mbinding == null) {
			mbinding = new ServerLocationBinding();
		}
		return mbinding;
	}

	protected CustomTextField getTextFieldName() {
		if (mtfName == null) {
			mtfName = new CustomTextField();
			mtfName.setPrefColumnCount(25);
			mtfName.setPromptText(TextUtil.get("namePrompt"));
			// The name field is disabled along with the pane and drops out of focus traversal
			// while disabled.
			mtfName.focusTraversableProperty().bind(disabledProperty().not());
			mtfName.disableProperty().bind(disabledProperty());
		}
		return mtfName;
	}

	protected CustomPasswordField getTextFieldPassword() {
		if (mtfPassword == null) {
			mtfPassword = new CustomPasswordField();
			mtfPassword.setLeft(LFXUtil.createCircleIconPane(16, new String[] { "icon-decoration", "password" }));
			mtfPassword.setPromptText(TextUtil.get("password"));
			// The tooltip mirrors the prompt text.
			mtfPassword.tooltipProperty().bind(new TooltipBinding(mtfPassword.promptTextProperty()));
			mtfPassword.disableProperty().bind(disabledProperty());
		}
		return mtfPassword;
	}

	protected CustomTextField getTextFieldServer() {
		if (mtfServer == null) {
			mtfServer = new CustomTextField();
			mtfServer.setLeft(LFXUtil.createCircleIconPane(16, new String[] { "icon-decoration", "server" }));
			mtfServer.setPrefColumnCount(25);
			mtfServer.setPromptText(TextUtil.get("serverPrompt"));
		}
		return mtfServer;
	}

	protected CustomTextField getTextFieldUserAccount() {
		if (mtfUserAccount == null) {
			mtfUserAccount = new CustomTextField();
			mtfUserAccount.setLeft(LFXUtil.createCircleIconPane(16, new String[] { "icon-decoration", "user" }));
			mtfUserAccount.setPrefColumnCount(25);
			mtfUserAccount.setPromptText(TextUtil.get("userAccount"));
			mtfUserAccount.disableProperty().bind(disabledProperty());
		}
		return mtfUserAccount;
	}

	private ObjectProperty<ServerLocation> serverLocationProperty() {
		if (mpropServerLocation == null) {
			// On each change this detaches the update listener from the old location, fills the
			// fields, then attaches the listener to the new one. getListenerUpdate always returns
			// the same instance, so removeListener finds the one that was added.
			mpropServerLocation = new SimpleObjectProperty<ServerLocation>(this, "server location");
			mpropServerLocation.addListener(new ChangeListener<ServerLocation>() {

				@Override
				public void changed(ObservableValue<? extends ServerLocation> observable, ServerLocation oldValue, ServerLocation newValue) {
					if (oldValue != null) {
						oldValue.removeListener(getListenerUpdate());
					}
					updateValues(newValue);
					if (newValue != null) {
						newValue.addListener(getListenerUpdate());
					}
				}

			});

		}
		return mpropServerLocation;
	}

	@Override
	public void showItem(ServerLocation item) {
		if (mbtnSave != null) {
			// A newly shown item starts with no unsaved edits, so the save button is hidden.
			mbtnSave.setVisible(false);
		}
		System.out.println("Shows item");
		// Setting the same instance again fires no change, so the fields are not refilled.
		serverLocationProperty().set(item);
	}

	private void updateValues(ServerLocation item) {
		// Unbinding first keeps the four setText calls from invalidating the binding. Otherwise
		// they would reveal the save button and, through eager evaluation, write half-filled
		// fields back into the location.
		getServerLocationBinding().unbind();
		getTextFieldName().setText(item == null ? "" : item.getName());
		getTextFieldServer().setText(item == null ? "" : item.getServer());
		getTextFieldUserAccount().setText(item == null ? "" : item.getUserName());
		getTextFieldPassword().setText(item == null ? "" : item.getPassword());
		getServerLocationBinding().bind();
	}

}

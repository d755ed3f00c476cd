/*
 * Edits the server's SSL settings as a group: an enable toggle plus port, keystore file, key
 * alias, keystore password and keystore type, each tied to its own
 * ClientServerConfigurationManager key. The five text fields are disabled whenever the toggle is
 * off. getPaneMain builds its own grid. isDirty, saveToBackend and updateValueFromServer compare
 * or load every control against its server value. Each base-class method that calls getInput or
 * getCurrentValue is overridden here, so their null results are not used by the base class.
 */
package se.obmevo.corbit.client.config;

import java.util.Map;
import java.util.Objects;

import javafx.geometry.HPos;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

import org.controlsfx.control.textfield.CustomPasswordField;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.CorbitDefaultBrowseTextField;
import se.obmevo.corbit.client.CorbitDefaultTextField;
import se.obmevo.corbit.client.manager.ClientServerConfigurationManager;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.TooltipBinding;
import se.obmevo.fx.config.ConfigValue;
import se.obmevo.util.TextUtil;

public class CorbitConfigPaneSSL extends ACorbitConfigPane {

	private BToggleSwitch mtoggleSSL;
	private CorbitDefaultBrowseTextField mtfFile;
	private CorbitDefaultTextField mtfKeyType;
	private CorbitDefaultTextField mtfKeyAlias;
	private CustomPasswordField mtfKeyPassword;
	private CorbitDefaultTextField mtfPort;

	public CorbitConfigPaneSSL(ConfigValue value) {
		super(value);
	}

	@Override
	protected void clearImpl() {
		// Deselecting the toggle also disables every text field through their bindings.
		getToggleSSL().setSelected(false);
		getTextFieldPort().clear();
		getTextFieldFile().clear();
		getTextFieldAlias().clear();
		getTextFieldPassword().clear();
		getTextFieldType().clear();
	}

	@Override
	public CorbitConfigValueSSL getConfigValue() {
		return (CorbitConfigValueSSL) super.getConfigValue();
	}

	@Override
	protected String getCurrentValue() {
		return null;
	}

	@Override
	protected CorbitDefaultTextField getInput() {
		return null;
	}

	@Override
	protected Pane getPaneMain() {
		if (mpnlMain == null) {
			mpnlMain = new GridPane();
			((GridPane) mpnlMain).setHgap(8.0);
			((GridPane) mpnlMain).setVgap(8.0);
			mpnlMain.getStyleClass().add("content");
			// Row 0 holds the toggle across both columns. Each following row puts a title label in
			// column 0 and its field in column 1, with iRow advancing only after the field. This
			// gives rows 1 to 5 for port, file, alias, password and type.
			int iRow = 0;
			((GridPane) mpnlMain).add(getToggleSSL(), 0, iRow++, 2, 1);
			((GridPane) mpnlMain).add(CorbitClientUtil.createTitleLabel(TextUtil.get("port")), 0, iRow, 1, 1);
			((GridPane) mpnlMain).add(getTextFieldPort(), 1, iRow++, 1, 1);
			((GridPane) mpnlMain).add(CorbitClientUtil.createTitleLabel(TextUtil.get("keystore.file")), 0, iRow, 1, 1);
			((GridPane) mpnlMain).add(getTextFieldFile(), 1, iRow++, 1, 1);
			((GridPane) mpnlMain).add(CorbitClientUtil.createTitleLabel(TextUtil.get("keystore.alias")), 0, iRow, 1, 1);
			((GridPane) mpnlMain).add(getTextFieldAlias(), 1, iRow++, 1, 1);
			((GridPane) mpnlMain).add(CorbitClientUtil.createTitleLabel(TextUtil.get("keystore.password")), 0, iRow, 1, 1);
			((GridPane) mpnlMain).add(getTextFieldPassword(), 1, iRow++, 1, 1);
			((GridPane) mpnlMain).add(CorbitClientUtil.createTitleLabel(TextUtil.get("keystore.type")), 0, iRow, 1, 1);
			((GridPane) mpnlMain).add(getTextFieldType(), 1, iRow++, 1, 1);
		}
		return mpnlMain;
	}

	private CorbitDefaultTextField getTextFieldAlias() {
		if (mtfKeyAlias == null) {
			mtfKeyAlias = new CorbitDefaultTextField();
			// Alias and file get 35 columns, while port and type get 6.
			mtfKeyAlias.setPrefColumnCount(35);
			mtfKeyAlias.defaultValueProperty().bind(ClientServerConfigurationManager.defaultValueProperty("www.ssl.keyAlias"));
			mtfKeyAlias.textProperty().addListener(getInvalidationListener());
			// Editable only while the toggle is selected; every text field carries the same
			// binding.
			mtfKeyAlias.disableProperty().bind(getToggleSSL().selectedProperty().not());
		}
		return mtfKeyAlias;
	}

	private CorbitDefaultBrowseTextField getTextFieldFile() {
		if (mtfFile == null) {
			mtfFile = new CorbitDefaultBrowseTextField(TextUtil.get("keystore.file"));
			mtfFile.setPrefColumnCount(35);
			mtfFile.defaultValueProperty().bind(ClientServerConfigurationManager.defaultValueProperty("www.ssl.keystoreFile"));
			mtfFile.textProperty().addListener(getInvalidationListener());
			mtfFile.disableProperty().bind(getToggleSSL().selectedProperty().not());
		}
		return mtfFile;
	}

	private CustomPasswordField getTextFieldPassword() {
		if (mtfKeyPassword == null) {
			mtfKeyPassword = new CustomPasswordField();
			// Unlike the other fields, the password field has no default-value binding; its prompt
			// text is also fed into its tooltip.
			mtfKeyPassword.setLeft(LFXUtil.createCircleIconPane(16, "icon-decoration", "password"));
			mtfKeyPassword.setPromptText(TextUtil.get("password"));
			mtfKeyPassword.tooltipProperty().bind(new TooltipBinding(mtfKeyPassword.promptTextProperty()));
			mtfKeyPassword.textProperty().addListener(getInvalidationListener());
			mtfKeyPassword.disableProperty().bind(getToggleSSL().selectedProperty().not());
		}
		return mtfKeyPassword;
	}

	private CorbitDefaultTextField getTextFieldPort() {
		if (mtfPort == null) {
			mtfPort = new CorbitDefaultTextField();
			// Keeps the short port field at its own width instead of stretching across the grid
			// cell.
			GridPane.setFillWidth(mtfPort, false);
			mtfPort.setPrefColumnCount(6);
			mtfPort.defaultValueProperty().bind(ClientServerConfigurationManager.defaultValueProperty("www.ssl.port"));
			mtfPort.textProperty().addListener(getInvalidationListener());
			mtfPort.disableProperty().bind(getToggleSSL().selectedProperty().not());
		}
		return mtfPort;
	}

	private CorbitDefaultTextField getTextFieldType() {
		if (mtfKeyType == null) {
			mtfKeyType = new CorbitDefaultTextField();
			GridPane.setFillWidth(mtfKeyType, false);
			mtfKeyType.setPrefColumnCount(6);
			mtfKeyType.defaultValueProperty().bind(ClientServerConfigurationManager.defaultValueProperty("www.ssl.keystoreType"));
			mtfKeyType.textProperty().addListener(getInvalidationListener());
			mtfKeyType.disableProperty().bind(getToggleSSL().selectedProperty().not());
		}
		return mtfKeyType;
	}

	/**
	 * Toggle changes fire the same invalidation listener as the text fields. The toggle stays
	 * left-aligned without stretching across its two-column span.
	 */
	private BToggleSwitch getToggleSSL() {
		if (mtoggleSSL == null) {
			mtoggleSSL = new BToggleSwitch();
			mtoggleSSL.setText(TextUtil.get("ssl"));
			mtoggleSSL.selectedProperty().addListener(getInvalidationListener());
			GridPane.setFillWidth(mtoggleSSL, false);
			GridPane.setHalignment(mtoggleSSL, HPos.LEFT);
		}
		return mtoggleSSL;
	}

	/**
	 * Each of these getters reads the manager's value property on every call rather than caching
	 * it.
	 */
	public String getValueServerAlias() {
		return ClientServerConfigurationManager.valueProperty("www.ssl.keyAlias").get();
	}

	public String getValueServerFile() {
		return ClientServerConfigurationManager.valueProperty("www.ssl.keystoreFile").get();
	}

	public String getValueServerPassword() {
		return ClientServerConfigurationManager.valueProperty("www.ssl.keystorePass").get();
	}

	public String getValueServerPort() {
		return ClientServerConfigurationManager.valueProperty("www.ssl.port").get();
	}

	public String getValueServerType() {
		return ClientServerConfigurationManager.valueProperty("www.ssl.keystoreType").get();
	}

	@Override
	public boolean isDirty() {
		// Any difference in the toggle or in one of the five fields marks the pane dirty. The
		// server keystore file may be null, so it is compared null-safely.
		if (getToggleSSL().isSelected() == isServerSSLEnabled()
						&& getValueServerPort().equals(getTextFieldPort().getText())
						&& getValueServerPassword().equals(getTextFieldPassword().getText())
						&& Objects.equals(getValueServerFile(), getTextFieldFile().getText())
						&& getValueServerAlias().equals(getTextFieldAlias().getText())
						&& getValueServerType().equals(getTextFieldType().getText())
						) {
			return false;
		} else {
			return true;
		}
	}

	private boolean isServerSSLEnabled() {
		// With no stored enabled key, SSL counts as on when a non-empty keystore file is set.
		// Otherwise only the exact string "true" enables it, so "TRUE" reads as off.
		String strEnabled = ClientServerConfigurationManager.valueProperty("www.ssl.enabled").get();
		String strFile = ClientServerConfigurationManager.valueProperty("www.ssl.keystoreFile").get();
		return strEnabled == null ? (strFile != null && !strFile.isEmpty()) : "true".equals(strEnabled);
	}

	@Override
	public void saveToBackend(Map<String, String> mapIDValue) {
		// The enabled flag is written only when the toggle differs from the server.
		boolean fEnabled = getToggleSSL().isSelected();
		boolean fServerEnabled = isServerSSLEnabled();
		if (fEnabled != fServerEnabled) {
			mapIDValue.put("www.ssl.enabled", fEnabled ? "true" : "false");
		}
		// Each field is written when the toggle changed or its own text differs from the server.
		// For example, turning SSL on without touching any field puts six entries: enabled plus
		// all five texts.
		if (fEnabled != fServerEnabled || !getValueServerPort().equals(getTextFieldPort().getText())) {
			mapIDValue.put("www.ssl.port", getTextFieldPort().getText());
		}
		if (fEnabled != fServerEnabled || !getValueServerPassword().equals(getTextFieldPassword().getText())) {
			mapIDValue.put("www.ssl.keystorePass", getTextFieldPassword().getText());
		}
		if (fEnabled != fServerEnabled || !Objects.equals(getValueServerFile(), getTextFieldFile().getText())) {
			mapIDValue.put("www.ssl.keystoreFile", getTextFieldFile().getText());
		}
		if (fEnabled != fServerEnabled || !getValueServerAlias().equals(getTextFieldAlias().getText())) {
			mapIDValue.put("www.ssl.keyAlias", getTextFieldAlias().getText());
		}
		if (fEnabled != fServerEnabled || !getValueServerType().equals(getTextFieldType().getText())) {
			mapIDValue.put("www.ssl.keystoreType", getTextFieldType().getText());
		}
	}

	@Override
	protected void updateValueFromServer() {
		// The shared invalidation listener is disabled while every control is filled from server
		// values, and enabled again after the last field is set.
		getInvalidationListener().setEnabled(false);
		getToggleSSL().setSelected(isServerSSLEnabled());
		getTextFieldPort().setText(getValueServerPort());
		getTextFieldFile().setText(getValueServerFile());
		getTextFieldAlias().setText(getValueServerAlias());
		// The stored password is loaded into the masked field, so an untouched field compares
		// equal in isDirty and saveToBackend.
		getTextFieldPassword().setText(getValueServerPassword());
		getTextFieldType().setText(getValueServerType());
		getInvalidationListener().setEnabled(true);
	}
}

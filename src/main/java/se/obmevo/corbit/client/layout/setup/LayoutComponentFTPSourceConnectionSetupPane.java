/*
 * Edits an FTP connection layout model for source panes. Three toggles mark which parts may be set
 * and two text fields hold the server address default and prompt; every input writes to the model
 * through a change listener as soon as it changes. layoutComponentChanged loads the model's values
 * into the inputs. The base constructor calls layoutComponentChanged before this class's field
 * initializers run, so each input is created lazily by its getter, and the constructor then adds
 * those same instances to the content.
 */
package se.obmevo.corbit.client.layout.setup;

import se.obmevo.corbit.client.layout.component.CorbitLayoutFTPSourceConnection;
import se.obmevo.corbit.client.layout.model.CorbitLayoutFTPSourceConnectionModel;
import se.obmevo.corbit.client.workflow.LayoutComponentType;
import se.obmevo.fx.BTextField;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.util.TextUtil;

/**
 * Setup pane for the FTP connection of source panes: which parts the importing user may set (connection
 * type, server address, advanced settings) and the server address's default text and prompt.
 */
public class LayoutComponentFTPSourceConnectionSetupPane extends ALayoutComponentSetupPane<CorbitLayoutFTPSourceConnectionModel> {

    /**
     * No initializers here: an explicit "= null" would run after the super constructor and drop
     * the inputs it already created.
     */
    private BToggleSwitch mtoggleConnectionType;
    private BToggleSwitch mtoggleServerAddress;
    private BToggleSwitch mtoggleAdvanced;
    private BTextField mtfServerAddress;
    private BTextField mtfServerAddressPrompt;

    public LayoutComponentFTPSourceConnectionSetupPane(CorbitLayoutFTPSourceConnection comp) {
        // Runs layoutComponentChanged, which creates and fills all five inputs.
        super(comp);
        // The order here is the top-to-bottom order on screen; each getter returns the instance
        // already built.
        getPaneContent().getChildren().addAll(getToggleConnectionType(), getToggleServerAddress(), getInputServerAddress(), getInputServerAddressPrompt(), getToggleAdvanced());
    }

    private BTextField getInputServerAddress() {
        if (mtfServerAddress == null) {
            mtfServerAddress = new BTextField();
            mtfServerAddress.setPromptText(TextUtil.get("prompt-defaultText"));
            // A change listener fires only when the text really changes, so loading a value equal
            // to the current text writes nothing.
            mtfServerAddress.textProperty().addListener((observable, oldValue, newValue) -> getLayoutModel().setServerAddressText(newValue));
        }
        return mtfServerAddress;
    }

    private BTextField getInputServerAddressPrompt() {
        if (mtfServerAddressPrompt == null) {
            mtfServerAddressPrompt = new BTextField();
            mtfServerAddressPrompt.setPromptText(TextUtil.get("prompt-promptText"));
            mtfServerAddressPrompt.textProperty().addListener((observable, oldValue, newValue) -> getLayoutModel().setServerAddressPrompt(newValue));
        }
        return mtfServerAddressPrompt;
    }

    private BToggleSwitch getToggleAdvanced() {
        if (mtoggleAdvanced == null) {
            mtoggleAdvanced = new BToggleSwitch();
            mtoggleAdvanced.setText(TextUtil.get("advanced"));
            mtoggleAdvanced.selectedProperty().addListener((observable, oldValue, newValue) -> getLayoutModel().setAdvancedActive(newValue));
        }
        return mtoggleAdvanced;
    }

    private BToggleSwitch getToggleConnectionType() {
        if (mtoggleConnectionType == null) {
            mtoggleConnectionType = new BToggleSwitch();
            mtoggleConnectionType.setText(TextUtil.get("connectionType"));
            mtoggleConnectionType.selectedProperty().addListener((observable, oldValue, newValue) -> getLayoutModel().setConnectionTypeActive(newValue));
        }
        return mtoggleConnectionType;
    }

    private BToggleSwitch getToggleServerAddress() {
        if (mtoggleServerAddress == null) {
            mtoggleServerAddress = new BToggleSwitch();
            mtoggleServerAddress.setText(TextUtil.get("serverAddress"));
            mtoggleServerAddress.selectedProperty().addListener((observable, oldValue, newValue) -> getLayoutModel().setServerAddressActive(newValue));
            // The bindings are made when the toggle is created, so they exist whichever getter
            // runs first. With the toggle off both fields are disabled but keep their text.
            getInputServerAddress().disableProperty().bind(mtoggleServerAddress.selectedProperty().not());
            getInputServerAddressPrompt().disableProperty().bind(mtoggleServerAddress.selectedProperty().not());
        }
        return mtoggleServerAddress;
    }

    @Override
    public CorbitLayoutFTPSourceConnection getLayoutComponent() {
        // The constructor only accepts a CorbitLayoutFTPSourceConnection, so this cast holds.
        return (CorbitLayoutFTPSourceConnection) super.getLayoutComponent();
    }

    @Override
    public String getLayoutID() {
        return LayoutComponentType.FTP_SOURCE_CONNECTION.getID();
    }

    @Override
    protected void layoutComponentChanged() {
        super.layoutComponentChanged();
        // Example: if the model's server address flag is true, selecting the toggle writes true
        // back to the model and enables both server address fields.
        getToggleConnectionType().setSelected(getLayoutModel().isConnectionTypeActive());
        getToggleServerAddress().setSelected(getLayoutModel().isServerAddressActive());
        getInputServerAddress().setText(getLayoutModel().getServerAddressText());
        getInputServerAddressPrompt().setText(getLayoutModel().getServerAddressPrompt());
        getToggleAdvanced().setSelected(getLayoutModel().isAdvancedActive());
    }
}

/*
 * An edit form for one GAM server model, with name and description, a network code field and a
 * multi-line config area. Each control is built lazily by its getter on first use, and
 * getPaneContent builds them all when the constructor adds it. Every editable control reports
 * edits through the pane's invalidation listener. dataModelChanged copies the model's four values
 * into the controls; updateToDataModel copies them back. Both then call checkEditedConnection.
 * saveToBackend hands the model to CorbitClientUtil.
 */
package se.obmevo.corbit.client.googleAdManager;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;

import org.controlsfx.control.textfield.CustomTextField;

import se.obmevo.corbit.client.ACorbitTransferableSetupPane;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.NameDescription;
import se.obmevo.corbit.common.googleAdManager.GAMServerModel;
import se.obmevo.fx.TooltipBinding;
import se.obmevo.util.TextUtil;

public class GAMServerSetupPane extends ACorbitTransferableSetupPane<GAMServerModel>
{

    private VBox                mpnlContent;
    private NameDescription     mpnlNameDescription;
    private Label               mlblServer;
    private TextArea            mtfConfig;
    private CustomTextField     mtfNetworkCode;

    public GAMServerSetupPane()
    {
        getStyleClass().addAll(new String[]{"connection-setup-container", "gam"});
        getChildren().add(getPaneContent());
        // The window title follows the name being typed; GAMServerListPane prefixes it with "GAM"
        // in the stage title.
        windowTitleProperty().bind(getNameAndDescription().nameProperty());
        // The connection status label sits at the bottom of the dialog.
        dialogBottomProperty().set(getLabelConnectionStatus());
    }

    @Override
    protected void clearImpl()
    {
        // Only the editable controls are reset; the static "server" label stays.
        getNameAndDescription().clear();
        getTextAreaConfig().clear();
        getTextFieldNetworkCode().clear();
    }

    @Override
    protected void dataModelChanged(GAMServerModel model)
    {
        // The superclass runs first, before the fields are filled from the model.
        super.dataModelChanged(model);
        getNameAndDescription().setName(model.getName());
        getNameAndDescription().setDescription(model.getDescription());
        getTextAreaConfig().setText(model.getGAMConfig());
        getTextFieldNetworkCode().setText(model.getGAMNetworkCode());
        checkEditedConnection();
    }

    public Label getLabelServer()
    {
        if (mlblServer == null)
        {
            mlblServer = new Label(TextUtil.get("server"));
            mlblServer.getStyleClass().add("title1");
        }
        return mlblServer;
    }

    @Override
    protected NameDescription getNameAndDescription()
    {
        if (mpnlNameDescription == null)
        {
            mpnlNameDescription = new NameDescription();
            mpnlNameDescription.setMaxWidth(Double.MAX_VALUE);
            // The name and description part reports edits through its latest change time rather
            // than its text.
            mpnlNameDescription.latestChangeTimeProperty().addListener(getInvalidationListener());
        }
        return mpnlNameDescription;
    }

    protected VBox getPaneContent()
    {
        if (mpnlContent == null)
        {
            mpnlContent = new VBox();
            mpnlContent.getStyleClass().add("item-setup-root-view");
            mpnlContent.setMaxWidth(Double.MAX_VALUE);
            mpnlContent.setMaxHeight(Double.MAX_VALUE);
            // This order of children sets the on-screen order: name and description, server label,
            // network code, then config.
            mpnlContent.getChildren().addAll(new Node[]{getNameAndDescription(),
                        getLabelServer(), getTextFieldNetworkCode(), getTextAreaConfig()});
        }
        return mpnlContent;
    }

    protected TextArea getTextAreaConfig()
    {
        if (mtfConfig == null)
        {
            mtfConfig = new TextArea();
            // Every text change, including the one from setText in dataModelChanged, fires the
            // invalidation listener.
            mtfConfig.textProperty().addListener(getInvalidationListener());
            mtfConfig.setPrefRowCount(25);
            mtfConfig.setPrefColumnCount(25);
            mtfConfig.setPromptText(TextUtil.get("GAMConfig"));
            mtfConfig.tooltipProperty().bind(new TooltipBinding(mtfConfig.promptTextProperty()));
            // Registered under the key "GAMServer.config", which tells it apart from the network
            // code field registered below.
            CorbitClientUtil.registerGeneralTransferComponent(mtfConfig,
                    this, "GAMServer.config", null);
        }
        return mtfConfig;
    }

    protected CustomTextField getTextFieldNetworkCode()
    {
        if (mtfNetworkCode == null)
        {
            mtfNetworkCode = new CustomTextField();
            mtfNetworkCode.textProperty().addListener(getInvalidationListener());
            mtfNetworkCode.setPrefColumnCount(10);
            mtfNetworkCode.setPromptText(TextUtil.get("GAMNetworkCode"));
            // The network code field is enabled or disabled along with the whole pane.
            mtfNetworkCode.disableProperty().bind(disabledProperty());
            mtfNetworkCode.tooltipProperty().bind(new TooltipBinding(mtfNetworkCode.promptTextProperty()));
            CorbitClientUtil.registerGeneralTransferComponent(mtfNetworkCode,
                    this, "GAMServer.networkCode", null);
        }
        return mtfNetworkCode;
    }

    @Override
    public void saveToBackend(GAMServerModel mod)
    {
        CorbitClientUtil.saveGAMServerToBackend(mod);
    }

    @Override
    protected void sceneCreated()
    {
        // Only delegates to the superclass; there is no GAM-specific scene setup.
        super.sceneCreated();
    }

    @Override
    protected void updateToDataModel(GAMServerModel model)
    {
        model.setName(getNameAndDescription().getName());
        model.setDescription(getNameAndDescription().getDescription());

        model.setGAMConfig(getTextAreaConfig().getText());
        model.setGAMNetworkCode(getTextFieldNetworkCode().getText());
        // Checked after writing the values back, so the check sees the edited model.
        checkEditedConnection();
    }
}

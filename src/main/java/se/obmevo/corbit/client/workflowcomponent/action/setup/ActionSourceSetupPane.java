/*
 * Edits one OrderedStringModel as a single path entry: a label with its 1-based position, a
 * macro-aware text field for the value, and buttons that fill that field from a file or folder
 * chooser. dataModelChanged loads the model into the controls, updateToDataModel writes the field
 * text back, and saveToBackend hands the model to the owning ActionSourceListPane, which places it
 * by its order. The window title is bound to the field text, so an edit stage showing this pane is
 * titled by the typed path.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.controlsfx.control.textfield.CustomTextField;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.core.OrderedStringModel;
import se.obmevo.fx.ASetupPane;
import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.TooltipBinding;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.fx.util.FXFileUtil;
import se.obmevo.util.TextUtil;

public class ActionSourceSetupPane extends ASetupPane<OrderedStringModel> {
    /**
     * May be null, in which case saveToBackend does nothing.
     */
    private ActionSourceListPane mpnlParent;

    private VBox mpnlContent;

    private GridPane mpnlMainInput;
    private Label mlblOrder;
    private CustomTextField mtfValue;
    private Button mbtnBrowseFile;
    private Button mbtnBrowseFolder;

    public ActionSourceSetupPane(ActionSourceListPane pnlParent) {
        mpnlParent = pnlParent;
        getStyleClass().addAll(new String[]{"actionsource-setup"});
        getChildren().add(getPaneContent());

        windowTitleProperty().bind(getTextFieldValue().textProperty());
    }

    private void browseFile() {
        // Uses the window of this pane's scene as owner, so it needs the pane to be shown; the
        // picked path is written into the value field.
        FXFileUtil.browseOpenFile(getScene().getWindow(), TextUtil.get("selectFile"), getTextFieldValue());
    }

    private void browseFolder() {
        FXFileUtil.browseForFolder(getScene().getWindow(), TextUtil.get("selectFolder"), getTextFieldValue());
    }

    @Override
    protected void clearImpl() {
        getLabelOrder().setText("");
        getTextFieldValue().clear();
    }

    @Override
    protected void dataModelChanged(OrderedStringModel model) {
        // Order 0 shows as "#1", order 4 as "#5"; a negative order leaves the label empty.
        getLabelOrder().setText(model.getOrder() >= 0 ? new StringBuilder("#").append(model.getOrder() + 1).toString() : "");
        getTextFieldValue().setText(model.getValue());
    }

    protected Button getButtonBrowseFile() {
        if (mbtnBrowseFile == null) {
            mbtnBrowseFile = new Button();
            mbtnBrowseFile.setText("\u2026");
            mbtnBrowseFile.setGraphic(LFXUtil.createCircleIconPane(16, 16, "file"));
            mbtnBrowseFile.setOnAction((evt) -> browseFile());
            mbtnBrowseFile.tooltipProperty().set(new Tooltip(TextUtil.get("selectFile")));
        }
        return mbtnBrowseFile;
    }

    protected Button getButtonBrowseFolder() {
        if (mbtnBrowseFolder == null) {
            mbtnBrowseFolder = new Button();
            mbtnBrowseFolder.setText("\u2026");
            mbtnBrowseFolder.setGraphic(LFXUtil.createCircleIconPane(16, 16, "folder"));
            mbtnBrowseFolder.setOnAction((evt) -> browseFolder());
            mbtnBrowseFolder.tooltipProperty().set(new Tooltip(TextUtil.get("selectFolder")));
        }

        return mbtnBrowseFolder;
    }

    public Label getLabelOrder() {
        if (mlblOrder == null) {
            // Holds four spaces until dataModelChanged or clearImpl sets its text.
            mlblOrder = new Label("    ");
        }

        return mlblOrder;
    }

    protected VBox getPaneContent() {
        if (mpnlContent == null) {
            mpnlContent = new VBox();
            mpnlContent.getStyleClass().add("item-setup-root-view");
            mpnlContent.setMaxWidth(Double.MAX_VALUE);
            mpnlContent.setMaxHeight(Double.MAX_VALUE);

            mpnlContent.getChildren().add(getPaneMainInput());
        }

        return mpnlContent;
    }

    protected GridPane getPaneMainInput() {
        if (mpnlMainInput == null) {
            mpnlMainInput = new GridPane();
            mpnlMainInput.getStyleClass().add("input-grid");
            mpnlMainInput.setMaxWidth(Double.MAX_VALUE);
            mpnlMainInput.setMaxHeight(Double.MAX_VALUE);

            int iRow = 0;

            // Row 0 holds the order label, the value field (which takes the spare width) and the
            // file button; the folder button goes in column 2 of row 1, under the file button.
            mpnlMainInput.add(getLabelOrder(), 0, iRow, 1, 1);
            mpnlMainInput.add(getTextFieldValue(), 1, iRow, 1, 1);
            mpnlMainInput.add(getButtonBrowseFile(), 2, iRow++, 1, 1);
            GridPane.setHgrow(getTextFieldValue(), Priority.ALWAYS);

            mpnlMainInput.add(getButtonBrowseFolder(), 2, iRow++, 1, 1);
        }

        return mpnlMainInput;
    }

    protected CustomTextField getTextFieldValue() {
        if (mtfValue == null) {
            mtfValue = new MacroTextField(CorbitClientUtil.getMacroListFull());
            // Each text change notifies the base pane's invalidation listener.
            mtfValue.textProperty().addListener(getInvalidationListener());
            mtfValue.setPrefColumnCount(35);
            mtfValue.setPromptText(TextUtil.get("prompt-fileOrFolderPath"));
            // The tooltip shows the same text as the prompt.
            mtfValue.tooltipProperty().bind(new TooltipBinding(mtfValue.promptTextProperty()));
        }

        return mtfValue;
    }

    @Override
    public void saveToBackend(OrderedStringModel mod) {
        if (mpnlParent != null) {
            mpnlParent.updateSource(mod);
        }
    }

    @Override
    protected void sceneCreated() {
        super.sceneCreated();
    }

    @Override
    protected void updateToDataModel(OrderedStringModel model) {
        // Only the value is written back; the order stays as loaded, and updateSource uses it to
        // find the slot to replace.
        model.setValue(getTextFieldValue().getText());
    }
}

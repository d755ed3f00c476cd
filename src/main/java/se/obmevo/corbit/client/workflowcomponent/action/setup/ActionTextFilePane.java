/*
 * Setup pane for the write-text-file action: the user enters text content, a text encoding and
 * whether to append, plus a destination from the shared destination pane. dataModelChanged fills
 * these controls from an ActionTextFileModel before calling the superclass, and updateToDataModel
 * writes them back the same way, so both cast the generic model to ActionTextFileModel. Each
 * control reports changes through the base invalidation listener. The default name joins the
 * localized label and the destination pane's own default name with an arrow.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.workflowcomponent.action.ClientActionTextFileModel;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.wcomponent.action.ActionTextFileModel;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.fx.control.MacroTextArea;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

public class ActionTextFilePane extends AActionSetupPane {
    private MacroTextArea mtaText;
    private BToggleSwitch mchbAppend;
    private MacroTextField mtfEncoding;

    @Override
    public AWorkflowActionModel createModel() {
        return new ClientActionTextFileModel();
    }

    @Override
    protected void dataModelChanged(AWorkflowActionModel mod) {
        // A null model resets the controls to empty text, UTF-8 encoding and append off; the
        // fields are set before super.dataModelChanged runs.
        getTextArea().setText(mod == null ? "" : ((ActionTextFileModel) mod).getTextContent());
        getTextFieldEncoding().setText(mod == null ? "UTF-8" : ((ActionTextFileModel) mod).getTextEncoding());
        getToggleAppend().setSelected(mod == null ? false : ((ActionTextFileModel) mod).isAppendText());

        super.dataModelChanged(mod);
    }

    @Override
    protected void fillContent(Pane pnlContent) {
        pnlContent.getChildren().addAll(new Node[]{getNameAndDescription(),
                getTextArea(),
                getTextFieldEncoding(),
                getToggleAppend(),
                getPaneDestination()
        });
    }

    @Override
    protected String getDefaultNameFromUI() {
        // Example: if the label resolves to "Write text file" and the destination name is
        // "out.txt", the result is "Write text file → out.txt".
        return new StringBuilder(String.valueOf(TextUtil.get("writeTextFile"))).append(" \u2192 ").
                append(getPaneDestination().getDefaultNameFromUI()).toString();
    }

    @Override
    public List<String> getSupportedClassIDs() {
        return Arrays.asList(new String[]{"system.action.textFile"});
    }

    private MacroTextArea getTextArea() {
        if (mtaText == null) {
            mtaText = new MacroTextArea(CorbitClientUtil.getMacroListFull());
            // Five rows high by default, wrapping long lines, and allowed to grow in both
            // directions when placed in a GridPane.
            mtaText.setPrefRowCount(5);
            mtaText.setWrapText(true);
            mtaText.setMaxWidth(Double.MAX_VALUE);
            GridPane.setFillHeight(mtaText, true);
            GridPane.setFillWidth(mtaText, true);
            GridPane.setVgrow(mtaText, Priority.ALWAYS);
            GridPane.setHgrow(mtaText, Priority.ALWAYS);
            mtaText.setPromptText(TextUtil.get("fileContent"));
            mtaText.textProperty().addListener(getInvalidationListener());
        }

        return mtaText;
    }

    private MacroTextField getTextFieldEncoding() {
        if (mtfEncoding == null) {
            mtfEncoding = new MacroTextField(CorbitClientUtil.getMacroListFull());
            mtfEncoding.setPrefColumnCount(25);
            mtfEncoding.setPromptText(TextUtil.get("textEncoding"));
            // Edits to the encoding are reported like the other fields so the pane sees the
            // change.
            mtfEncoding.textProperty().addListener(getInvalidationListener());
        }

        return mtfEncoding;
    }

    public BToggleSwitch getToggleAppend() {
        if (mchbAppend == null) {
            mchbAppend = new BToggleSwitch();
            mchbAppend.setText(TextUtil.get("appendToExistingContent"));
            mchbAppend.selectedProperty().addListener(getInvalidationListener());
        }
        return mchbAppend;
    }

    @Override
    protected void updateToDataModel(AWorkflowActionModel mod) {
        ((ActionTextFileModel) mod).setTextContent(getTextArea().getText());
        ((ActionTextFileModel) mod).setTextEncoding(getTextFieldEncoding().getText());
        ((ActionTextFileModel) mod).setAppendText(getToggleAppend().isSelected());

        // The text-file fields are written first; the superclass then writes its own fields to the
        // same model.
        super.updateToDataModel(mod);
    }
}

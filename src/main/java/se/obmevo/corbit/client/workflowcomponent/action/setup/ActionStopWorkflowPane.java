/*
 * Setup pane for the stop-workflow action: it creates a ClientActionStopWorkflowModel, shows only
 * the shared name and description input, uses the localized "stopWorkflow" text as its default
 * name and handles the single class ID "system.action.stopStation".
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

import se.obmevo.corbit.client.workflowcomponent.action.ClientActionStopWorkflowModel;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.util.TextUtil;

public class ActionStopWorkflowPane extends AActionSetupPane {
    @Override
    public AWorkflowActionModel createModel() {
        return new ClientActionStopWorkflowModel();
    }

    @Override
    protected void fillContent(Pane pnlContent) {
        pnlContent.getChildren().addAll(new Node[]{getNameAndDescription()});
    }

    @Override
    protected String getDefaultNameFromUI() {
        return TextUtil.get("stopWorkflow");
    }

    @Override
    public List<String> getSupportedClassIDs() {
        return Arrays.asList(new String[]{
                "system.action.stopStation"});
    }
}

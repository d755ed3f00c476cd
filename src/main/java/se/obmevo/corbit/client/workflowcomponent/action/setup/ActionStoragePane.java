/*
 * Setup pane for the storage action with class ID "system.action.storage": it creates a
 * ClientActionStorageModel and adds no controls of its own to the content pane.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.scene.layout.Pane;

import se.obmevo.corbit.client.workflowcomponent.action.ClientActionStorageModel;
import se.obmevo.corbit.common.AWorkflowActionModel;

public class ActionStoragePane extends AActionSetupPane {
    @Override
    public AWorkflowActionModel createModel() {
        return new ClientActionStorageModel();
    }

    @Override
    protected void fillContent(Pane pnlContent) {
    }

    @Override
    protected String getDefaultNameFromUI() {
        return "XXX TODO";
    }

    @Override
    public List<String> getSupportedClassIDs() {
        return Arrays.asList(new String[]{
                "system.action.storage"});
    }
}

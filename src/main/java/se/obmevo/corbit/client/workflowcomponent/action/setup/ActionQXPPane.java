/*
 * Setup pane for workflow actions with the class ID "system.action.quark", creating a
 * ClientActionQXPModel as its data model. It adds nothing to its content pane and returns a fixed
 * text as its default name.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.scene.layout.Pane;

import se.obmevo.corbit.client.workflowcomponent.action.ClientActionQXPModel;
import se.obmevo.corbit.common.AWorkflowActionModel;

/**
 * Leaves the model-to-UI and UI-to-model copying to AActionSetupPane, since it overrides neither
 * dataModelChanged nor updateToDataModel.
 */
public class ActionQXPPane extends AActionSetupPane {

    public ActionQXPPane() {
    }

    @Override
    public AWorkflowActionModel createModel() {
        return new ClientActionQXPModel();
    }

    @Override
    protected void fillContent( Pane pnlContent ) {

        int iRow = 0;

        // TODO complete this action
    }

    @Override
    protected String getDefaultNameFromUI() {
        return "XXX TODO";
    }

    @Override
    public List<String> getSupportedClassIDs() {
        return Arrays.asList( "system.action.quark" );
    }

}

/*
 * Setup pane for workflow actions with the class ID "system.action.rightsChanger", creating a
 * ClientActionRightsChangerModel as its data model. Its content pane stays empty and its default
 * name is a fixed text; loading and saving the model are left to AActionSetupPane.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.scene.layout.Pane;

import se.obmevo.corbit.client.workflowcomponent.action.ClientActionRightsChangerModel;
import se.obmevo.corbit.common.AWorkflowActionModel;

public class ActionRightsChangerPane extends AActionSetupPane {

    public ActionRightsChangerPane() {
    }

    @Override
    public AWorkflowActionModel createModel() {
        return new ClientActionRightsChangerModel();
    }

    @Override
    protected void fillContent( Pane pnlContent ) {
        // TODO complete this action
    }

    @Override
    protected String getDefaultNameFromUI() {
        return "XXX TODO";
    }

    @Override
    public List<String> getSupportedClassIDs() {
        return Arrays.asList( "system.action.rightsChanger" );
    }

}

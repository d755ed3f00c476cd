/*
 * Setup pane for workflow actions with the class ID "system.action.softColor", creating a
 * ClientActionSoftColorModel as its data model. The no-argument constructor passes false to the
 * boolean constructor, whose body is empty, so both build the same pane with an empty content area
 * and a fixed default name.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.scene.layout.Pane;

import se.obmevo.corbit.client.workflowcomponent.action.ClientActionSoftColorModel;
import se.obmevo.corbit.common.AWorkflowActionModel;

public class ActionSoftColorPane
 extends AActionSetupPane {

    public ActionSoftColorPane() {
        this( false );
    }

    public ActionSoftColorPane( boolean fSampleView ) {
    }

    @Override
    public AWorkflowActionModel createModel() {
        return new ClientActionSoftColorModel();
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
        return Arrays.asList( "system.action.softColor" );
    }

}

/*
 * Links the "system.action.claro" class ID to a setup pane whose models are ClientActionClaroModel
 * instances; all behavior beyond these overrides comes from AActionSetupPane.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.scene.layout.Pane;

import se.obmevo.corbit.client.workflowcomponent.action.ClientActionClaroModel;
import se.obmevo.corbit.common.AWorkflowActionModel;

/**
 * Setup pane for "system.action.claro" actions. fillContent adds no controls, and the default name
 * is always "Claro".
 */
public class ActionClaroPane
    extends AActionSetupPane
{
    public ActionClaroPane()
    {
        super();
    }

    @Override
    public AWorkflowActionModel createModel()
    {
        // Each call returns a new model instance.
        return new ClientActionClaroModel();
    }

    @Override
    protected void fillContent( Pane pnlContent )
    {
    }

    @Override
    protected String getDefaultNameFromUI()
    {
        return "Claro";
    }

    @Override
    public List<String> getSupportedClassIDs()
    {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove IDs from it.
        return Arrays.asList( "system.action.claro" );
    }
}

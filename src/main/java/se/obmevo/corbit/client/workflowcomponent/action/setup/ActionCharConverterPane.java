/*
 * Setup pane for the character-converter action: it creates a ClientActionCharConverterModel for
 * new actions and registers for the system.action.charConverter class ID, and its fillContent adds
 * no controls to the content pane.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.scene.layout.Pane;

import se.obmevo.corbit.client.workflowcomponent.action.ClientActionCharConverterModel;
import se.obmevo.corbit.common.AWorkflowActionModel;

public class ActionCharConverterPane
    extends AActionSetupPane
{
    public ActionCharConverterPane()
    {
    }

    @Override
    public AWorkflowActionModel createModel()
    {
        return new ClientActionCharConverterModel();
    }

    @Override
    protected void fillContent( Pane pnlContent )
    {
    }

    @Override
    protected String getDefaultNameFromUI()
    {
        return "XXX TODO";
    }

    @Override
    public List<String> getSupportedClassIDs()
    {
        return Arrays.asList( "system.action.charConverter" );
    }
}

/*
 * Setup pane for the PDF toolbox action class ID. createModel supplies its client model, and
 * fillContent adds nothing to the content pane, so only inherited behaviour remains. The default
 * name is a fixed string that does not depend on the UI.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.scene.layout.Pane;

import se.obmevo.corbit.client.workflowcomponent.action.ClientActionCallasPDFToolboxModel;
import se.obmevo.corbit.common.AWorkflowActionModel;

public class ActionCallasPDFToolboxPane extends AActionSetupPane
{

    @Override
    public AWorkflowActionModel createModel()
    {
        return new ClientActionCallasPDFToolboxModel();
    }

    @Override
    protected void fillContent(Pane content)
    {
    }

    @Override
    protected String getDefaultNameFromUI()
    {
        return "callas pdfToolbox";
    }

    @Override
    public List<String> getSupportedClassIDs()
    {
        return Arrays.asList(new String[] { "system.action.callasPDFToolbox" });
    }
}

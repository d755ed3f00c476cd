/*
 * Setup pane for an unzip workflow action. It shows the inherited name and description fields with
 * the source and destination panes, and creates a ClientActionUnzipModel as its model. It answers
 * only to the class ID "system.action.unzip". Its default name is built from the destination
 * pane's own default name.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.scene.layout.Pane;

import se.obmevo.corbit.client.workflowcomponent.action.ClientActionUnzipModel;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.util.TextUtil;

public class ActionUnzipPane extends AActionSetupPane
{
//=========================================================================== Variable ===

//=========================================================================== Constructor ===
//=========================================================================== Public ===

    @Override
    public AWorkflowActionModel createModel()
    {
        return new ClientActionUnzipModel();
    }

//=========================================================================== Protected ===

    @Override
    protected void fillContent(Pane pnlContent)
    {
        pnlContent.getChildren().addAll(getNameAndDescription(), getPaneSource(), getPaneDestination());
    }

    @Override
    protected String getDefaultNameFromUI()
    {
        // String.valueOf turns a null lookup result into the text "null" instead of throwing. The
        // destination name is appended directly with no separator, so any space between the two
        // parts must come from the localized text.
        return new StringBuilder(String.valueOf(TextUtil.get("unzipTo"))).append(getPaneDestination().getDefaultNameFromUI()).toString();
    }

    @Override
    public List<String> getSupportedClassIDs()
    {
        // Arrays.asList returns a fixed-size list, so callers cannot add IDs to it.
        return Arrays.asList("system.action.unzip");
    }

//=========================================================================== Private ===

}

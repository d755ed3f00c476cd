/*
 * Builds the fixed start node of a workflow map. It has no input connector and only one output
 * connector, placed at its bottom, with fixed identifiers. The node shows only a title, since both
 * content pane factories return null. The constructor registers the lazily built output node,
 * removes the title graphic and unbinds the tooltip, which leaves a draggable box labelled with
 * the localized start text.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import se.obmevo.corbit.client.workflow.control.WorkflowMapComponentInput;
import se.obmevo.corbit.client.workflow.control.WorkflowMapComponentOutput;
import se.obmevo.corbit.client.workflow.control.WorkflowMapComponentView;
import se.obmevo.corbit.common.WorkflowComponentCategoryType;
import se.obmevo.fx.LFXUtil;
import se.obmevo.util.TextUtil;

public class WorkflowMapEmptyStartView extends WorkflowMapComponentView
{
    private WorkflowMapComponentOutput mnodeOutput;

    public WorkflowMapEmptyStartView()
    {
        // Styled with the SOURCE category class, like other source components.
        getStyleClass().add(WorkflowComponentCategoryType.SOURCE.getCategory());
        outputNodes().add(getOutputNode());

        getLabelTitle().setGraphic(null);
        titleProperty().set(TextUtil.get("start"));
        // Drops any binding on the tooltip, so it no longer follows a bound value.
        tooltipProperty().unbind();
    }

    @Override
    protected Node createHideableContentPane()
    {
        // No hideable content: the view consists of its title pane only.
        return null;
    }

    @Override
    protected Pane createStaticContentPane()
    {
        return null;
    }

    @Override
    protected Pane createTitlePane()
    {
        HBox pnl = new HBox();
        pnl.setSpacing(13);
        pnl.getChildren().add(getLabelTitle());
        return pnl;
    }

    @Override
    public WorkflowMapComponentInput getInputConnector()
    {
        // Returning null means nothing can connect into the start node.
        return null;
    }

    public WorkflowMapComponentOutput getOutputNode()
    {
        if (mnodeOutput == null)
        {
            mnodeOutput = new WorkflowMapComponentOutput(this);
            mnodeOutput.getStyleClass().add("blue");
            // The component id and the UID are both set to the same constant, so every start
            // view's output reports identical identifiers.
            mnodeOutput.setComponentVIID("INITIAL");
            mnodeOutput.setUID("INITIAL");
            mnodeOutput.setSide(Side.BOTTOM);
            mnodeOutput.getChildren().add(LFXUtil.createCircleIconPane(12, new String[] { "arrow-down" }));
        }

        return mnodeOutput;
    }

    @Override
    public String getVIID()
    {
        // Fixed identifier shared by every start view.
        return "start";
    }

    @Override
    public boolean isDragable()
    {
        return true;
    }

}

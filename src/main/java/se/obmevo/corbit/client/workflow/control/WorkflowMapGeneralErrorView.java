/*
 * A fixed "errors" box on the workflow map with no input connector. It offers four general error
 * outputs: all, first error, after X suspensions and unknown error. Each output is tagged with
 * component VIID "ERROR" and gets a localized title. The error node is held collapsed and lays out
 * these outputs in the static content row. The "all" and "unknown" toggles drive the box's two
 * activity properties, and visibility follows the global error-handling display setting.
 */
package se.obmevo.corbit.client.workflow.control;

import java.util.List;
import java.util.UUID;

import javafx.beans.binding.Bindings;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.ErrorOutputParser;
import se.obmevo.corbit.common.WorkflowComponentCategoryType;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.util.TextUtil;

public class WorkflowMapGeneralErrorView extends WorkflowMapComponentView {

    public WorkflowMapGeneralErrorView()
    {
        getStyleClass().add(WorkflowComponentCategoryType.ERROR.getCategory());
        
        // Binding to a constant false keeps the error node collapsed and rejects direct set calls;
        // the progress is pinned to fully expanded.
        getErrorNode().expandedProperty().bind(Bindings.createBooleanBinding(() -> false));
        getErrorNode().expandedProgressProperty().set(1D);
        
        errorNodes().add(createErrorOutputNode(WorkflowRuntimeError.ALL));
        errorNodes().add(createErrorOutputNode(WorkflowRuntimeError.FIRST_ERROR));
        errorNodes().add(createErrorOutputNode(WorkflowRuntimeError.AFTER_X_SUSPENSIONS));
        errorNodes().add(createErrorOutputNode(WorkflowRuntimeError.UNKNOWN_ERROR));
        
        // These lookups come after the four adds above. The panes are found by a UID built from an
        // empty VIID and the error's ID, so the outputs must exist first.
        allErrorsActiveProperty().bind(getErrorNode().getErrorPane(ErrorOutputParser
            .createUID("", WorkflowRuntimeError.ALL.getID())).getToggleActive().selectedProperty());
        unidentifiedErrorActiveProperty().bind(getErrorNode().getErrorPane(ErrorOutputParser.createUID("", WorkflowRuntimeError.UNKNOWN_ERROR.getID()))
        .getToggleActive().selectedProperty());
        
        getLabelTitle().setGraphic(null);
        titleProperty().set(TextUtil.get("errors"));
        
        // Drops the tooltip binding inherited from the base view.
        tooltipProperty().unbind();
        fadedVisibleProperty().bind(CorbitClientUtil.showWorkflowErrorHandlingProperty());
    }
    
    /**
     * Uses the base factory with no model, then replaces the component VIID with "ERROR". The
     * title uses the text key "error-" followed by the error ID; an ID of x gives key "error-x".
     */
    private WorkflowMapComponentOutput createErrorOutputNode(WorkflowRuntimeError err)
    {
        WorkflowMapComponentOutput nodeOutput = super.createErrorOutputNode(null, err);
        nodeOutput.setComponentVIID("ERROR");
        nodeOutput.titleProperty().set(TextUtil.get(new StringBuilder("error-").append(err.getID()).toString()));
        
        return nodeOutput;
    }
    
    /**
     * Generated lazily on the first getVIID() call.
     */
    private String mstrUID;
    
    /* (non-Javadoc)
     * @see se.obmevo.corbit.client.workflow.control.WorkflowMapComponentView#createHideableContentPane()
     */
    @Override 
    protected Node createHideableContentPane()
    {
        return null;
    }

    /* (non-Javadoc)
     * @see se.obmevo.corbit.client.workflow.control.WorkflowMapComponentView#createStaticContentPane()
     */
    @Override 
    protected Pane createStaticContentPane()
    {
        HBox pnl = new HBox();
        pnl.setSpacing(8);
        // The error node's expandable content sits in the static row and takes all spare width.
        pnl.getChildren().addAll(getErrorNode().getPaneExpandContent());
        HBox.setHgrow(getErrorNode().getPaneExpandContent(), Priority.ALWAYS);
        
        return pnl;
    }

    /* (non-Javadoc)
     * @see se.obmevo.corbit.client.workflow.control.WorkflowMapComponentView#createTitlePane()
     */
    @Override 
    protected Pane createTitlePane()
    {
        HBox pnl = new HBox();
        pnl.setSpacing(13);
        pnl.getChildren().add(getLabelTitle());
        
        return pnl;
    }
    
    /* (non-Javadoc)
     * @see se.obmevo.corbit.client.workflow.control.WorkflowMapComponentView#errorNodesAdded(java.util.List)
     */
    @Override 
    protected void errorNodesAdded(List<? extends WorkflowMapComponentOutput> lst)
    {
        // Forwards the outputs to the error node so they appear inside its pane.
        getErrorNode().errorNodes().addAll(lst);
    }

    @Override
    public WorkflowMapComponentInput getInputConnector()
    {
        // With no input connector, this box cannot be the target of a link.
        return null;
    }

    @Override
    public String getVIID()
    {
        // The UUID is made once, so the VIID stays the same for this instance but differs between
        // instances, for example "errors-" followed by the UUID text.
        if (mstrUID == null) mstrUID = UUID.randomUUID().toString();
        return new StringBuilder("errors-").append(mstrUID).toString();
    }

    @Override
    public boolean isDragable()
    {
        return true;
    }
}

/*
 * A "sources" box on the workflow map that mirrors the map view's source list. Each source model
 * added contributes one error output per possible error. Models of category SOURCE also get a list
 * row with a delete button, shown in a popover opened from the box. The box has a single bottom
 * output with the fixed id "INITIAL" and a label showing the source count. The show button is
 * enabled only while rows exist. When a model is removed, its matching error outputs and its row
 * are removed as well.
 */
package se.obmevo.corbit.client.workflow.control;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import org.controlsfx.control.PopOver;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.source.SourceRenderer;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.ErrorOutputParser;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.WorkflowComponentCategoryType;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.RoundButton;
import se.obmevo.util.TextUtil;

public class WorkflowMapSourceView extends WorkflowMapComponentView
{
    /**
     * The map whose sources are mirrored; the delete buttons remove models from its workflow
     * items.
     */
    private WorkflowMapView                               mview;
    private WorkflowMapComponentOutput                    mnodeOutput;
    private ObservableList<SourceRenderer>                mlstSourceRenderer;
    private ListView<SourceRenderer>                             mpnlSourceList;
    private Label                                         mlblSourceCount;
    private RoundButton                                   mbtnShowSources;
    private PopOver                                       mpopSources;
    
    public WorkflowMapSourceView(WorkflowMapView pnlWorkflow)
    {
        mview = pnlWorkflow;
        
        getStyleClass().add(WorkflowComponentCategoryType.SOURCE.getCategory());
        
        outputNodes().add(getOutputNode());
        
        getLabelTitle().setGraphic(null);
        titleProperty().set(TextUtil.get("sources"));
        // The listener handles later changes, and the direct call below covers sources already
        // present. Without that call, sources added before this view was built would never be
        // shown.
        getView().getSources().addListener(new ListChangeListener<IWComponentModel>()
        {
            @Override
            public void onChanged(javafx.collections.ListChangeListener.Change<? extends IWComponentModel> c)
            {
                // One change can hold several sub-changes; for each one, additions are handled
                // before removals.
                while (c.next())
                {
                    if (!c.getAddedSubList().isEmpty()) sourcesAdded(c.getAddedSubList());
                    if (!c.getRemoved().isEmpty()) sourcesRemoved(c.getRemoved());
                }
            }
        });
        
        sourcesAdded(pnlWorkflow.getSources());
        
        tooltipProperty().unbind();
    }
    
    /* (non-Javadoc)
     * @see se.obmevo.corbit.client.workflow.control.WorkflowMapComponentView#createErrorOutputNode(se.obmevo.corbit.common.IWComponentModel, se.obmevo.corbit.common.WorkflowRuntimeError)
     */
    @Override 
    protected WorkflowMapComponentOutput createErrorOutputNode(IWComponentModel mod, WorkflowRuntimeError err)
    {
        WorkflowMapComponentOutput nodeOutput = super.createErrorOutputNode(mod, err);
        // Error outputs of this box share "INITIAL" as component VIID with the main output.
        nodeOutput.setComponentVIID("INITIAL");
        
        return nodeOutput;
    }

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
        pnl.setSpacing(13);
        pnl.getChildren().add(getLabelSourceCount());
        pnl.getChildren().add(getButtonShowSources());
        // The label takes the spare width, which pushes the button to the right edge.
        HBox.setHgrow(getLabelSourceCount(), Priority.ALWAYS);
        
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

    private RoundButton getButtonShowSources()
    {
        if (mbtnShowSources == null)
        {
            mbtnShowSources = new RoundButton(22);
            mbtnShowSources.setGraphic(LFXUtil.createCircleIconPane(16, "edit"));
            mbtnShowSources.setOnAction((evt) -> showSources());
            // The field is already assigned at this point, so this call returns the same button.
            // It starts disabled until the first row is added.
            getButtonShowSources().setDisable(true);
        }
        
        return mbtnShowSources;
    }

    @Override
    public WorkflowMapComponentInput getInputConnector()
    {
        return null;
    }

    private Label getLabelSourceCount()
    {
        if (mlblSourceCount == null)
        {
            mlblSourceCount = new Label();
            mlblSourceCount.setMaxWidth(Double.MAX_VALUE);
            mlblSourceCount.getStyleClass().add("source-count");
            // The binding depends on the row list, so the text updates on every add or remove.
            // With 3 rows it reads the "sourceCount" text followed by ": 3"; with none it shows
            // the "noSourcesAdded" text.
            mlblSourceCount.textProperty().bind(Bindings.createStringBinding(() ->
            {
                String strText = TextUtil.get("noSourcesAdded");
                if (getSourceRenderers().size() > 0) strText = new StringBuilder(String.valueOf(TextUtil.get("sourceCount"))).append(": ").append(getSourceRenderers().size()).toString();

                return strText;
            }, getSourceRenderers()));
        }
        
        return mlblSourceCount;
    }

    public WorkflowMapComponentOutput getOutputNode()
    {
        if (mnodeOutput == null)
        {
            mnodeOutput = new WorkflowMapComponentOutput(this);
            mnodeOutput.getStyleClass().add("blue");
            mnodeOutput.setComponentVIID("INITIAL");
            // Component VIID and UID are both fixed to "INITIAL" for this single output.
            mnodeOutput.setUID("INITIAL");
            mnodeOutput.setSide(Side.BOTTOM);
            mnodeOutput.getChildren().add(LFXUtil.createCircleIconPane(12, "arrow-down"));
        }
        
        return mnodeOutput;
    }

    private ListView<SourceRenderer> getPaneSourceList()
    {
        if (mpnlSourceList == null)
        {
            try
            {
                // If creation throws, the trace is printed, the field stays null and null is
                // returned; the next call tries again.
                mpnlSourceList = CorbitClientUtil.createMiniListSource((evt) -> {});
                // The list view shows a sorted view, case-insensitive by source name. The backing
                // list keeps insertion order.
                mpnlSourceList.setItems(new SortedList<SourceRenderer>(getSourceRenderers(), (o1, o2) ->
                {
                    // Rows are ordered by model name ignoring case, so "beta" comes after "Alpha".
                    return o1.getStationComponentModel().getName().compareToIgnoreCase(o2.getStationComponentModel().getName());
                }));
            }
            catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e)
            {
                e.printStackTrace();
            }
        }
        
        return mpnlSourceList;
    }
    
    protected PopOver getPopSources()
    {
        if (mpopSources == null)
        {
            // Built once on first use and reused for each later showing.
            mpopSources = LFXUtil.createPopOver(true);
            mpopSources.setTitle(TextUtil.get("sources"));
            mpopSources.setContentNode(getPaneSourceList());
            mpopSources.setAnimated(true);
        }
        
        return mpopSources;
    }

    public ObservableList<SourceRenderer> getSourceRenderers()
    {
        if (mlstSourceRenderer == null)
        {
            mlstSourceRenderer = FXCollections.observableArrayList();
            mlstSourceRenderer.addListener(new ListChangeListener<SourceRenderer>()
            {
                @Override
                public void onChanged(javafx.collections.ListChangeListener.Change<? extends SourceRenderer> c)
                {
                    // Keeps the show button enabled only while at least one row exists.
                    getButtonShowSources().setDisable(getSourceRenderers().isEmpty());
                }
            });
        }
        
        return mlstSourceRenderer;
    }

    @Override
    public String getVIID()
    {
        // A fixed VIID, unlike the error box, which makes a random one per instance.
        return "sources";
    }

    private WorkflowMapView getView()
    {
        return mview;
    }

    @Override
    public boolean isDragable()
    {
        return true;
    }
    
    private void showSources()
    {
        // The popover is anchored to the show button.
        getPopSources().show(getButtonShowSources());
    }
    
    protected void sourcesAdded(List<? extends IWComponentModel> lstData)
    {
        SourceRenderer rend;
        RoundButton btn;
        for (IWComponentModel child : lstData)
        {
            // Error outputs are added for every model, whatever its category.
            for (WorkflowRuntimeError err : child.getPossibleErrors())
            {
                errorNodes().add(createErrorOutputNode(child, err));
            }
            if (child.getCategory() == WorkflowComponentCategoryType.SOURCE)
            {
                rend = new SourceRenderer(null);
                rend.addEventHandler(MouseEvent.MOUSE_CLICKED, (evt) ->
                {
                    // A double click that is not a popup trigger opens the editor for this row's
                    // model.
                    if (evt.getClickCount() == 2 && !evt.isPopupTrigger()) CorbitClientUtil.editWorkflowComponent(child);
                });
                
                btn = new RoundButton(16);
                btn.setGraphic(LFXUtil.createCircleIconPane(12, "delete"));
                // Removes the model from the map's workflow items, not from this row list
                // directly.
                btn.setOnAction((evt) -> getView().getWorkflowItems().remove(child));
                rend.setLeft(btn);
                // SOURCE models are cast to AWorkflowSourceModel; any other type throws
                // ClassCastException here.
                rend.setStationComponentModel((AWorkflowSourceModel)child);
                getSourceRenderers().add(rend);
                rend = null;
                btn = null;
            }
        }
    }
    
    protected void sourcesRemoved(List<? extends IWComponentModel> lstData)
    {
        for (IWComponentModel child : lstData)
        {
            for (WorkflowRuntimeError err : child.getPossibleErrors())
            {
                // Outputs are matched by a UID built from the model VIID and the error ID. Only
                // the first match is removed, and the break stops the loop from iterating a list
                // it has just changed.
                for (WorkflowMapComponentOutput errNode : errorNodes())
                {
                    if (errNode.getUID().equals(ErrorOutputParser.createUID(child.getVIID(), err.getID())))
                    {
                        errorNodes().remove(errNode);
                        break;
                    }
                }
            }
            
            for(SourceRenderer rendTmp: getSourceRenderers())
            {
                // Models are matched with equals, and only the first matching row is removed
                // before the loop stops.
                if (rendTmp.getStationComponentModel().equals(child)) 
                {
                    getSourceRenderers().remove(rendTmp);
                    break;
                }
            }
        }
    }
}

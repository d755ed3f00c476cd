/*
 * Sets up a folder filter. It supplies a ClientFilterFolderModel and stacks the name and
 * description, two toggle rows and a growing list of restriction rows. It reports
 * "system.filter.folder" as the class ID it handles. A factory lambda gives each new row its own
 * six restriction panes, from folder name through time from discovery.
 */
package se.obmevo.corbit.client.workflowcomponent.filter.setup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import se.obmevo.corbit.client.FilterRestrictionRow;
import se.obmevo.corbit.client.FilterRestrictionRowList;
import se.obmevo.corbit.client.FilterRestrictionSetup;
import se.obmevo.corbit.client.workflowcomponent.filter.ClientFilterFolderModel;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneBucket;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneFileExists;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneFolderName;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneFolderSize;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneModificationTime;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneTimeFromDiscovery;
import se.obmevo.corbit.common.AWorkflowFilterModel;
import se.obmevo.fx.DynamicRowList;
import se.obmevo.fx.util.CommonFXUIUtil;
import se.obmevo.util.TextUtil;

/**
 * Pane for managing the filter
 *
 */
public class FilterFolderPane extends AFilterSetupPane
{
    @Override
    public AWorkflowFilterModel createModel()
    {
        return new ClientFilterFolderModel();
    }
    
    @Override
    protected FilterRestrictionRowList createPaneRestrictionContent()
    {
        // The lambda casts its argument to DynamicRowList and builds a fresh pane list on every
        // call, so no two rows share restriction pane instances or the input they hold.
        return new FilterRestrictionRowList( this, (l) -> new FilterRestrictionRow(createRestrictionPanes((DynamicRowList) l)));
    }

    /**
     * The row list argument is not read; the result depends only on the fixed sequence of
     * additions below, which is the order the panes are handed to the row.
     */
    private List<FilterRestrictionSetup> createRestrictionPanes(DynamicRowList lstRows)
    {
        List<FilterRestrictionSetup> lstRestriction = new ArrayList<FilterRestrictionSetup>();
        lstRestriction.add( new RestrictionPaneFolderName() );
        lstRestriction.add( new RestrictionPaneBucket() );
        lstRestriction.add( new RestrictionPaneFolderSize() );
        lstRestriction.add( new RestrictionPaneFileExists() );
        lstRestriction.add( new RestrictionPaneModificationTime() );
        lstRestriction.add( new RestrictionPaneTimeFromDiscovery() );
        return lstRestriction;
    }
    
    @Override
    protected void fillContent(Pane pnlContent)
    {
        // Unlike the misc and timer panes, this one also adds the getToggleHandleInvisible toggle;
        // both toggle containers get the same key built from the concrete class name.
        pnlContent.getChildren().addAll( getNameAndDescription(), 
                                         CommonFXUIUtil.createToggleContainer(getToggleAllFilters(), getClass().getName() + "main"), 
                                         CommonFXUIUtil.createToggleContainer( getToggleHandleInvisible(), getClass().getName() + "main"),
                                         getPaneRestrictionContent());
        // Only a VBox parent reads this grow constraint; it gives the restriction list any extra
        // height.
        VBox.setVgrow( getPaneRestrictionContent(), Priority.ALWAYS);
    }
    

    
    
    @Override
    protected String getDefaultNameFromUI()
    {
        return TextUtil.get( "filterTypeFolder" );
    }

    @Override
    public List<String> getSupportedClassIDs()
    {
        // Arrays.asList returns a fixed-size list, so callers cannot add IDs to it or remove them.
        return Arrays.asList( "system.filter.folder" );
    }
}

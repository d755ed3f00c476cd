/*
 * Sets up a timer filter. createModel returns a ClientFilterTimerModel, fillContent stacks the
 * name and description, the all-filters toggle and the restriction rows, and getSupportedClassIDs
 * ties the pane to "system.filter.timer". Its restriction choices (allow-all, bucket and file
 * exists) match those of the misc pane.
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
import se.obmevo.corbit.client.workflowcomponent.filter.ClientFilterTimerModel;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneAllowAll;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneBucket;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction.RestrictionPaneFileExists;
import se.obmevo.corbit.common.AWorkflowFilterModel;
import se.obmevo.fx.DynamicRowList;
import se.obmevo.fx.util.CommonFXUIUtil;
import se.obmevo.util.TextUtil;

/**
 * Pane for managing the filter
 *
 */
public class FilterTimerPane extends AFilterSetupPane
{
    @Override
    public AWorkflowFilterModel createModel()
    {
        return new ClientFilterTimerModel();
    }
    
    @Override
    protected FilterRestrictionRowList createPaneRestrictionContent()
    {
        // A new pane list per lambda call keeps rows from sharing restriction controls.
        return new FilterRestrictionRowList( this, (l) -> new FilterRestrictionRow(createRestrictionPanes((DynamicRowList) l)));
    }

    /**
     * Builds three new panes on every call, without reading the row list passed in.
     */
    private List<FilterRestrictionSetup> createRestrictionPanes(DynamicRowList lstRows)
    {
        List<FilterRestrictionSetup> lstRestriction = new ArrayList<FilterRestrictionSetup>();
        lstRestriction.add( new RestrictionPaneAllowAll() );
        lstRestriction.add( new RestrictionPaneBucket() );
        lstRestriction.add( new RestrictionPaneFileExists() );
        return lstRestriction;
    }
    
    @Override
    protected void fillContent(Pane pnlContent)
    {
        // The restriction list is the last child, and it is the node the grow constraint below
        // applies to.
        pnlContent.getChildren().addAll( getNameAndDescription(), 
                                         CommonFXUIUtil.createToggleContainer(getToggleAllFilters(), getClass().getName() + "main"),
                                         getPaneRestrictionContent());
        // Only a VBox parent honours this grow constraint, which gives the restriction list all
        // leftover height.
        VBox.setVgrow( getPaneRestrictionContent(), Priority.ALWAYS);
    }


    @Override
    protected String getDefaultNameFromUI()
    {
        return TextUtil.get( "filterTypeTimer" );
    }

    @Override
    public List<String> getSupportedClassIDs()
    {
        // The returned list is fixed-size, as made by Arrays.asList.
        return Arrays.asList( "system.filter.timer" );
    }
}

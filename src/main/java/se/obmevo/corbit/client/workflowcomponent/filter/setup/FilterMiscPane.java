/*
 * Sets up a misc filter with a ClientFilterMiscModel. It shows the name and description, one
 * toggle row and a growing list of restriction rows offering allow-all, bucket and file-exists
 * panes. It answers for class ID "system.filter.misc".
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
import se.obmevo.corbit.client.workflowcomponent.filter.ClientFilterMiscModel;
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
public class FilterMiscPane extends AFilterSetupPane
{
    @Override
    public AWorkflowFilterModel createModel()
    {
        return new ClientFilterMiscModel();
    }


    
    @Override
    protected FilterRestrictionRowList createPaneRestrictionContent()
    {
        // Each call of the factory lambda builds a new pane list, so every row owns separate
        // restriction pane instances.
        return new FilterRestrictionRowList( this, (l) -> new FilterRestrictionRow(createRestrictionPanes((DynamicRowList) l)));
    }

    /**
     * The row list argument is not read; allow-all comes first, followed by bucket and file
     * exists.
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
        // Only the all-filters toggle is shown here; there is no getToggleHandleInvisible toggle
        // as in the folder pane.
        pnlContent.getChildren().addAll( getNameAndDescription(), 
                                         CommonFXUIUtil.createToggleContainer(getToggleAllFilters(), getClass().getName() + "main"), 
                                         getPaneRestrictionContent());
        // The restriction list takes the spare vertical space, provided pnlContent is a VBox,
        // since only a VBox reads this constraint.
        VBox.setVgrow( getPaneRestrictionContent(), Priority.ALWAYS);
    }

    @Override
    protected String getDefaultNameFromUI()
    {
        // The default name is the text stored under the key filterTypeMisc.
        return TextUtil.get( "filterTypeMisc" );
    }

    @Override
    public List<String> getSupportedClassIDs()
    {
        return Arrays.asList( "system.filter.misc" );
    }
}

/*
 * Base setup pane for filter components. It syncs two toggle switches and a list of restriction
 * rows with an AWorkflowFilterModel. Subclasses supply the restriction row list and choose which
 * controls go into the layout. Each control is created lazily, and both sync methods touch only
 * controls whose field is already non-null, so a control that was never built is neither loaded
 * nor written back. Edits in any built control fire the shared invalidation listener. Both sync
 * methods handle their own controls first and call super last.
 */
package se.obmevo.corbit.client.workflowcomponent.filter.setup;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.HPos;
import javafx.scene.layout.GridPane;

import se.obmevo.corbit.client.AWorkflowComponentSetupPane;
import se.obmevo.corbit.client.FilterRestrictionRow;
import se.obmevo.corbit.client.FilterRestrictionRowList;
import se.obmevo.corbit.common.AWorkflowFilterModel;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.util.TextUtil;

public abstract class AFilterSetupPane extends AWorkflowComponentSetupPane<AWorkflowFilterModel>
{
    /**
     * These fields stay null until their getter is first called. A null field tells the sync
     * methods that the control is not in use.
     */
    private BToggleSwitch        mtoggleAllFilters;
    private BToggleSwitch        mtoggleHandleInvisible;
    private FilterRestrictionRowList mpnlRestrictionList;

    /** Create the restriction content list */
    protected abstract FilterRestrictionRowList createPaneRestrictionContent();

    @Override
    protected void dataModelChanged(AWorkflowFilterModel mod)
    {
        if (mtoggleAllFilters != null)
        {
            getToggleAllFilters().setSelected(mod.isAllRestrictionsMustMatch());
        }

        if (mtoggleHandleInvisible != null)
        {
            getToggleHandleInvisible().setSelected(mod.isHandlingInvisible());
        }

        if (mpnlRestrictionList != null)
        {
            // setup the proper amount of rows
            getPaneRestrictionContent().setRowCount(mod.getRestrictions()
                    .size());

            // add all restrictions to their corresponding field
            FilterRestrictionRow row = null;
            int iRow = 0;
            for (FilterRestrictionModel restriction : mod.getRestrictions())
            {
                row = getPaneRestrictionContent().getItems()
                        .get(iRow);
                row.setRestriction(restriction);
                iRow++;
            }

            // if no restrictions have been added, we still want a row
            if (iRow == 0)
            {
                // An empty restriction list still leaves one row showing for the user to fill in.
                getPaneRestrictionContent().setRowCount(1);
            }
        }

        super.dataModelChanged(mod);
    }

    /** Get the restriction content pane */
    public FilterRestrictionRowList getPaneRestrictionContent()
    {
        if (mpnlRestrictionList == null)
        {
            mpnlRestrictionList = createPaneRestrictionContent();
            // The row list reports edits through its latest-change-time property, which marks this
            // pane as changed.
            mpnlRestrictionList.latestChangeTimeProperty().addListener(getInvalidationListener());
        }

        return mpnlRestrictionList;
    }

    protected BToggleSwitch getToggleAllFilters()
    {
        if (mtoggleAllFilters == null)
        {
            mtoggleAllFilters = new BToggleSwitch();
            mtoggleAllFilters.setText(TextUtil.get("allRestrictionsMustMatch"));
            mtoggleAllFilters.selectedProperty().addListener(getInvalidationListener());
            // In a GridPane the switch is not stretched to the cell width and stays left-aligned.
            GridPane.setFillWidth(mtoggleAllFilters, Boolean.FALSE);
            GridPane.setHalignment(mtoggleAllFilters, HPos.LEFT);
        }

        return mtoggleAllFilters;
    }

    protected BToggleSwitch getToggleHandleInvisible()
    {
        if (mtoggleHandleInvisible == null)
        {
            mtoggleHandleInvisible = new BToggleSwitch();
            mtoggleHandleInvisible.setText(TextUtil.get("handleInvisible"));
            mtoggleHandleInvisible.selectedProperty().addListener(getInvalidationListener());
            GridPane.setFillWidth(mtoggleHandleInvisible, Boolean.FALSE);
            GridPane.setHalignment(mtoggleHandleInvisible, HPos.LEFT);
        }

        return mtoggleHandleInvisible;
    }

    @Override
    protected void updateToDataModel(AWorkflowFilterModel mod)
    {
        if (mtoggleAllFilters != null)
        {
            mod.setAllRestrictionsMustMatch(getToggleAllFilters().isSelected());
        }

        if (mtoggleHandleInvisible != null)
        {
            mod.setHandleInvisible(getToggleHandleInvisible().isSelected());
        }

        if (mpnlRestrictionList != null)
        {
            // Only rows with a non-null restriction are collected, in row order. For example,
            // three rows with a null middle row save two restrictions.
            List<FilterRestrictionModel> lstRestriction = new ArrayList<>();
            for (FilterRestrictionRow row : getPaneRestrictionContent().getItems())
            {
                if (row.getRestriction() != null)
                {
                    lstRestriction.add(row.getRestriction());
                }
            }

            // The list is stored under the key "restrictionList" instead of through a typed
            // setter.
            mod.setList("restrictionList", lstRestriction);
        }

        super.updateToDataModel(mod);
    }

}

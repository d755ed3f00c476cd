/*
 * A list cell for filter models that tags itself with two style classes and reports the FILTER
 * category. It builds one FilterRenderer on first request and reuses it.
 */
package se.obmevo.corbit.client.filter;

import se.obmevo.corbit.client.AWorkflowComponentListCell;
import se.obmevo.corbit.common.AWorkflowFilterModel;
import se.obmevo.corbit.common.WorkflowComponentCategoryType;

public class FilterListCell extends AWorkflowComponentListCell<AWorkflowFilterModel> {

	private FilterRenderer mpnlRenderer;

    
    public FilterListCell()
    {
    	getStyleClass().addAll("station-component-cell", "filter-cell");
    }
    
	@Override
	protected WorkflowComponentCategoryType getCategoryType() {
		return WorkflowComponentCategoryType.FILTER;
	}

	@Override
	public FilterRenderer getRenderer() 
	{
		if(mpnlRenderer == null)
		{
			// The notification pane is read only on this first call, so later changes to it do not
			// reach the cached renderer.
			mpnlRenderer = new FilterRenderer(getPaneNotification());
		}
		return mpnlRenderer;
	}

}

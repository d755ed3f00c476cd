/*
 * The renderer for filter components, which differs from its base only by reporting the FILTER
 * category. The no-argument constructor leaves the notification pane unset.
 */
package se.obmevo.corbit.client.filter;

import javafx.scene.layout.Pane;

import se.obmevo.corbit.client.AWorkflowComponentRenderer;
import se.obmevo.corbit.common.AWorkflowFilterModel;
import se.obmevo.corbit.common.WorkflowComponentCategoryType;

public class FilterRenderer extends AWorkflowComponentRenderer<AWorkflowFilterModel>{

	public FilterRenderer() 
	{
	}

	public FilterRenderer(Pane pnlNotification) 
	{
		super(pnlNotification);
	}

	@Override
	protected WorkflowComponentCategoryType getCategoryType() 
	{
		return WorkflowComponentCategoryType.FILTER;
	}

}

/*
 * Renders workflow source components through the shared component renderer with the category fixed
 * to SOURCE; it is built either with a notification pane or, through the no-argument constructor,
 * without one.
 */
package se.obmevo.corbit.client.source;

import javafx.scene.layout.Pane;

import se.obmevo.corbit.client.AWorkflowComponentRenderer;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.WorkflowComponentCategoryType;

public class SourceRenderer extends AWorkflowComponentRenderer<AWorkflowSourceModel>{

	/**
	 * Used by the mini lists, which create renderers by reflection.
	 */
	public SourceRenderer()
	{
	}

	public SourceRenderer(Pane pnlNotification)
	{
		super(pnlNotification);
	}

	@Override
	protected WorkflowComponentCategoryType getCategoryType()
	{
		return WorkflowComponentCategoryType.SOURCE;
	}

}

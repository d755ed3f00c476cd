/*
 * Renders workflow actions; the base renderer does the work, and this subclass only supplies the
 * ACTION category and the two ways to construct it.
 */
package se.obmevo.corbit.client.action;

import javafx.scene.layout.Pane;

import se.obmevo.corbit.client.AWorkflowComponentRenderer;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.WorkflowComponentCategoryType;

public class ActionRenderer extends AWorkflowComponentRenderer<AWorkflowActionModel>{

	/**
	 * Used by the mini lists, which create renderers by reflection.
	 */
	public ActionRenderer()
	{
	}

	/**
	 * Takes the notification pane that ActionListCell hands over when it creates its renderer.
	 */
	public ActionRenderer(Pane pnlNotification)
	{
		super(pnlNotification);
	}

	@Override
	protected WorkflowComponentCategoryType getCategoryType()
	{
		return WorkflowComponentCategoryType.ACTION;
	}

}

package se.obmevo.corbit.client.action;

import se.obmevo.corbit.client.AWorkflowComponentListCell;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.WorkflowComponentCategoryType;

/**
 * List cell that shows a workflow action and renders it with a ActionRenderer tied to this cell's
 * notification pane.
 */
public class ActionListCell extends AWorkflowComponentListCell<AWorkflowActionModel> {

	private ActionRenderer mpnlRenderer;

	public ActionListCell()
	{
		getStyleClass().addAll("station-component-cell", "action-cell");
	}

	@Override
	protected WorkflowComponentCategoryType getCategoryType() {
		return WorkflowComponentCategoryType.ACTION;
	}

	@Override
	public ActionRenderer getRenderer()
	{
		if(mpnlRenderer == null)
		{
			mpnlRenderer = new ActionRenderer(getPaneNotification());
		}
		return mpnlRenderer;
	}

}

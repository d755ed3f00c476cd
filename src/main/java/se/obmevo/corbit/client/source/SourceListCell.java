package se.obmevo.corbit.client.source;

import se.obmevo.corbit.client.AWorkflowComponentListCell;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.WorkflowComponentCategoryType;

/**
 * List cell that shows a workflow source and renders it with a SourceRenderer tied to this cell's
 * notification pane.
 */
public class SourceListCell extends AWorkflowComponentListCell<AWorkflowSourceModel> {

	private SourceRenderer mpnlRenderer;

	public SourceListCell()
	{
		getStyleClass().addAll("station-component-cell", "source-cell");
	}

	@Override
	protected WorkflowComponentCategoryType getCategoryType() {
		return WorkflowComponentCategoryType.SOURCE;
	}

	@Override
	public SourceRenderer getRenderer()
	{
		if(mpnlRenderer == null)
		{
			mpnlRenderer = new SourceRenderer(getPaneNotification());
		}
		return mpnlRenderer;
	}

}

/*
 * Edits a delete workflow action with only the shared name and description and the base source
 * section; besides that it supplies just its model type, default name and class ID.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.scene.layout.Pane;

import se.obmevo.corbit.client.workflowcomponent.action.ClientActionDeleteModel;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.util.TextUtil;

public class ActionDeletePane extends AActionSetupPane
{
	public ActionDeletePane()
	{
		super();

		// Opens the source section at start, the only settings section after name and description.
		getPaneSource().setExpanded(true);
	}
	
	@Override
	public AWorkflowActionModel createModel()
	{
		return new ClientActionDeleteModel();
	}
	
	@Override
	protected void dataModelChanged(AWorkflowActionModel mod)
	{
		super.dataModelChanged(mod);
	}
	
	@Override
	protected void fillContent(Pane pnlContent)
	{
		pnlContent.getChildren().addAll(getNameAndDescription(), getPaneSource());
	}
	
	@Override
	protected String getDefaultNameFromUI()
	{
		return TextUtil.get("delete");
	}
	
	@Override
	public List<String> getSupportedClassIDs()
	{
		return Arrays.asList("system.action.delete");
	}
}

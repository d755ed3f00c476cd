/*
 * Setup pane for the email move action: it creates a ClientActionEmailMoveModel for new actions
 * and reports the class ID system.action.emailMove.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.scene.layout.Pane;

import se.obmevo.corbit.client.workflowcomponent.action.ClientActionEmailMoveModel;
import se.obmevo.corbit.common.AWorkflowActionModel;

public class ActionEmailMovePane extends AActionSetupPane
{
	@Override
	public AWorkflowActionModel createModel()
	{
		return new ClientActionEmailMoveModel();
	}
	
	@Override
	protected void fillContent(Pane pnlContent)
	{

	}
	
	@Override
	protected String getDefaultNameFromUI()
	{
		return "XXX TODO";
	}
	
	/**
	 * This is the only class ID this pane reports.
	 */
	@Override
	public List<String> getSupportedClassIDs()
	{
		return Arrays.asList("system.action.emailMove");
	}
}

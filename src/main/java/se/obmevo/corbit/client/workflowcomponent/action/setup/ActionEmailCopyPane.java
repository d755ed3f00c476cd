/*
 * Setup pane for the email copy action: it creates a ClientActionEmailCopyModel for new actions
 * and reports the class ID system.action.emailCopy.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.scene.layout.Pane;

import se.obmevo.corbit.client.workflowcomponent.action.ClientActionEmailCopyModel;
import se.obmevo.corbit.common.AWorkflowActionModel;

public class ActionEmailCopyPane extends AActionSetupPane
{
	@Override
	public AWorkflowActionModel createModel()
	{
		return new ClientActionEmailCopyModel();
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
		return Arrays.asList("system.action.emailCopy");
	}
}

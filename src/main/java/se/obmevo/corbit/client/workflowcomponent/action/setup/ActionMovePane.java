/*
 * Builds the setup pane for a move action, made of the name and description, source and
 * destination panes, and names the action after the destination the user has entered.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.scene.layout.Pane;

import se.obmevo.DestinationModel;
import se.obmevo.corbit.client.action.ActionDestinationSetupPane;
import se.obmevo.corbit.client.workflowcomponent.action.ClientActionMoveModel;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.util.TextUtil;

public class ActionMovePane extends AActionSetupPane
{
	public ActionMovePane()
	{
		super();
		// The destination starts expanded because it is this action's main setting.
		getPaneDestination().setExpanded(true);
	}

	@Override
	public AWorkflowActionModel createModel(){ return new ClientActionMoveModel(); }

	@Override
	protected void fillContent(Pane pnlContent)
	{
		pnlContent.getChildren().addAll(
			getNameAndDescription(),
			getPaneSource(),
			getPaneDestination());
	}

	private String getDefaultName(DestinationModel dest)
	{
		// Example: if the destination's value text is empty the name is just the "moveTo" text;
		// otherwise a space and that text are appended.
		String strValue = ActionDestinationSetupPane.getValueText(dest);
		StringBuilder str = new StringBuilder(TextUtil.get("moveTo"));

		if (strValue.length() > 0) {
			str.append(" ").append(strValue);
		}

		return str.toString();
	}

	/**
	 * The default name follows the destination as currently entered in the UI, not as stored in
	 * the model.
	 */
	@Override
	protected String getDefaultNameFromUI(){ return getDefaultName(getPaneDestination().getDestinationFromUI()); }

	@Override
	public List<String> getSupportedClassIDs() { return Arrays.asList("system.action.move"); }
}

/*
 * Setup pane for system.action.adPoint actions. It creates a ClientActionAdPointModel, adds no
 * controls of its own to the content pane and returns a fixed default name.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.scene.layout.Pane;

import se.obmevo.corbit.client.workflowcomponent.action.ClientActionAdPointModel;
import se.obmevo.corbit.common.AWorkflowActionModel;

public class ActionAdPointPane extends AActionSetupPane {

	@Override
	public AWorkflowActionModel createModel() {
		return new ClientActionAdPointModel();
	}
	
	/** {@inheritDoc} */
	@Override
	protected void fillContent(Pane pnlContent) {
	}

	@Override
	protected String getDefaultNameFromUI() {
		return "XXX TODO";
	}

	@Override
	public List<String> getSupportedClassIDs() {
		// This single class ID is the only one the pane reports as supported.
		return Arrays.asList("system.action.adPoint");
	}
}

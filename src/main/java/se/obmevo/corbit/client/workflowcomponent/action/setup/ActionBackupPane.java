/*
 * Setup pane for system.action.backup actions that shows only the name and description block and
 * the destination pane, which is expanded as soon as the content is filled. Its default name joins
 * the text for the key backup, " - " and the destination pane's own default name.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.scene.layout.Pane;

import se.obmevo.corbit.client.workflowcomponent.action.ClientActionBackupModel;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.util.TextUtil;

public class ActionBackupPane extends AActionSetupPane {
	
	@Override
	public AWorkflowActionModel createModel() {
		return new ClientActionBackupModel();
	}

	/** {@inheritDoc} */
	@Override
	protected void fillContent(Pane pnlContent) {
		pnlContent.getChildren().addAll(getNameAndDescription(), getPaneDestination());
		
		getPaneDestination().setExpanded(true);
	}

	@Override
	protected String getDefaultNameFromUI() {
		// String.valueOf turns a null lookup result into the text "null"; passing null straight to
		// the StringBuilder constructor would throw.
		return new StringBuilder(String.valueOf(TextUtil.get("backup")))
			.append(" - ").append(getPaneDestination().getDefaultNameFromUI()).toString();
	}
	
	/** {@inheritDoc} */
	@Override
	public List<String> getSupportedClassIDs() {
		return Arrays.asList("system.action.backup");
	}
}

/*
 * Setup pane for system.action.appleScript actions, where the script is edited in a MacroTextArea
 * created on first use. dataModelChanged copies the model's script into the area and
 * updateToDataModel writes it back; each then hands on to the parent for the shared source and
 * destination fields. Text edits reach the inherited invalidation listener, and the default name
 * is built from the start of the script.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.workflowcomponent.action.ClientActionAppleScriptModel;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.wcomponent.action.ActionAppleScriptModel;
import se.obmevo.fx.control.MacroTextArea;
import se.obmevo.util.TextUtil;

public class ActionAppleScriptPane extends AActionSetupPane {
	
	/** The MacroTextArea containing the script. */
	private MacroTextArea mtaScript;
	
	@Override
	public AWorkflowActionModel createModel() {
		return new ClientActionAppleScriptModel();
	}

	/** {@inheritDoc} */
	@Override
	protected void dataModelChanged(AWorkflowActionModel mod) {
		// Expects an ActionAppleScriptModel; any other model type throws ClassCastException at
		// this cast.
		getTextAreaScript().setText(((ActionAppleScriptModel) mod).getScript());
		
		super.dataModelChanged(mod);
	}

	/** {@inheritDoc} */
	@Override
	protected void fillContent(Pane pnlContent) {
		pnlContent.getChildren().addAll(getNameAndDescription(), getTextAreaScript());
		// getTextAreaScript returns the same instance just added, so this grow hint lets the
		// script area take the spare vertical space when the content pane is a VBox.
		VBox.setVgrow(getTextAreaScript(), Priority.ALWAYS);
	}

	@Override
	protected String getDefaultNameFromUI() {
		final StringBuilder str = new StringBuilder(TextUtil.get("actionType-appleScript"))
				.append(" ");
		String strScript = getTextAreaScript().getText();
		// Scripts over 20 characters are cut. For example, a 25-character script gives the type
		// text, a space, its first 20 characters and an ellipsis, while a 12-character script is
		// appended whole.
		if (strScript.length() > 20)
			str.append(strScript.substring(0, 20)).append("\u2026");
		else
			str.append(strScript);
		strScript = null;
		return str.toString();
	}

	/**
	 * Returns the MacroTextArea containing the script.
	 * @return The TextArea
	 */
	private MacroTextArea getTextAreaScript() {
		if (mtaScript == null) {
			// Built lazily so that fillContent, dataModelChanged and updateToDataModel all share
			// one area; it offers the full macro list from CorbitClientUtil.
			mtaScript = new MacroTextArea(CorbitClientUtil.getMacroListFull());
			mtaScript.setPromptText(TextUtil.get("prompt-script"));
			// Each text change notifies the parent's invalidation listener, so edits count as a
			// change of the pane.
			mtaScript.textProperty().addListener(getInvalidationListener());
			mtaScript.setMaxWidth(Double.MAX_VALUE);
		}
		return mtaScript;
	}
	
	/** {@inheritDoc} */
	@Override
	public List<String> getSupportedClassIDs() {
		return Arrays.asList("system.action.appleScript");
	}

	/**
	 * Stores the area's text as the model's script, then lets the parent save the shared fields;
	 * as in dataModelChanged, the model must be an ActionAppleScriptModel.
	 */
	@Override
	protected void updateToDataModel(AWorkflowActionModel mod) {
		((ActionAppleScriptModel) mod).setScript(getTextAreaScript().getText());
		
		super.updateToDataModel(mod);
	}
}

/*
 * Stores the script text in the model's "script" property and names the action by the AppleScript
 * class ID.
 */
package se.obmevo.corbit.common.wcomponent.action;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.CorbitConstants;

/**
 * AppleScript action: runs a script (macros rendered) on macOS.
 */
public class ActionAppleScriptModel extends AWorkflowActionModel {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_SCRIPT = "script";

	@Override
	public String getClassID() {
		return CorbitConstants.WCMP_ACTION_APPLE_SCRIPT;
	}

	public String getScript() {
		// Falls back to "" when no script is stored, so callers need no null check.
		return getModelProperty(P_SCRIPT, "");
	}

	public void setScript(String str) {
		setModelProperty(P_SCRIPT, str, false);
	}
}

/*
 * Holds a command line action's setup: the command as a text property and its parameters as a list
 * property of the model.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.CorbitConstants;

/**
 * Command line action: runs a command with its parameters (macros rendered).
 */
public class ActionCLIModel extends AWorkflowActionModel {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_COMMAND = "command";
	public static final String P_PARAMETER_LIST = "parameter-list";

	@Override
	public String getClassID() {
		return CorbitConstants.WCMP_ACTION_CLI;
	}

	public String getCommand() {
		return getModelProperty(P_COMMAND, "");
	}

	/**
	 * There is no setter for the parameters; they are read from the model's list under
	 * "parameter-list".
	 */
	public List<String> getParameters() {
		return getList(P_PARAMETER_LIST);
	}

	public void setCommand(String str) {
		setModelProperty(P_COMMAND, str, false);
	}
}

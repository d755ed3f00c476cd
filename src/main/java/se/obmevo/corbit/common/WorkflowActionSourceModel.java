package se.obmevo.corbit.common;

/**
 * The source setup of an action. Taken from an action, it reads and writes that action's model
 * properties; created on its own, it only carries the values until it is set on an action.
 */
public class WorkflowActionSourceModel {
	// Property persist names in the action

	public static final String P_SOURCE_TYPE = "actionSourceType";
	public static final String P_EXTERNAL_FILE_PATH = "actionSourceExternalFilePath";

	private AWorkflowActionModel maction;
	private WorkflowActionSourceType mtype = WorkflowActionSourceType.DEFAULT;
	private String mstrExternalFilePath = "";

	public WorkflowActionSourceModel() {
	}

	WorkflowActionSourceModel(AWorkflowActionModel action) {
		maction = action;
	}

	public String getExternalFilePath() {
		return maction == null ? mstrExternalFilePath : maction.getModelProperty(P_EXTERNAL_FILE_PATH, "");
	}

	public WorkflowActionSourceType getSourceType() {
		return maction == null ? mtype : WorkflowActionSourceType.parse(maction.getModelProperty(P_SOURCE_TYPE, ""));
	}

	public void setExternalFilePath(String strPath) {
		mstrExternalFilePath = strPath == null ? "" : strPath;
		if (maction != null) maction.setModelProperty(P_EXTERNAL_FILE_PATH, mstrExternalFilePath, false);
	}

	public void setSourceType(WorkflowActionSourceType type) {
		mtype = type == null ? WorkflowActionSourceType.DEFAULT : type;
		if (maction != null) maction.setModelProperty(P_SOURCE_TYPE, mtype.getValue(), false);
	}
}

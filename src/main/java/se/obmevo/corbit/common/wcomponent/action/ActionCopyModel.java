/*
 * Holds the copy action's three switches, create a link, skip when same and set the modification
 * time, each as "true" or "false" text.
 */
package se.obmevo.corbit.common.wcomponent.action;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.CorbitConstants;

/**
 * Copy action: copies the source file to the destination.
 */
public class ActionCopyModel extends AWorkflowActionModel {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_CREATE_LINK = "createLink";
	public static final String P_IGNORE_IF_SAME = "ignoreIfSame";
	public static final String P_SET_MODIFICATION_TIME = "setModificationTime";

	@Override
	public String getClassID() {
		return CorbitConstants.WCMP_ACTION_COPY;
	}

	public boolean isCreatingLink() {
		// Only the exact text "true" counts; a missing property, "TRUE" or any other text reads as
		// false.
		return "true".equals(getModelProperty(P_CREATE_LINK, "false"));
	}

	public boolean isIgnoreIfSame() {
		return "true".equals(getModelProperty(P_IGNORE_IF_SAME, "false"));
	}

	public boolean isSetModificationTime() {
		return "true".equals(getModelProperty(P_SET_MODIFICATION_TIME, "false"));
	}

	public void setCreateLink(boolean f) {
		setModelProperty(P_CREATE_LINK, f ? "true" : "false", false);
	}

	public void setIgnoreIfSame(boolean f) {
		setModelProperty(P_IGNORE_IF_SAME, f ? "true" : "false", false);
	}

	/**
	 * Stores the flag read by isSetModificationTime; it takes a boolean, not a time.
	 */
	public void setModificationTime(boolean f) {
		setModelProperty(P_SET_MODIFICATION_TIME, f ? "true" : "false", false);
	}
}

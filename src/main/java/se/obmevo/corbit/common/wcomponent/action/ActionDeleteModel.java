/*
 * Identifies the delete action by its class ID constant and adds no settings beyond those of the
 * inherited action model.
 */
package se.obmevo.corbit.common.wcomponent.action;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.CorbitConstants;

/**
 * Delete action: deletes the source file.
 */
public class ActionDeleteModel extends AWorkflowActionModel {
	private static final long serialVersionUID = 1L;

	@Override
	public String getClassID() {
		return CorbitConstants.WCMP_ACTION_DELETE;
	}
}

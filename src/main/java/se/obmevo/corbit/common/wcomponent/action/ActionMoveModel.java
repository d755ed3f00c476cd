package se.obmevo.corbit.common.wcomponent.action;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.CorbitConstants;

/**
 * Move action: moves the source file to the destination.
 */
public class ActionMoveModel extends AWorkflowActionModel {
	private static final long serialVersionUID = 1L;

	@Override
	public String getClassID() {
		return CorbitConstants.WCMP_ACTION_MOVE;
	}
}

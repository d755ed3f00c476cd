package se.obmevo.corbit.common.wcomponent.action;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.CorbitConstants;

/**
 * EmailMove action. Unfinished in this version: it keeps only the common action setup.
 */
public class ActionEmailMoveModel extends AWorkflowActionModel {
	private static final long serialVersionUID = 1L;

	@Override
	public String getClassID() {
		return CorbitConstants.WCMP_ACTION_EMAIL_MOVE;
	}
}

package se.obmevo.corbit.common.wcomponent.action;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.CorbitConstants;

/**
 * Backup action: copies the source file to the destination, keeping earlier copies.
 */
public class ActionBackupModel extends AWorkflowActionModel {
	private static final long serialVersionUID = 1L;

	@Override
	public String getClassID() {
		return CorbitConstants.WCMP_ACTION_BACKUP;
	}
}

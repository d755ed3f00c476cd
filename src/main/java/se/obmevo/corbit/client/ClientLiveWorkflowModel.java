/*
 * Live workflow model that finds its setup in the client's setup manager by VCID. Until the
 * manager has that setup, it falls back to one given through setTempSetupModel, which is dropped
 * once the manager's setup is found.
 */
package se.obmevo.corbit.client;

import se.obmevo.corbit.common.LiveWorkflowModel;
import se.obmevo.corbit.common.WorkflowSetupModel;

public class ClientLiveWorkflowModel extends LiveWorkflowModel {

	private static final long serialVersionUID = 1L;

	private transient WorkflowSetupModel mmodSetupTemp;

	@Override
	public WorkflowSetupModel getWorkflowSetupModel() {
		WorkflowSetupModel mod = CorbitClientUtil.getWorkflowSetupManager().getModelWithVCID(getVCID());
		if (mod == null) {
			mod = mmodSetupTemp;
		}
		else {
			mmodSetupTemp = null;
		}
		return mod;
	}
	
	public void setTempSetupModel(WorkflowSetupModel mod) {
		mmodSetupTemp = mod;
	}
}

/*
 * Client-side manager for workflow setup models, with all behaviour taken from
 * AClientModelManager.
 */
package se.obmevo.corbit.client.manager;

import se.obmevo.corbit.client.AClientModelManager;
import se.obmevo.corbit.common.WorkflowSetupModel;

public class ClientWorkflowSetupManager 
	extends AClientModelManager<WorkflowSetupModel> 
{

}

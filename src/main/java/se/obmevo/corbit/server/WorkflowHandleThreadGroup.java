package se.obmevo.corbit.server;

import java.util.logging.Level;

import se.obmevo.corbit.common.ILiveWorkflowModel;
import se.obmevo.core.LUtil;

/**
 * A ThreadGroup for catching uncaught exceptions in extended LThread.
 */
public class WorkflowHandleThreadGroup extends ThreadGroup
{
	/* constructors *******************************************************/
	public WorkflowHandleThreadGroup(ILiveWorkflowModel workflow)
	{
		// The workflow argument is unused. The group always sits under the application main thread
		// group.
		super((ThreadGroup)LUtil.get("App.mainThreadGroup"), "Workflow handle thread group");
	}
	
	/* public methods *****************************************************/
	// override to keep stack trace in thread
	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		// Only logs. Unlike the source thread group, the failed thread is not restarted.
		LUtil.log(Level.SEVERE, "Uncaught error in workflow handle thread: " + t, e);
	}
}

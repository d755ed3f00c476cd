/*
 * Logs every uncaught throwable from threads in this group at SEVERE, with its stack trace. When
 * the failing thread is a SourceThread, it asks the source utility to restart that source for its
 * workflow. A failure during the restart is logged here and not thrown further.
 */
package se.obmevo.corbit.server;

import java.util.logging.Level;

import se.obmevo.core.LUtil;

public class SourceThreadGroup extends ThreadGroup
{
	/* constructor ********************************************************/
	public SourceThreadGroup(ThreadGroup tgrp)
	{
		super(tgrp, "source thread group");
	}
	
	/* public methods *****************************************************/
	// override to keep stack trace in thread
	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		LUtil.log(Level.SEVERE, "Uncaught error (" + e.getClass() + ") in source thread: " + t + ": " + e.getMessage(), e);
		
		if(t instanceof SourceThread)
		{
			try
			{
				LUtil.log(Level.SEVERE, "Restarting source thread " + t);
				
				CorbitServer.getSourceUtil().restartSource(((SourceThread)t).getWorkflowVCID(), 
						((SourceThread)t).getSource());
			}
			catch(Exception ex)
			{
				LUtil.log(Level.SEVERE, "Error when trying to restart source thread (" + t + ")", ex);
			}
		}
	}
}

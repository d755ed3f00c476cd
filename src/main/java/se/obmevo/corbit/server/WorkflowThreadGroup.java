package se.obmevo.corbit.server;

import java.util.logging.Level;

import se.obmevo.core.LUtil;

/**
 * Thread group for workflow threads. Logs uncaught errors and interrupts the failing workflow thread.
 */
public class WorkflowThreadGroup extends ThreadGroup
{

	/**
	 * Constructor
	 *
	 * @param tgrp parent thread group
	 */
	public WorkflowThreadGroup(final ThreadGroup tgrp)
	{
		// Created with the given parent group; the name is fixed.
		super(tgrp,"workflow thread group");
	}

	@Override
	public void uncaughtException(final Thread t, final Throwable e)
	{
		LUtil.log(Level.SEVERE,"Uncaught error (" + e.getClass() + ") in workflow thread: " + t,e);
		// Only WorkflowThread instances are interrupted; any other thread in this group is just
		// logged.
		if (t instanceof WorkflowThread)
		{
			try
			{
				((WorkflowThread)t).interrupt();
			}
			catch (final Exception e2)
			{
				LUtil.log(Level.SEVERE,"Error when trying to interrupt workflow (" + ((WorkflowThread)t).getWorkflow() + ")",e2);
			}
		}
	}
}

package se.obmevo.corbit.server;

import java.util.Calendar;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;

import se.obmevo.LThread;
import se.obmevo.corbit.common.StationRunningState;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;
import se.obmevo.core.LUtil;
import se.obmevo.util.LogUtil;

/**
 * Thread that starts a live workflow, checks its queue until it is stopped, and then stops it.
 */
public class WorkflowThread
	extends LThread
{
	/**
	 * Creates a thread for a workflow live model
	 *
	 * @param workflow
	 */
	public WorkflowThread(final int iThreadID,final ServerLiveWorkflowModel workflow,
			final String strThreadClass)
	{
		// Save threads in workflow group
		super(iThreadID,workflow,strThreadClass,"Workflow " + workflow.getVCID() + " " + workflow.getName(),
				CorbitServerUtil.getServer().getStationThreadGroup());
		// Non-daemon, so the JVM does not exit while this thread runs and the final stopWorkflow
		// gets to wait for processing items.
		setDaemon(false);

		// Save key for the workflow (we don't want to lock any resources)
		mstrWorkflowVCID = workflow.getVCID();
	}

	/**
	 * Are there any delay compared to start of all workflows/queues
	 *
	 * @return
	 */
	public long getInitialDelay()
	{
		return mlStartupDelay;
	}

	/**
	 * Get the workflow/queue connected to this station thread.
	 *
	 * @return
	 */
	public ServerLiveWorkflowModel getWorkflow()
	{
		// The workflow is looked up by VCID on first use. A null result is not kept, so the next
		// call looks it up again.
		if (mworkflow == null)
		{
			mworkflow = CorbitServer.getLiveWorkflowManager().getDataWithVCID(getWorkflowVCID());
		}
		return mworkflow;
	}

	/**
	 * The datbase lookup key of the workflow (workflow is considered owned by station thread).
	 *
	 * @return
	 */
	private String getWorkflowVCID()
	{
		return mstrWorkflowVCID;
	}

	/**
	 * Pause the workflow
	 */
	public void pauseWorkflow()
	{
		// Log
		getWorkflow().log(Level.INFO,"Workflow paused");

		//Pause the queue, the host and other objects
		getWorkflow().doStop(StationRunningState.RESTARTS_STOPPING);
	}

	/**
	 * Resume the workflow
	 */
	public void resumeWorkflow()
	{
		// Log
		getWorkflow().log(Level.INFO,"Workflow resumes...");

		// Start all live objects
		getWorkflow().doStart();

		getWorkflow().log(Level.INFO,"Workflow resumed");
	}

	@Override
	public void runImpl()
	{
		// The finally block stops the workflow on every exit: license expiry, interrupt, or any
		// other Throwable.
		try
		{
			// Startup
			startWorkflow(getInitialDelay());

			// -------------------------------------------------------------
			// RUN

			// Waits for config changes OR for queue tick
			for (;;) // forever
			{
				// Before updating queue, we check license...
				if (!(CorbitServerUtil.getLicenseExpireDate()==null) &&
					Calendar.getInstance().getTime().after(CorbitServerUtil.getLicenseExpireDate()))
				{
					// A null expire date means no license check. Expiry is checked on each pass,
					// about every 300 ms.
					getWorkflow().log(Level.WARNING,"Workflow stops: license expired");
					break;
				}

				// Sleep shortly
				sleepAndCheck(300);

				// In that case, launch a thread
				if (getWorkflow().isQueueCheckWanted())
				{
					// Do the update async if ordred
					final Semaphore s = new Semaphore(0);
					// The update runs on its own thread, but this thread blocks on the semaphore
					// until it ends, so updates never overlap. Releasing in finally keeps acquire
					// from hanging if queueUpdate throws.
					new Thread(() -> {
						try {
							getWorkflow().queueUpdate();
						} finally {
							s.release();
						}
					}).start();

					// Wait for check to finish
					s.acquire();
				}
			} // End run
		}
		catch (final InterruptedException e)
		{
			// An interrupt is the normal way to end the run loop, so it is only logged at FINE.
			getWorkflow().log(Level.FINE,"Workflow interrupted",e);
		}
		catch (final Throwable th)
		{
			getWorkflow().log(Level.SEVERE,"Workflow error",th);
			LUtil.log(Level.SEVERE,"Workflow error",th);
		}
		finally
		{
			// Console and other objects
			stopWorkflow();
		}
	}

	/**
	 * Set the startup delay
	 *
	 * @param lDelay
	 */
	public void setInitialDelay(final long lDelay)
	{
		mlStartupDelay = lDelay;
	}

	/**
	 * Startup this workflow with all listeners, calls back etc.
	 *
	 * @throws InterruptedException
	 */
	private void startWorkflow(final long lStartupDelay) throws InterruptedException
	{
		final ServerLiveWorkflowModel workflow = getWorkflow();
		workflow.setRunningState(StationRunningState.STARTING);
		workflow.log(Level.FINE,"Workflow startup delay: ",lStartupDelay," ms");

		// Counts down in whole seconds, so the delay rounds up. For example, 2500 ms publishes
		// 2500, 1500 and 500 and sleeps about 3 s in all. A delay of zero or less starts at once.
		long i = lStartupDelay;
		while (i > 0)
		{
			workflow.setTimeToStart(i);
			try
			{
				sleepAndCheck(1000);
				i -= 1000;
			}
			catch (final InterruptedException e)
			{
				workflow.log(Level.SEVERE,"Workflow interrupted during startup",e);
				// Rethrown so the run loop is skipped. runImpl's finally still stops the workflow.
				throw e;
			}
		}

		// Start all live objects
		workflow.doStart();
	}

	/**
	 * Stop a workflow
	 */
	private void stopWorkflow()
	{
		CorbitServer.getLiveWorkflowManager().log(Level.FINER,"Stops workflow <b>" + getWorkflow().getName() + "</b>");

		// Stop all live objects
		getWorkflow().doStop(StationRunningState.STOPPING);

		// WAIT FOR PRODUCTION ITEMS TO BE COMPLETED
		try
		{
			// The STOPPED state is set even if waiting throws.
			waitForProcessingItems();
		}
		finally
		{
			// State
			getWorkflow().setRunningState(StationRunningState.STOPPED);
		}

		CorbitServer.getLiveWorkflowManager().log(Level.INFO,LogUtil.wrapCollapsible("Workflow <b>" + getWorkflow().getName() + "</b> is fully stopped",getWorkflow().toHTMLString(),null,"btn-warning"));
	}

	/**
	 * Wait for processing items to finish, max 10 seconds
	 */
	private void waitForProcessingItems()
	{
		// Log
		getWorkflow().log(Level.INFO,"Waits for " + getWorkflow().getProcessingCount() + " processing items...");

		// Try long wait
		long lLogTime = 0;
		final long lTime = 500;// Check
		// Any positive count gives 10000 ms. At 500 ms per check, 20 checks still pass, and the
		// 21st forces the kill, after about 10.5 s.
		long lTotalWait = Math.min(10000L,getWorkflow().getProcessingCount() * 10000L);// Wait at most 10 seconds
		while (getWorkflow().getProcessingCount() > 0)
		{
			// Wait
			try
			{
				Thread.sleep(lTime);
				lTotalWait -= lTime;
				// If running long, log anyway
				if (lTotalWait >= 0)
				{
					// Logs on the first check and then every 5000 ms, which is every 10 checks.
					if (lLogTime <= 0)
					{
						getWorkflow().log(Level.INFO,"Waits for all old processing items to finish before stopping the workflow... " + getWorkflow().getProcessingCount() + " items left");

						lLogTime = 5000;
					}
					lLogTime -= lTime;
				}
				// If running TOO long, force kill
				else
				{
					getWorkflow().log(Level.WARNING,"Forces kill on remaining processing items: #" + getWorkflow().getProcessingCount());
					try
					{
						// Kill items since we wait too long
						getWorkflow().forceProcessingToFinish();
					}
					catch (final Exception e)
					{
						// Let it go...
					}
					// Stops waiting after the forced kill, whatever count remains.
					break;
				}
			}
			catch (final InterruptedException e)
			{
				// Don't care
			}
		}
	}

	// Initial delay in the queue (not normally set)
	private long mlStartupDelay;

	/* VCID of the queue we are processing */
	private String mstrWorkflowVCID;

	// Cached workflow
	private ServerLiveWorkflowModel mworkflow;
}

/*
 * Runs one workflow on its own non-daemon thread in the server's station thread group. It waits
 * out an optional startup delay while publishing the remaining time, starts the workflow, then
 * wakes every minute and stops once the license expiry date has passed. However the loop ends,
 * through expiry, interruption or an error, the finally block stops the workflow. That block waits
 * a bounded time for items still processing, forces them to finish if needed, and resets the
 * workflow for close. pauseWorkflow and resumeWorkflow switch the running state without ending the
 * thread.
 */
package se.obmevo.corbit.core;

import com.bravea.util.LogUtil;

import java.util.Calendar;
import java.util.logging.Level;

import se.obmevo.LThread;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.StationRunningState;
import se.obmevo.corbit.service.util.CorbitServerUtil;
import se.obmevo.core.LUtil;

public class WorkflowThread extends LThread {
    private long mlStartupDelay;

    /**
     * The workflow is the thread's ID holder, which getWorkflow casts back. setDaemon(false) keeps
     * the JVM running while this thread is alive.
     */
    public WorkflowThread(int iThreadID, ServerWorkflowModel workflow, String strThreadClass) {
        super(iThreadID, workflow, strThreadClass, "Workflow " + workflow.getVCID() + " " + workflow.getName(), CorbitServerUtil.getServer().getStationThreadGroup());
        setDaemon(false);
    }

    public long getInitialDelay() {
        return mlStartupDelay;
    }

    public ServerWorkflowModel getWorkflow() {
        return (ServerWorkflowModel) getThreadIDHolder();
    }

    public void pauseWorkflow() {
        getWorkflow().log(Level.WARNING, "Workflow paused");
        getWorkflow().doStop(StationRunningState.RESTARTS_STOPPING);
    }

    public void resumeWorkflow() {
        getWorkflow().log(Level.WARNING, "Workflow resumes...");
        getWorkflow().doStart(StationRunningState.RUNNING);
        getWorkflow().log(Level.WARNING, "Workflow resumed");
    }

    public void runImpl() {
        try {
            startWorkflow(getInitialDelay());

            while (true) {
                // A null expiry date disables the check. Returning here still runs stopWorkflow in
                // finally.
                if (CorbitServerUtil.getLicenseExpireDate() != null && Calendar.getInstance().getTime().after(CorbitServerUtil.getLicenseExpireDate())) {
                    getWorkflow().log(Level.WARNING, "Workflow stops: license expired");
                    return;
                }
                sleepAndCheck(60000);

            }
        } catch (InterruptedException e) {
            // workflow was killed, shut down gracefully
        } catch (Throwable e) {
            getWorkflow().log(Level.SEVERE, "Workflow error", e);
            LUtil.log(Level.SEVERE, "Workflow error", e);
        } finally {
            stopWorkflow();
        }
    }

    /**
     * Must be set before the thread runs, since runImpl reads the delay once at start.
     */
    public void setInitialDelay(long lDelay) {
        mlStartupDelay = lDelay;
    }

    private void startWorkflow(long lStartupDelay) throws InterruptedException {
        getWorkflow().setRunningState(StationRunningState.STARTING);
        if (lStartupDelay > 0) {
            getWorkflow().log(Level.FINE, "Workflow startup delay: ", mlStartupDelay, " ms");
        }

        // Counts down in 1000 ms steps, so a delay of 2500 publishes 2500, 1500 and 500 and sleeps
        // 3 seconds in total.
        for (long i = lStartupDelay; i > 0; i -= 1000) {
            getWorkflow().setTimeToStart(i);
            sleepAndCheck(1000L);
        }
        StringBuffer strLog = new StringBuffer();
        strLog.append("<ol>");
        for (IWComponentModel cm : getWorkflow().getWorkflowMap().getWorkflowItems()) {
            strLog.append("<li>").append(cm.toHTMLString());
        }
        strLog.append("</ol>");

        CorbitServer.getWorkflowManager().log(Level.INFO, new StringBuilder("Starts workflow <b>").append(getWorkflow().getName()).append("</b>").toString());
        strLog = null;
        getWorkflow().doStart(StationRunningState.RUNNING);

    }

    private void stopWorkflow() {
        // sets status to stopping.
        CorbitServer.getWorkflowManager().log(
                Level.INFO,
                LogUtil.wrapCollapsible("Stops workflow <b>" + getWorkflow().getName() + "</b>", getWorkflow().toHTMLString(), null, "btn-warning"));

        getWorkflow().doStop(StationRunningState.STOPPING);

        // If there are processing items we don't want to close down immediately
        waitForProcessingItems();

        // sets workflowstatus to stopped
        getWorkflow().log(Level.INFO, "Workflow is complete, sets status 'stopped'");
        getWorkflow().resetForClose();
    }

    private void waitForProcessingItems() {
        getWorkflow().log(Level.INFO, "Waits for " + getWorkflow().getProcessingCount() + " processing items...");
        long lLogTime = 0;
        long lTime = 50;
        // The budget is computed once, from the count at entry: 2 items give 20000 ms, and 3 or
        // more give the 30000 ms cap.
        long lTotalWait = Math.min(30000L, getWorkflow().getProcessingCount() * 10000L); // allow 10 seconds per item, but max 30 seconds
        while (getWorkflow().getProcessingCount() > 0) {
            try {
                // An interrupted sleep skips the budget subtraction below, so it does not count
                // toward the wait.
                Thread.sleep(lTime);
                lTotalWait -= lTime;
                // Fires once the budget is overdrawn, one poll after it reaches zero. Forcing the
                // remaining items to finish and breaking lets stopWorkflow go on to resetForClose.
                if (lTotalWait < 0) {
                    // something has gone wrong with the processing items, just forcefully remove them
                    getWorkflow().log(Level.WARNING, "Forces kill on remaining processing items: #" + getWorkflow().getProcessingCount());
                    getWorkflow().forceProcessingToFinish();
                    break;
                }
                // lLogTime starts at 0, so the first poll logs; after that, a log line comes every
                // 5000 ms of polling.
                if (lLogTime <= 0) {
                    getWorkflow().log(
                            Level.INFO,
                            "Waits for all old processing items to finish before stopping the workflow... "
                                    + getWorkflow().getProcessingCount()
                                    + " items left");
                    lLogTime = 5000;
                }
                lLogTime -= lTime;
            } catch (InterruptedException e) {
                // just continue;
            }
        }
    }
}

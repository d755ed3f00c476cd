/*
 * Keeps the server's workflow models in step with the database workflow handler, loading, saving
 * and deleting them through the DB server, and drives each workflow's thread around those changes.
 * On change, a workflow that is starting or running is paused before the save. If the save throws,
 * the paused thread is resumed; if it succeeds, a restart is queued on the Swing event thread.
 * Newly added workflows are first deactivated and logged. After a short pause on a separate
 * thread, those set to auto activate are activated. All start, resume and stop requests go through
 * setWorkflowRunning, which holds the dataModels lock.
 */
package se.obmevo.corbit.core.manager;

import com.bravea.util.LogUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.SwingUtilities;
import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.StationRunningState;
import se.obmevo.corbit.core.CorbitServer;
import se.obmevo.corbit.core.ServerWorkflowModel;

public class ServerWorkflowManager extends AServerManager<ServerWorkflowModel>
{
	@Override
	public ServerWorkflowModel change(ServerWorkflowModel mod, String strUserVCID) throws SQLException,
		TransformerException, IOException
	{
		ServerWorkflowModel modCurrent = mod;
		ServerWorkflowModel modSaved = mod;
		// restart workflow that is running...
		boolean fStartAfterUpdate = false;
		// The held model with the same VCID decides whether a pause is needed, because mod may be
		// a separate copy whose thread is not the one running.
		modCurrent = getDataWithVCID(mod.getVCID());
		if (modCurrent != null)
		{
			// A held model counts as live when STARTING or RUNNING; when no model is held, only
			// mod being RUNNING triggers a pause.
			if ((modCurrent.getRunningState() == StationRunningState.STARTING) ||
				(modCurrent.getRunningState() == StationRunningState.RUNNING))
			{
				fStartAfterUpdate = true;
				modCurrent.getWorkflowThread().pauseWorkflow();
			} 
		}
		else if (mod.getRunningState() == StationRunningState.RUNNING)
		{
			fStartAfterUpdate = true;
			mod.getWorkflowThread().pauseWorkflow();
		}
		// fSaved turns true only once super.change returns. The finally block therefore resumes
		// the paused thread only when the save threw, and the exception still propagates.
		boolean fSaved = false;
		try
		{
			modSaved = super.change(mod, strUserVCID);
			fSaved = true;
		}
		finally
		{
			if (fSaved == false && fStartAfterUpdate == true)
			{
				(modCurrent != null ? modCurrent : mod).getWorkflowThread().resumeWorkflow();
			}
		}
		// The restart uses the saved model's VCID with delay 0. setWorkflowRunning then resumes a
		// live thread in RESTARTS_STOPPING, or calls setActive otherwise.
		if (fStartAfterUpdate == true)
		{
			final String strVCID = modSaved.getVCID();
			SwingUtilities.invokeLater(new Runnable(){public void run(){setWorkflowRunning(strVCID, true, 0);}});
		}
		return modSaved;
	}
	
	/* (non-Javadoc)
	 * @see se.obmevo.corbit.core.manager.AServerManager#getManagerName()
	 */
	@Override
	protected String getManagerName()
	{
		return "workflow";
	}
	
	/* (non-Javadoc)
	 * @see se.obmevo.corbit.core.manager.AServerManager#itemsAdded(java.util.List)
	 */
	@Override
	protected void itemsAdded(List<? extends ServerWorkflowModel> lstData)
	{
		super.itemsAdded(lstData);
		StringBuffer strLog = new StringBuffer();
		// Filled only inside the loop below, before the activation thread starts, and read only by
		// that thread.
		final Map<String, Long> mapStart = new HashMap<String, Long>();
		for (ServerWorkflowModel workflow:lstData)
		{
			// One buffer is reused for every workflow and cleared so each log entry holds only its
			// own text.
			strLog.setLength(0);
			workflow.setServerInitiated();
			workflow.setProcessingCount(0);
			// workflows are deactivated from the beginning
			workflow.setActive(false, 0);
			
			// log auto activate
			if (workflow.isAutoActivate() == true)
			{
				// Above 100000 ms the auto start is skipped. Above 10000 ms the delay is used as
				// set, and 10000 or less, zero included, becomes 3000. For example, 50000 gives a
				// 50000 ms delay, 5000 gives 3000, and 200000 gives no activation.
				if (workflow.getTempStartupDelay() > 100000)
				{
					strLog.append("<div>The workflow was set to auto activate but the temporary delay was set to stop this activation</div>");
				}
				else
				{
					long lDelay = workflow.getTempStartupDelay() > 10000 ? workflow.getTempStartupDelay():3000;
					strLog.append(new StringBuilder("<div>The workflow was set to auto activate, activation delay is set to ").append(lDelay).append(" ms</div>").toString());
					mapStart.put(workflow.getVCID(), lDelay);
				}
				// The temporary delay is cleared once read, whether or not an activation was
				// scheduled.
				workflow.setTempStartupDelay(0);
			}
			else
			{
				strLog.append("<div>The workflow was not set to auto activate</div>");
			}

			getDelegate().log(Level.INFO, LogUtil.wrapCollapsible(
				new StringBuilder("Adds workflow <b>").append(workflow.getName()).append("</b>").toString(), 
				new StringBuilder(String.valueOf(workflow.toHTMLString())).append(strLog.toString()).toString(), null, 
				"btn-outline-primary"));
		}
		
		// activate workflows (need to wait with this untill ALL workflows in station are
		// loaded and added, else some components might not be ready)
		new Thread(new Runnable(){
			public void run()
			{
				// An interruption of the 200 ms wait is ignored and the activations still run.
				try
				{
					// wait briefly (make sure all threads from call above are running)
					Thread.sleep(200);
				}
				catch (Exception e)
				{
					// do nothing...
				}
				for (String strKey:mapStart.keySet())
				{
					// Each auto-activate workflow gets its own delay from the map, passed on to
					// setActive.
					CorbitServer.getWorkflowManager().setWorkflowRunning(strKey, true, mapStart.get(strKey));
				}
			}
		}).start();
	}
	
	@Override
	protected List<ServerWorkflowModel> loadFromBackend() throws IOException
	{
		return CorbitServer.getDBServer().getHandlerWorkflow().getItems(null, null, true);
	}

	@Override
	protected void removeFromBackend(ServerWorkflowModel mod, String strUserVCID)
		throws SQLException, TransformerException, IOException
	{
		CorbitServer.getDBServer().getHandlerWorkflow().deleteItem(mod.getVCID(), strUserVCID);
	}

	@Override
	protected ServerWorkflowModel saveToBackend(ServerWorkflowModel mod, String strUserVCID)
		throws SQLException, TransformerException, IOException
	{
		return CorbitServer.getDBServer().getHandlerWorkflow().saveItem(mod, strUserVCID);
	}

	public ServerWorkflowModel setWorkflowRunning(String strVCID, boolean fRun, long iDelay)
	{
		ServerWorkflowModel mod = null;
        // Lookup and state change happen under the dataModels lock, so other code holding that
        // lock cannot interleave with them.
        synchronized (dataModels()) 
        {
	        mod = getDataWithVCID(strVCID);
		    // An unknown VCID does nothing, and null is returned.
		    if (mod != null)
		    {
		    	if (fRun == true)
		    	{
		    		// workflow alive and marked as pause
		    		// workflow thread might be stopping...
		    		if (mod.getWorkflowThread().isAlive() == true && 
		    			mod.getRunningState() == StationRunningState.RESTARTS_STOPPING)
		    		{
		    			getDelegate().log(Level.INFO, LogUtil.wrapCollapsible(
		    					new StringBuilder("Resumes workflow ").append(mod.getName()).toString(), 
		    					mod.toHTMLString(), null,
		    					"btn-outline-success"));
		    			mod.getWorkflowThread().resumeWorkflow();
		    		}
		    		else
		    		{
				    	getDelegate().log(Level.INFO, LogUtil.wrapCollapsible(
				    			new StringBuilder("Activates workflow ").append(mod.getName()).toString(), 
				    			mod.toHTMLString(), null,
				    			"btn-outline-success"));
		    			mod.setActive(true, iDelay);
		    		}
		    	}
		    	else
		    	{
			    	getDelegate().log(Level.INFO, LogUtil.wrapCollapsible("Deactivates workflow", 
			    			mod.toHTMLString(), null,
			    			"btn-outline-warning"));
			    	mod.setActive(false, 0);
		    	}
		    }
        }
	    // Returns the model that was acted on, or null when none matched.
	    return mod;
	}
}

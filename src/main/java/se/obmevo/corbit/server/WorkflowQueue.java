/*
 * Keeps one workflow's set of active handlers (handling, queued or suspended), loads it from the
 * handler manager when constructed, and then keeps it current through cache and status-change
 * callbacks. Every change to the set, except during the initial load, asks the workflow for a
 * queue check. queueUpdate counts handlers by status, publishes the counts to the workflow and
 * starts queued handlers up to the workflow's concurrency limit. Running handlers live in
 * HandleThread instances kept in a list; removing a handler interrupts its thread, and a thread
 * that ends removes itself and asks for another queue check. The handler set and the thread list
 * each serve as their own lock.
 */
package se.obmevo.corbit.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;

import se.obmevo.IItemWrapper;
import se.obmevo.LThread;
import se.obmevo.ThreadIDHolder;
import se.obmevo.corbit.common.HandlerComparison;
import se.obmevo.corbit.common.HandlingAbruptedReason;
import se.obmevo.corbit.common.HandlingEvent;
import se.obmevo.corbit.common.HandlingEventType;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.HandlingStatus;
import se.obmevo.corbit.server.manager.CacheListener;
import se.obmevo.corbit.server.manager.HandlerStatusChangeListener;

public class WorkflowQueue implements CacheListener<ServerHandlingModel>, ThreadIDHolder, HandlerStatusChangeListener
{
	/* constructor ********************************************************/
	public WorkflowQueue(ServerLiveWorkflowModel workflow)
	{
		// Set first, because reloadQueue logs and that resolves the workflow through this VCID.
		mstrWorkflowVCID = workflow.getVCID();
		
		// While mfInit is true, the set listener makes no queue-check request, so filling the set
		// here triggers none.
		mfInit = true;
		reloadQueue();
		mfInit = false;

		// Listeners are registered only after the load, so no callback reaches this queue before
		// its set is filled.
		CorbitServer.getHandlerManager().addCacheListener(this);
		CorbitServer.getHandlerManager().addHandlerStatusChangeListener(this);
	}
	
	/* public methods *****************************************************/
	private void addHandler(ServerHandlingModel handler)
	{
		synchronized(getHandlers())
		{
			// Adding a handler that is already present (by its equals) changes nothing and fires
			// no set change event.
			getHandlers().add(handler);
		}
	}
	@Override
	public void cacheItemChanged(ServerHandlingModel handler)
	{
		synchronized(getHandlers())
		{
			// Adds only a handler that is not yet present, belongs to this workflow and has an
			// active status; leaving active status is handled by handlerStatusChange, not here.
			if(!getHandlers().contains(handler) && handler.getWorkflowVCID().equals(getWorkflowVCID()) && Arrays.asList(
					new HandlingStatus[]{HandlingStatus.HANDLING, HandlingStatus.QUEUED, HandlingStatus.SUSPENDED}).
					contains(handler.getStatus()))
			{
				addHandler(handler);
			}
		}
	}
	@Override
	public void cacheItemRemoved(ServerHandlingModel handler)
	{
		if(handler.getWorkflowVCID().equals(getWorkflowVCID()))
		{
			// removeHandler also interrupts any thread still running this handler.
			removeHandler(handler);
		}
	}
	private void checkWeakReference(List<? extends HandlingModel> lstHandlersToCheck)
	{
	}
	public void clear()
	{
		synchronized(getHandlers())
		{
			log(Level.INFO, "Clears all queued and processing handlers (#" + getHandlers().size() + ")");
			// Iterates a copy because removeHandler changes the set; the set lock is reentrant, so
			// the nested synchronized blocks in removeHandler do not block.
			List<ServerHandlingModel> lstHandler = new ArrayList<>(getHandlers());
			for(ServerHandlingModel handler : lstHandler)
			{
				removeHandler(handler);
				// Each handler gets a WORKFLOW_NOT_RUNNING abrupt event and is then closed as
				// HANDLED_ABRUPTED.
				handler.addHandlingEvent(new HandlingEvent(System.currentTimeMillis(), handler.getSourceObject(), 
						HandlingEventType.HANDLING_ABRUPTED, null, "", HandlingAbruptedReason.WORKFLOW_NOT_RUNNING.getValue()));
				CorbitServer.getHandlerManager().closeHandler(handler, HandlingStatus.HANDLED_ABRUPTED, false);
			}
			getHandlers().clear();
		}
	}
	public void forceQuitHandlerThreads()
	{
		synchronized(getHandlers())
		{
			log(Level.INFO, "Force quits all processing handlers");
			List<ServerHandlingModel> lstHandler = new ArrayList<>(getHandlers());
			for(ServerHandlingModel handler : lstHandler)
			{
				// Only handlers that are running are ended; queued and suspended ones stay in the
				// set.
				if(handler.getStatus() == HandlingStatus.HANDLING)
				{
					removeHandler(handler);
					handler.addHandlingEvent(new HandlingEvent(System.currentTimeMillis(), handler.getSourceObject(), 
							HandlingEventType.HANDLING_ABRUPTED, null, "", HandlingAbruptedReason.WORKFLOW_NOT_RUNNING.getValue()));
					CorbitServer.getHandlerManager().closeHandler(handler, HandlingStatus.HANDLED_ABRUPTED, false);
				}
			}
		}
	}
	
	@Override
	public int getCurrentThreadID(String strThreadClass)
	{
		// Any other key also yields 0, the same id the handler key gets.
		int iID = 0;
		if(THREAD_HANDLER_KEY.equals(strThreadClass))
		{
			iID = THREAD_ID_HANDLER;
		}
		return iID;
	};
	public String getHandlerName(HandlingModel handler)
	{
		// Picks the first item present, in this order: file name, FTP file name, email "sender -
		// subject", asset file name; otherwise the model's own name is kept.
		String strName = handler.getName();
		if(handler.getFile() != null)
		{
			strName = handler.getFile().getFileName();
		}
		else if(handler.getFTPFile() != null)
		{
			strName = handler.getFTPFile().getFileName();
		}
		else if(handler.getEmail() != null)
		{
			strName = handler.getEmail().getFromAddress() + " - " + handler.getEmail().getSubject();
		}
		else if(handler.getAsset() != null)
		{
			strName = handler.getAsset().getFileName();
		}
		return strName;
	}
	private ObservableSet<ServerHandlingModel> getHandlers()
	{
		// Created on first use; every lookup of the set goes through here, so the listener is
		// attached before anything is added.
		if(mlstAll == null)
		{
			mlstAll = FXCollections.observableSet();
			mlstAll.addListener(new SetChangeListener<ServerHandlingModel>()
			{
				@Override
				public void onChanged(Change<? extends ServerHandlingModel> c)
				{
					// Each change holds one element, so it is either an addition or a removal; a
					// removal interrupts that handler's thread.
					if(c.wasAdded())
					{
						checkWeakReference(Arrays.asList(c.getElementAdded()));
					}
					else if(c.wasRemoved())
					{
						removeHandlingThread(c.getElementRemoved());
					}
					// no queue check wanted while the queue is reloading
					if(!mfInit)
					{
						getWorkflow().setQueueCheckWanted();
					}
				}
			});
		}
		return mlstAll;
	}
	private List<HandleThread> getHandlerThreads()
	{
		if(mlstHandleThread == null)
		{
			mlstHandleThread = new ArrayList<>();
		}
		return mlstHandleThread;
	}
	public List<ServerHandlingModel> getQueue(List<HandlingStatus> lstStatus)
	{
		List<ServerHandlingModel> lst = new ArrayList<>();
		synchronized(getHandlers())
		{
			for(ServerHandlingModel handler : getHandlers())
			{
				// A null or empty status list returns every handler. Otherwise the status is read
				// from the cached, current copy, while the set's own instance is what gets
				// returned; e.g. [QUEUED] returns only handlers whose cached copy is queued.
				if(lstStatus != null && !lstStatus.isEmpty() && !lstStatus.contains(getUpdatedHandler(handler).getStatus()))
				{
					continue;
				}
				lst.add(handler);
			}
		}
		return lst;
	}
	private ServerHandlingModel getUpdatedHandler(ServerHandlingModel handler)
	{
		// The set may hold an older instance; the manager's cache supplies the current one.
		return CorbitServer.getHandlerManager().getItemFromCache(handler);
	}
	private ServerLiveWorkflowModel getWorkflow()
	{
		if(mworkflow == null)
		{
			// Resolved lazily and kept; if the manager has no workflow for this VCID, the lookup
			// is tried again on the next call.
			mworkflow = CorbitServer.getLiveWorkflowManager().getDataWithVCID(getWorkflowVCID());
		}
		return mworkflow;
	}
	private String getWorkflowVCID()
	{
		return mstrWorkflowVCID;
	}
	@Override
	public void handlerStatusChange(ServerHandlingModel handler, HandlingStatus statusOld, HandlingStatus statusNew)
	{
		if(handler.getWorkflowVCID().equals(getWorkflowVCID()))
		{
			// Moving into an active status adds the handler (no change if already present); any
			// other new status removes it and interrupts its thread.
			if(Arrays.asList(new HandlingStatus[]{HandlingStatus.HANDLING, HandlingStatus.QUEUED, HandlingStatus.SUSPENDED}).
					contains(statusNew))
			{
				synchronized(getHandlers())
				{
					addHandler(handler);
				}
			}
			else
			{
				removeHandler(handler);
			}
		}
	}
	public boolean isInQueue(IItemWrapper obj, String strSourceVCID, boolean fRigidSearch)
	{
		boolean fInQueue = false;
		HandlerComparison compare = HandlerComparison.EQUAL;
		synchronized(getHandlers())
		{
			// Scans a copy taken under the lock, so setSourceObject calls on queued handlers do
			// not run against the live set.
			List<ServerHandlingModel> lstQueue = new ArrayList<>(getHandlers());
			if(lstQueue != null)
			{
				try
				{
					for(HandlingModel handler : lstQueue)
					{
						compare = handler.compareWorkflowObject(obj, false);
						// An exact match counts as queued and changes nothing.
						if(compare == HandlerComparison.EQUAL || compare == HandlerComparison.EQUAL_NOT_WEAK)
						{
							fInQueue = true;
							break;
						}
						else if(compare == HandlerComparison.MOD_TIME_DIFF || compare == HandlerComparison.MOD_TIME_DIFF_NOT_WEAK 
								|| compare == HandlerComparison.EQUAL_NOT_WEAK)
						{
							// a slave file appear with another modification time
							// so its merely the modification time that differs
							// a file can stay the slave file for a while since the master
							// file must be saved
							// this can also occur with email
							// we substitute the file with this one
							// note file dates needs to be update
							// to keep integrity with the queued file
							handler.setSourceObject(obj);
							// The result of the comparison ends up in compare, which only affects
							// this local variable.
							if(compare != HandlerComparison.MOD_TIME_DIFF_NOT_WEAK)
							{
								compare = HandlerComparison.EQUAL_NOT_WEAK;
							}
							fInQueue = true;
							break;
						}
					}
				}
				catch(Exception e)
				{
					// just for the unlikely event that one
					// HandlingModel is not intact, won't
					// propagate error any further
					log(Level.SEVERE, "Error while looking in queue for item", e);
				}
			}
		}
		// Stays false when nothing matches or when a comparison throws before a match.
		return fInQueue;
	}
	private void log(Level level, String strMessage)
	{
		log(level, strMessage, null);
	}
	private void log(Level level, String strMessage, Throwable e)
	{
		// All logging goes to the workflow's log, so it needs the workflow to resolve by VCID.
		getWorkflow().log(level, strMessage, e);
	}
	
	public void queueUpdate()
	{
		// Counts handlers while holding the set lock, then starts handlers after the lock is
		// released.
		int iMaxConcurrent = getWorkflow().getWorkflowSetupModel().getMaxConcurrentHandling();
		List<ServerHandlingModel> lstAll;
		List<ServerHandlingModel> lstQueue = new ArrayList<>();
		int iSuspended = 0;
		int iProcessing = 0;
		ServerHandlingModel handler = null;
		Map<HandlingStatus, Integer> mapCount = new HashMap<>();
		synchronized(getHandlers())
		{
			lstAll = new ArrayList<>(getHandlers());
			for(ServerHandlingModel handlerAll : lstAll)
			{
				handler = CorbitServer.getHandlerManager().getItemFromCache(handlerAll);
				
				// Handlers that are closing down are left out of every count and are never
				// started.
				if(handler.isClosingDown())
				{
					continue;
				}
				if(mapCount.containsKey(handler.getStatus()))
				{
					mapCount.put(handler.getStatus(), mapCount.get(handler.getStatus()) + 1);
				}
				else
				{
					mapCount.put(handler.getStatus(), 1);
				}
				if(handler.getStatus() == HandlingStatus.QUEUED)
				{
					lstQueue.add(handler);
				}
				if(handler.getStatus() == HandlingStatus.HANDLING)
				{
					iProcessing++;
				}
				if(handler.getStatus() == HandlingStatus.SUSPENDED)
				{
					iSuspended++;
				}
			}
		}

		// Counts in this log and in setQueueAndProcessing come from the cached copies, not from
		// the set's instances.
		log(Level.FINER, "### Queue update, processing: " + iProcessing + ", queued: " + lstQueue.size() + ", max concurrent: "+ iMaxConcurrent);

		// we've collected all handlers and counted how many
		// are queue'ed from all available
		getWorkflow().setQueueAndProcessing(lstQueue.size(), iProcessing, iSuspended);
		
		// Now time to check what should be started if anything
		// first work out how many can be started
		
		int iStartableCount = Math.min(iMaxConcurrent - iProcessing, lstQueue.size());
		
		// The number startable is min(max concurrent minus processing, queued): with max 4, 3
		// processing and 5 queued, one is started; with more processing than the max, the number
		// is negative and nothing starts.
		if(iStartableCount > 0 && getWorkflow().isRunning())
		{
			for(ServerHandlingModel handlerQueued : lstQueue)
			{
				try
				{
					// The status is checked again against the cache, since it may have changed
					// after the counting pass.
					handler = CorbitServer.getHandlerManager().getItemFromCache(handlerQueued);
					// on the off-chance that a handler object already
					// is being handled but the queue info isn't updated
					if(handler.getStatus() == HandlingStatus.QUEUED)
					{
						// we directly adjust queue information
						// to prevent new handlers being started
						// on the beck of an unupdated queue
						getWorkflow().setQueueAndProcessing(getWorkflow().getQueueCount() - 1, getWorkflow().getProcessingCount() + 1, -1);
						CorbitServer.getHandlerManager().startHandler(handler, getWorkflow());
						// Only successful starts reduce the count; if startHandler throws, the
						// error is logged and the next queued handler is tried.
						if(--iStartableCount == 0)
						{
							break;
						}
					}
				}
				catch(Throwable e)
				{
					log(Level.SEVERE, "Error when starting queued handler " + handler, e);
				}
			}
		}
	}

	private void reloadQueue()
	{
		log(Level.FINE, "Loads queue from backend");
		synchronized(getHandlers())
		{
			// Rebuilds the set from the manager, asking only for this workflow's queued, suspended
			// and handling items.
			getHandlers().clear();
			
			List<ServerHandlingModel> lstHandler = CorbitServer.getHandlerManager().getItems(
					null, 
					getWorkflowVCID(), 
					null, 
					Arrays.asList(new HandlingStatus[]{HandlingStatus.QUEUED, HandlingStatus.SUSPENDED, HandlingStatus.HANDLING}), 
					-1, 
					CorbitServer.getLiveWorkflowManager().getLogger());

			log(Level.FINE, "Loaded " + lstHandler.size() + " items for queue, performs check");
	
			for(ServerHandlingModel handler : lstHandler)
			{
				// A handler with no source, or whose source no longer has its item, gets a
				// SOURCE_NOT_PRESENT abrupt event and is closed. Every other handler is set to
				// QUEUED, including ones that were handling or suspended, so queueUpdate starts
				// them again.
				if(handler.getSource() == null)
				{
					log(Level.WARNING, "The source for handler <b>" + handler.getObjectID() + "</b> was not found, handler will be closed");
					// should not occur, but with this check we close it down
					// since it can be done since this handling i intended to occur now
					// at workflow start because its existing in queue.
					// Cannot be helped, just happens now and again
					handler.addHandlingEvent(new HandlingEvent(System.currentTimeMillis(), handler.getSourceObject(), 
							HandlingEventType.HANDLING_ABRUPTED, null, "", HandlingAbruptedReason.SOURCE_NOT_PRESENT.getValue()));
					CorbitServer.getHandlerManager().closeHandler(handler, HandlingStatus.HANDLED_ABRUPTED, false);
				}
				else if(!handler.getSource().sourceItemExists(handler.getSourceObject()))
				{
					log(Level.FINE, "The source item for handler <b>" + handler.getObjectID() + "</b> was not found, will close all handling");
					// source file no longer in handling
					handler.addHandlingEvent(new HandlingEvent(System.currentTimeMillis(), handler.getSourceObject(), 
							HandlingEventType.HANDLING_ABRUPTED, null, "", HandlingAbruptedReason.SOURCE_NOT_PRESENT.getValue()));
					CorbitServer.getHandlerManager().closeHandler(handler, HandlingStatus.HANDLED_ABRUPTED, false);
				}
				else
				{
					handler.setStatus(HandlingStatus.QUEUED);
					addHandler(handler);
				}
			}
		}
	}

	public void removeHandler(HandlingModel handler)
	{
		// The thread is interrupted before the handler leaves the set; the set listener then calls
		// removeHandlingThread again, and that second call finds no thread.
		removeHandlingThread(handler);
		synchronized(getHandlers())
		{
			getHandlers().remove(handler);
		}
	}
	public void removeHandlingThread(HandlingModel handler)
	{
		// The loop stops straight after removing the thread, so the list is never iterated after a
		// change.
		synchronized(getHandlerThreads())
		{
			for(HandleThread thr : getHandlerThreads())
			{
				if(thr.getHandler().equals(handler))
				{
					// Interrupts the thread and drops it from the list at once, without waiting
					// for it to end.
					thr.interrupt();
					getHandlerThreads().remove(thr);
					break;
				}
			}
		}
	}
	public void startHandlerThread(ServerHandlingModel handler)
	{
		synchronized(getHandlerThreads())
		{
			// Allows at most one thread per handler, by equals; a second request is logged and
			// ignored.
			for(HandleThread thr : getHandlerThreads())
			{
				if(thr.getHandler().equals(handler))
				{
					log(Level.SEVERE, "Handler was about to be started but we already have this as thread, this should not happen", new IOException("Strange"));
					return;
				}
			}
			// The thread gets this queue as its id holder and the "handler" key, so
			// getCurrentThreadID returns THREAD_ID_HANDLER for it.
			HandleThread newThread = new HandleThread(THREAD_ID_HANDLER, this, THREAD_HANDLER_KEY, handler);
			getHandlerThreads().add(newThread);
			log(Level.FINE, "### Starts handler thread for " + handler.getName());
			// Started while the list lock is held; the thread's finally block also takes this
			// lock, so its removal waits until this method returns.
			newThread.start();
		}
	}
	
	/* inner classes ******************************************************/
	public class HandleThread extends LThread
	{
		/* constructor *****************************************************/
		public HandleThread(int iThreadID, WorkflowQueue queue, String strThreadClass, ServerHandlingModel handler)
		{
			super(iThreadID, queue, strThreadClass, "Handler " + handler.getObjectID());
			mhandler = handler;
		}
		
		/* public methods **************************************************/
		public ServerHandlingModel getHandler()
		{
			return mhandler;
		}
		
		@Override
		public void runImpl()
		{
			IItemWrapper objHandle = null;
			
			// Works on the current cached model and asks its source for a fresh item by the
			// detected UID; a null item closes the handling as abrupted with reason UNKNOWN.
			ServerHandlingModel handler = getUpdatedHandler(getHandler());
			
			objHandle = ((ServerSource)handler.getSource()).updateItemForHandling(handler.getSourceDetectedItemUID(), handler.getSourceObject());

			if(objHandle == null)
			{
				handler.log(Level.INFO, "<div class=\"warning\">Handling will not start, " +
				"the source for this handling item is not found</div>");
				
				WorkflowQueue.this.log(Level.FINE, "The source item for handler <b>" + handler.getObjectID() + "</b> was not recognized by the source, will close all handling");
				// source file no longer in handling
				handler.addHandlingEvent(new HandlingEvent(System.currentTimeMillis(), handler.getSourceObject(), 
						HandlingEventType.HANDLING_ABRUPTED, null, "", HandlingAbruptedReason.UNKNOWN.getValue()));
				CorbitServer.getHandlerManager().closeHandler(handler, HandlingStatus.HANDLED_ABRUPTED, false);
			}
			else
			{
				try
				{
					// set handle object
					handler.setSourceObject(objHandle);

					// to allow other items to settle
					sleepAndCheck(20);
				
					// no choice here, we must handle the file by start node (or queue model)
					handler.getEmail();
					
					// An empty queue means the handling has not begun, so it starts at the
					// workflow's start; otherwise it resumes from the suspended point.
					if(handler.getAllQueue().isEmpty())
					{
						handler.log(Level.FINER, "Handling is starting from source");
						WorkflowNavigator.startHandle(handler);
					}
					else
					{
						handler.log(Level.FINER, "Handling is continuing from latest point");
						WorkflowNavigator.handleFromSuspension(handler);
					}
				}
				catch(InterruptedException e)
				{
				}
				finally
				{
					WorkflowQueue.this.log(Level.FINE, "### Ends handler thread for " + handler.getName());
					// Leaves the thread list so a new thread can be started for the same handler,
					// and the queue check may then fill the freed slot.
					synchronized(getHandlerThreads())
					{
						getHandlerThreads().remove(this);
					}
					 getWorkflow().setQueueCheckWanted();
					// Now when the thread is dead we
					// perform another run of queue
					// handling to see if there is a
					// new one that can be started
				}
			}
			objHandle = null;
		}
		
		/* private variables ***********************************************/
		private ServerHandlingModel mhandler;
	}
	
	/* constants **********************************************************/
	private transient int THREAD_ID_HANDLER = 0;
	/**
	 * This key must match in getCurrentThreadID and in the HandleThread construction so that
	 * handler threads get THREAD_ID_HANDLER.
	 */
	private transient String THREAD_HANDLER_KEY = "handler";

	/* private variables **************************************************/
	private String mstrWorkflowVCID;
	/**
	 * Cached by getWorkflow on first successful lookup.
	 */
	private ServerLiveWorkflowModel mworkflow;
	/**
	 * Also the lock for every read or change of the active handlers.
	 */
	private transient ObservableSet<ServerHandlingModel> mlstAll;
	/**
	 * Guarded by synchronizing on the list itself, separately from the handler set.
	 */
	private transient List<HandleThread> mlstHandleThread;
	
	/**
	 * True only while the constructor runs reloadQueue.
	 */
	private boolean mfInit;
}

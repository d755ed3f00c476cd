package se.obmevo.corbit.server.manager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.IItemWrapper;
import se.obmevo.LThread;
import se.obmevo.LogListener;
import se.obmevo.bucket.IBucketItem;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingAbruptedReason;
import se.obmevo.corbit.common.HandlingEvent;
import se.obmevo.corbit.common.HandlingEventType;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.HandlingStatus;
import se.obmevo.corbit.common.IHandlerManager;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerHandlingModel;
import se.obmevo.corbit.server.ServerLiveWorkflowModel;
import se.obmevo.corbit.server.db.impl.ADBHandling;
import se.obmevo.core.LUtil;

/**
 * 
 * The manager in charge of synchronizing changes about workflow handlers. It is always possible to access this class for updating status
 * and other properties about a handler. 
 * 
 * An instance of this class is available through CorbitServer.getHandlerManager().
 *
 */
public class WorkflowHandlerManager extends ACachedManager<ServerHandlingModel> implements IHandlerManager {

	private WakeSuspensionThread mthrWakeSuspension;
	private PropertyChangeListener mlistenerHandlerStatusChange;
	private final Object mlockSuspensionThread = new Object();

	/**
	 * Creates new
	 */
	public WorkflowHandlerManager () {
		super(LUtil.getMainThreadGroup(), "Workflow Handler Manager");
		start();
	}

	public void addHandlerStatusChangeListener (HandlerStatusChangeListener listener) {
		getListenerList().add(HandlerStatusChangeListener.class, listener);
	}

	protected void cacheChanged (ServerHandlingModel data) {
		// Remove before add so the shared listener stays registered once, however often the same
		// handler passes through the cache.
		data.removePropertyChangeListener("status", getListenerHandlerStatus());
		data.addPropertyChangeListener("status", getListenerHandlerStatus());

		// While a close action for this handler is still queued, the change is not passed on,
		// since the close will save and report the handler itself.
		synchronized (getActions()) {
			// look for a pending close action for this handler
			List<CachedManagerAction> lstRemove = new ArrayList<CachedManagerAction>();
			for (CachedManagerAction action : getActions()) {
				if (action instanceof ActionCloseHandler) {
					if (((ActionCloseHandler)action).getData().equals(data)) {
						// close action already pending, nothing more to do
						return;
					}
					
				}
			}
		}

		super.cacheChanged(data);
	}

	/**
	 * Stops the status listener first so a late status change cannot queue a new status action for
	 * a handler that is leaving the cache.
	 */
	protected void cacheRemoved (ServerHandlingModel data) {
		data.removePropertyChangeListener("status", getListenerHandlerStatus());
		synchronized (getActions()) {
			List<CachedManagerAction> lstRemove = new ArrayList<CachedManagerAction>();
			for (CachedManagerAction action : getActions()) {
				if (action instanceof ActionCloseHandler) {
					if (((ActionCloseHandler)action).getData().equals(data)) {
						// A pending close owns this handler's removal, so the base removal is
						// skipped.
						return;
					}
				} else if (action instanceof ActionFireStatusChange) {
					if (((ActionFireStatusChange)action).getData().equals(data)) {
						// the cache change fires a removal, no need to fire this update
						lstRemove.add(action);
					}
					
				}
			}
			if (lstRemove.size() > 0) {
				getActions().removeAll(lstRemove);
			}
		}
		
		super.cacheRemoved(data);
	}

	/**
	 * Merges status changes that have not been fired yet into one action per handler. The earliest
	 * old status is kept. For example, QUEUED to HANDLING and then HANDLING to SUSPENDED is fired
	 * once as QUEUED to SUSPENDED.
	 */
	protected void cacheStatusChanged (ServerHandlingModel data, HandlingStatus statusOld) {
		synchronized (getActions()) {
			HandlingStatus statusRealOld = statusOld;
			List<CachedManagerAction> lstRemove = new ArrayList<CachedManagerAction>();
			for (CachedManagerAction actionE : getActions()) {
				if (actionE instanceof ActionFireStatusChange) {
					if (((ActionFireStatusChange)actionE).getData().equals(data)) {

						statusRealOld = ((ActionFireStatusChange)actionE).getOldStatus();
						lstRemove.add(actionE);
						
						
					}
				}
				if (actionE instanceof ActionFireRemove) {
					if (((ActionFireRemove)actionE).getData().equals(data)) {
						// the cache change fires a removal, no need to fire this update
						return;
					}
				}
			}
			if (lstRemove.size() > 0) {
				getActions().removeAll(lstRemove);
			}
			    
			// Added last so that at most one status action per handler is queued.
			getActions().add(new ActionFireStatusChange(data, statusRealOld));
		}
	}

	/**
	 * Closes the handler by ending it, either immediately or by queueing a close action.
	 * 
	 * @param handler
	 * @param status
	 * @param fImmediately
	 */
	public void closeHandler(ServerHandlingModel handler, HandlingStatus status, boolean fImmediately) {
		// make sure other are aware of that this is shutting down since saving situation uses this
		handler.setClosingDown();
		
		// before we close down, make sure we cancel all action concerning this handler in this manager		
		synchronized (getActions()) {
			// Every queued action for this handler is dropped, including status and close actions,
			// so nothing runs on it after the close.
			List<CachedManagerAction> lstRemove = new ArrayList<CachedManagerAction>();
			for (CachedManagerAction action : getActions()) {
				if (action.getData().equals(handler)) {
					lstRemove.add(action);
				}
			}
			if (lstRemove.size() > 0) {
				getActions().removeAll(lstRemove);
			}
			
			// start the actual close work
			if (fImmediately) {
				new ActionCloseHandler(handler, status).performAction();
			} else {
				getActions().add(new ActionCloseHandler(handler, status));
			}
		}
	}

	protected void doRemoveFromCache (SaveItem si) {
		// The base removal runs first. The workflow is then asked to recheck its queue, as a
		// removed handler may have been holding a slot.
		super.doRemoveFromCache(si);
		
		if (si != null && si.getItem().getWorkflow() != null) {
			si.getItem().getWorkflow().setQueueCheckWanted();
		}
	}

	protected void fireCacheChanged (ServerHandlingModel mod) {
		super.fireCacheChanged(mod);
		
		// alarm the workflow, who can alarm numerous listeners
		mod.getWorkflow().fireObjectChange(mod);
		
	}

	protected void fireHandlerStatusChanged (ServerHandlingModel mod, HandlingStatus statusOld) {

		// The listener list holds pairs of class and listener, so the loop steps by two and stops
		// one short of the end.
		Object[] rglistener = getListenerList().getListenerList();
		for (int i = 0; i < rglistener.length - 1; i+=2) {
			if (rglistener[i] == HandlerStatusChangeListener.class) {
				((HandlerStatusChangeListener)rglistener[i + 1]).handlerStatusChange(mod, statusOld, mod.getStatus());
			}
		}
		rglistener = null;
		
	}

	/**
	 * Returns the key for the cache: the workflow and the object, since the same object ID may be
	 * handled in several workflows
	 * @param handler
	 * @return
	 */
	protected String getItemKey (ServerHandlingModel handler) {
		return handler.getWorkflowVCID() + "/" + handler.getObjectID();
	}

	/**
	 * Delivers all handlers that fullfill the requirements. Be careful as this query might fetch many handlers, limit the result
	 * 
	 * @param strObjectID	Optional, might be null
	 * @param strWorkflowVCID	Optional, might be null
	 * @param strSourceVCID	Optional, might be null
	 * @param lstStatus	
	 * @param iLimitResult
	 * 
	 * @param logger	Optional, might be null
	 * 
	 * @return
	 */
	public List<ServerHandlingModel> getItems (String strObjectID, String strWorkflowVCID, String strSourceVCID, List<HandlingStatus> lstStatus, int iLimitResult, Logger logger) {

		StringBuffer strWhere = new StringBuffer();
		StringBuffer strQueryStatus = new StringBuffer();

		// Each filter is added only when given and non-empty. Single quotes are doubled, so an ID
		// of a'b becomes HANDLING_OBJECT_ID='a''b'.
		if (strObjectID != null && strObjectID.length() > 0) {
			strWhere.append(strWhere.length() > 0 ? " AND" : "").append(" HANDLING_OBJECT_ID='").append(strObjectID.replace("'", "''")).append("'");
		}
		if (strWorkflowVCID != null && strWorkflowVCID.length() > 0) {
			strWhere.append(strWhere.length() > 0 ? " AND" : "").append(" HANDLING_WORKFLOW_VCID='").append(strWorkflowVCID.replace("'", "''")).append("'");
		}
		if (strSourceVCID != null && strSourceVCID.length() > 0) {
			strWhere.append(strWhere.length() > 0 ? " AND" : "").append(" HANDLING_SOURCE_VCID='").append(strSourceVCID.replace("'", "''")).append("'");
		}

		// A null or empty status list adds no status filter. With no filters at all, the condition
		// string is empty.
		int iM = lstStatus == null ? 0 : lstStatus.size();
		for (int i = 0; i < iM; i++) {
			// Status values are joined unquoted, for example two statuses give HANDLING_STATUS IN
			// (v1,v2).
			strQueryStatus.append(strQueryStatus.length() > 0 ? "," : "").append(lstStatus.get(i).getDBValue());
		}

		if (strQueryStatus != null && strQueryStatus.length() > 0) {
			strWhere.append(strWhere.length() > 0 ? " AND" : "").append(" HANDLING_STATUS IN (").append(strQueryStatus.toString()).append(")");
		}
		
		return getItems(strWhere.toString(), iLimitResult, logger);
	}

	/**
	 * Delivers all handlers from the persistence layer. This method is not intended for use by external classes.
	 * Use instead the getItems(...) method.
	 * 
	 * @param strWhere : What conditions to be fulfilled
	 * @param iLimitResult : the result limit
	 * @param logger : Where errors will be logged
	 * 
	 * @return The handlers, each replaced by its cached instance where one exists
	 */
	protected List<ServerHandlingModel> getItemsImpl (String strWhere, int iLimitResult, Logger logger) {
		List<ServerHandlingModel> lstBackend = CorbitServer.getDBServer().getHandlerHandling().getItemsImpl(strWhere, iLimitResult, logger);
		List<ServerHandlingModel> lst = new ArrayList<ServerHandlingModel>();
		for (ServerHandlingModel mod : lstBackend) {
			// Each database row is swapped for the cached instance where one exists, so callers
			// and the cache share one object per handler.
			lst.add(checkCache(mod));
		}
		lstBackend = null;

		return lst;
	}

	private PropertyChangeListener getListenerHandlerStatus () {
		// Created once and reused, so removePropertyChangeListener in the cache callbacks matches
		// the instance that was added.
		if (mlistenerHandlerStatusChange == null) {
			mlistenerHandlerStatusChange = new PropertyChangeListener() {
				public void propertyChange (PropertyChangeEvent evt) {
					// The old value is parsed from its string form. A null old value stays null.
					cacheStatusChanged((ServerHandlingModel)evt.getSource(), evt.getOldValue() == null ? null : HandlingStatus.parse(evt.getOldValue().toString()));
				}
			};
		}
		return mlistenerHandlerStatusChange;
	}

	public String getLogFileName () {
		return null;
	}

	public String getLogFolder () {
		return "manager/handler";
	}

	public WakeSuspensionThread getSuspensionThread () {
		// The wake-up thread is created and started lazily on first use, and then reused.
		synchronized (mlockSuspensionThread) {
			if (mthrWakeSuspension == null) {
				mthrWakeSuspension = new WakeSuspensionThread();
				mthrWakeSuspension.start();
			}
			return mthrWakeSuspension;
		}
	}

	public void handlerActionCountSet (HandlingModel handler, int iActionCount) {
	}

	public void handlerCurrentWCChanged (HandlingModel handler, IWComponentModel modWC) {

	}

	public void handlerEventAdded (HandlingModel handler, HandlingEvent evt) {
		itemChanged((ServerHandlingModel)handler, null);
	}

	public void handlerHandlingQueueAdded (HandlingModel handler, ItemQueue iq) {
		itemChanged((ServerHandlingModel)handler, null);
	}
	
	public void handlerHandlingQueueChanged (HandlingModel handler, ItemQueue iq) {
		itemChanged((ServerHandlingModel)handler, null);
	}
	
	public void handlerHandlingQueueRemoved (HandlingModel handler, ItemQueue iq) {
		itemChanged((ServerHandlingModel)handler, null);
	}

	public void handlerMarkedAsError (HandlingModel handler, String strError) {

	}

	public void handlerPropertySet (HandlingModel handler, String strKey, String strValue, boolean fMoreUpdates) {
		itemChanged((ServerHandlingModel)handler, null);
	}

	public void handlerResetErrorTimeSet (HandlingModel handler, long lTime) {

	}

	public void handlerSourceObjectSet (HandlingModel handler, IItemWrapper source) {
		itemChanged((ServerHandlingModel)handler, null);
	}

	public void handlerStrongBucketSet (HandlingModel handler, String strKey, IBucketItem item) {
		itemChanged((ServerHandlingModel)handler, null);
	}

	protected void itemChangedImpl (ServerHandlingModel handler, LogListener logger) throws SQLException {
		int iDBOldID = handler.getDatabaseID();
		// The database layer returns the handler's ID, which may be new. It is written back only
		// when it differs.
		int iDBID = CorbitServer.getDBServer().getHandlerHandling().handlerChanged(handler, logger);
		if (iDBOldID != iDBID) {
			handler.setDatabaseID(iDBID);
		}
		
	}

	/**
	 * Starts a handler that will queue up. This means, the handler will not be forwarded to the workflow
	 * for processing but instead be stored in the queue. This results in that the handler status will be
	 * set to queued, and that the detected time will be set (if not already set). In this method, the handler
	 * will also be associated with the workflow.
	 * 
	 * @param handlerS
	 * @param workflow
	 */
	public void queueHandler (ServerHandlingModel handlerS, ServerLiveWorkflowModel workflow) {
		
		// Silent while the fields are set, so the individual setters do not each broadcast. One
		// itemChanged follows instead.
		handlerS.setSilent(true);

		// setup the queueing
		if (handlerS.getDetectedTime() <= 0) {
			handlerS.setDetectedTime(System.currentTimeMillis());
		}
		handlerS.setWorkflowVCID(workflow.getVCID());
		handlerS.setStatus(HandlingStatus.QUEUED);

		handlerS.setSilent(false);			

		// Saved before the detection event is appended. The event carries the stored detection
		// time, not the current time.
		itemChanged(handlerS, null);	// here we notify the manager
		
		// append start event to handler document
		handlerS.addHandlingEvent(new HandlingEvent(handlerS.getDetectedTime(), handlerS.getSourceObject(), HandlingEventType.SOURCE_DETECTED, handlerS.getSourceVCID(), "", null));

	}

	public void removeHandlerStatusChangeListener (HandlerStatusChangeListener listener) {
		getListenerList().remove(HandlerStatusChangeListener.class, listener);
	}

	/**
	 * Removes all handlers from memory and database, no matter their state
	 * @param lstID
	 * @param logger
	 */
	public List<ServerHandlingModel> removeHandlerWithIDs (List<Integer> lstID, Logger logger, LogListener loglistener) {

		List<ServerHandlingModel> lstHandler = null;
		StringBuffer strWhere = new StringBuffer();
		ServerLiveWorkflowModel workflow = null;
		List<ServerHandlingModel> lstClosed = new ArrayList<ServerHandlingModel>();

		// The result limit equals the number of IDs, one row at most per ID.
		strWhere.append(strWhere.length() > 0 ? " AND" : "").append(" HANDLING_ID IN (").append(LUtil.join(lstID, ",")).append(")");
		lstHandler = getItems(strWhere.toString(), lstID.size(), logger);
		if (logger != null) {
			logger.log(Level.FINE, new StringBuilder("Removes #").append(lstID.size()).append(" handlers from cache, found #").append(lstHandler.size()).append(" in database").toString());
		}

		// remove from cache, already here
		// we need to iterate over the cache to find the handlers, since we cannot fetch by database ID
		synchronized ("syncCache") {
			for (Integer iDBID : lstID) {
				for (SaveItem si : getCache().values()) {
					// Cached handlers are matched by database ID, because the cache is keyed by
					// workflow and object ID. The break assumes one cache entry per database ID.
					if (si.getItem().getDatabaseID() == iDBID.intValue()) {

						workflow = null;
						if (si.getItem().getWorkflow() != null) {
							workflow = si.getItem().getWorkflow();

							// Broadcasting is muted during the immediate close. The workflow then
							// gets a single removal notice instead.
							si.getItem().setBroadcastSilent(true);
							CorbitServer.getHandlerManager().closeHandler(si.getItem(), HandlingStatus.HANDLED_ABRUPTED, true);
							
							si.getItem().setBroadcastSilent(false);

							workflow.fireObjectRemoved(si.getItem());
							
						}
						
						lstClosed.add(si.getItem());
						doRemoveFromCache(si);
						break;
					}
				}
			}

			if (lstHandler != null) {
				for (ServerHandlingModel handler : lstHandler) {
					if (lstClosed.contains(handler)) {
						continue;
					}
					// A failure on one handler is logged and the loop moves on to the rest.
					try {
						workflow = null;
						if (handler.getWorkflow() != null) {
							workflow = handler.getWorkflow();

							CorbitServer.getHandlerManager().closeHandler(handler, HandlingStatus.HANDLED_ABRUPTED, true);

							workflow.fireObjectRemoved(handler);
							
						}
						// The cache is looked up by workflow and object ID. The handler may already
						// have been removed by the first loop, so the lookup may find nothing.
						doRemoveFromCache(getCache().get(getItemKey(handler)));

					} catch (Exception e) {
						if (logger != null) {
							logger.log(Level.WARNING, "Could not remove handler from cache", e);
						}
					}
				}
			}
		}

		if (logger != null) {
			logger.log(Level.FINE, new StringBuilder("Removes #").append(lstHandler.size()).append(" handlers from database").toString());
		}

		try {
			// The database rows are deleted after the cache work. A failure here is only printed,
			// and the handlers found are still returned.
			CorbitServer.getDBServer().getHandlerHandling().deleteHandlers(lstID, loglistener);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return lstHandler;
	}

	protected boolean shouldSaveDirectly (ServerHandlingModel item) {
		// A handler is saved at once when it has no database ID yet (a negative value) or when its
		// status is archived. Zero counts as an existing ID here.
		if (item.getDatabaseID() >= 0 && !ADBHandling.isStatusArchived(item.getStatus())) {
			// normal handler
			return false;
		}
		return true;
	}

	/**
	 * Starts a handler with all its objects
	 * 
	 * @param handlerS
	 * @param workflow
	 */
	public void startHandler (ServerHandlingModel handlerS, ServerLiveWorkflowModel workflow) {

		// Works on the cached instance, because handlerS may be a copy.
		ServerHandlingModel handler = getItemFromCache(handlerS);	// make sure we have the handler from the cache which is unique

		handler.setSilent(true);	// make sure no fuzz for now, otherwise save all times
		
		// setup the wrapper
		handler.setWorkflowVCID(workflow.getVCID());
		// A restart after suspension keeps the first start time.
		if (handler.getHandlingStartTime() <= 0) {
			handler.setHandlingStartTime(System.currentTimeMillis());
		}
		
		// first set the data
		handler.setStatus(HandlingStatus.HANDLING);
		
		// and fire the report for the actual start handling event
		handler.getSource().reportHandleStart(handler.getWorkflow(), handler.getSourceDetectedItemUID());
		
		// the handler will be forwarded, we should remove from the suspended list
		getSuspensionThread().removeSuspended(handler);

		handler.setSilent(false);
		

		// save the straight situation, no errors
		itemChanged(handler, null);

		// start the handler thread in the workflow queue
		workflow.getWorkflowQueue().startHandlerThread(handler);
		
	}


	/**
	 * Suspends the handler and removes its handling thread from the workflow queue.
	 * 
	 * @param handler
	 */
	public void suspendHandler (ServerHandlingModel handler) {
		handler.setStatus(HandlingStatus.SUSPENDED);
		
		// The handler keeps its place in the suspended list only if it was added through the other
		// suspendHandler.
		handler.getWorkflow().getWorkflowQueue().removeHandlingThread(handler);

		itemChanged(handler, null);

		// and just in case the queue is blocked, but it shouldn't be
		handler.getWorkflow().setQueueCheckWanted();

	}

	/**
	 * Request to suspend. This method will save the cache and keep
	 * suspended until time is up.
	 * 
	 * @param handler
	 * @param wcmp
	 * @param error
	 * @param strError
	 * 
	 * @return	false = suspended and continue
	 */
	public boolean suspendHandler (ServerHandlingModel handler, IWComponentModel wcmp, WorkflowRuntimeError error, String strError) {
		Document doc = null;
		try {
			doc = LUtil.getEmptyDocument("suspensiondetails");
			Element elT = null;
			elT = doc.createElement("error");
			elT.setAttribute("id", error.getID());
			elT.appendChild(doc.createTextNode(strError == null ? "" : strError));
			// The order is the suspension number this call starts. A current count of 2 gives
			// order "3", because the count is raised only after the document is built.
			doc.getDocumentElement().setAttribute("order", new StringBuilder().append(handler.getSuspensionCount() + 1).toString());
			doc.getDocumentElement().setAttribute("duration", new StringBuilder().append(handler.getWorkflow().getWorkflowSetupModel().getSuspensionTimeout()).toString());
			doc.getDocumentElement().appendChild(elT);
			
		} catch (Exception e1) {
			e1.printStackTrace();
		} 
		try {
			// If formatting the document fails, no suspension event is added, but the suspension
			// still goes ahead.
			handler.addHandlingEvent(new HandlingEvent(System.currentTimeMillis(), handler.getSourceObject(), HandlingEventType.SUSPENSION_START, wcmp == null ? null : wcmp.getVCID(), wcmp == null ? "" : wcmp.getName(), LUtil.formatXML(doc)));
		} catch (TransformerException e) {
		}


		handler.setSuspensionCount(handler.getSuspensionCount() + 1);	// howmanyeth time
		// The end time is now plus the workflow's timeout. A timeout of 60000 wakes the handler
		// about a minute later.
		handler.setSuspensionEndTime(System.currentTimeMillis() + handler.getWorkflow().getWorkflowSetupModel().getSuspensionTimeout());
		handler.setStatus(HandlingStatus.SUSPENDED);
		
		handler.log(Level.FINER, new StringBuilder("Suspended until ").append(LUtil.getTime(handler.getSuspensionEndTime(), "yyyy-MM-dd HH:mm:ss")).toString());
		
		// put the handler in the queue of suspensions
		getSuspensionThread().addSuspended(new SuspensionWrapper(handler));

		// save all to database
		itemChanged(handler, null);

		// also, the workflow should check its queues now for further handling
		handler.getWorkflow().setQueueCheckWanted();

		// Always false.
		return false;
	}

	/**
	 * 
	 * @param si
	 * @param handler
	 */
	protected void updateCacheImpl (SaveItem si, ServerHandlingModel handler) {
		log(Level.FINER, "Handler updates cached item");
		
		// Only a positive ID is carried over to the new object, so its update hits the existing
		// row.
		if (si.getItem().getDatabaseID() > 0) {
			// we have already the id, we directly update and make sure the new object leaves with the id
			handler.setDatabaseID(si.getItem().getDatabaseID());
		}
		
		super.updateCacheImpl(si, handler);
	}

	public boolean wakeHandlerFromSuspension (ServerHandlingModel handlerS) {
		// May be null when the handler is no longer cached, and then nothing happens.
		ServerHandlingModel handler = getItemFromCache(handlerS);	// make sure we have the handler from the cache which is unique

		if (handler != null) {
			
			// lost workflow or handler
			handler.log(handler.getWorkflow() == null ? Level.WARNING : Level.FINE, new StringBuilder("Wakes up from suspension").append(handler.getWorkflow() == null ? " BUT NO WORKFLOW, this is strange" : "").toString());
			handler.addHandlingEvent(new HandlingEvent(System.currentTimeMillis(), handler.getSourceObject(), HandlingEventType.SUSPENSION_END, null, "", null));
			// A file source that has gone missing closes the handler through a queued close. It
			// returns before the status goes back to QUEUED.
			if (handler.getSourceObject() instanceof FTFile) {
				if (!handler.getSource().hasFile(((FTFile)handler.getSourceObject()).getFilePath())) {
					handler.log(Level.INFO, new StringBuilder("The source file <b>").append(((FTFile)handler.getSourceObject()).getFilePath()).append("</b> is not found, adds as handled!").toString());
					handler.addHandlingEvent(new HandlingEvent(System.currentTimeMillis(), handler.getSourceObject(), HandlingEventType.HANDLING_ABRUPTED, null, "", HandlingAbruptedReason.SOURCE_NOT_PRESENT.getValue()));
					
					getSuspensionThread().removeSuspended(handler);

					// close handler
					closeHandler(handler, HandlingStatus.HANDLED_ABRUPTED, false);
					
					return false;
				}
			}
			
			handler.setStatus(HandlingStatus.QUEUED);

			// Also lowers the workflow's suspended count. When this is called from checkSuspended,
			// the same thread already holds the lock, so it runs without waiting.
			getSuspensionThread().removeSuspended(handler);

			itemChanged(handler, null);

			if (handler.getWorkflow() != null) {
				handler.getWorkflow().setQueueCheckWanted();
			}
		}

		// Always false, whether the handler was requeued or closed.
		return false;

	}

	//*****************  Action and Suspension Wrapper classes **********************
	
	/**
	 * The close action, ends the handler and updates the workflow counters
	 */
	public class ActionCloseHandler extends CachedManagerAction {

		private HandlingStatus mstatus;
		
		/**
		 * Creates new
		 */
		public ActionCloseHandler (ServerHandlingModel data, HandlingStatus status) {
			super(data);
			data.setClosingDown();
			HandlingStatus statusFinal = status;
			// With no status given, the handler's flags decide it, in this order: error marked,
			// then ignored, then OK.
			if (status == null) {
				// take one from the handler as before
				if (data.isErrorMarked()) {
					statusFinal = HandlingStatus.HANDLED_FAILED;
				} else if (data.isIgnored()) {
					statusFinal = HandlingStatus.HANDLED_IGNORED;
				} else {
					statusFinal = HandlingStatus.HANDLED_OK;
				}
			}
			
			if (statusFinal == null) {
				statusFinal = HandlingStatus.HANDLED_ABRUPTED;
			}
			mstatus = statusFinal;
		}
		

		private HandlingStatus getStatus () {
			return mstatus;
		}

		/**
		 * Closes the handler and reports the end to its source and workflow
		 */
		public void performAction () {
			ServerHandlingModel handler = getData();

			// The end event and end time are written only on the first close.
			if (handler.getHandlingEndTime() <= 0) {
				handler.addHandlingEvent(new HandlingEvent(System.currentTimeMillis(), handler.getSourceObject(), HandlingEventType.HANDLING_END, null, "", null));
				handler.setHandlingEndTime(System.currentTimeMillis());
			}

			// make sure no further calls to handler
			getSuspensionThread().removeSuspended(handler);

			switch (getStatus()) {

			// An abrupted close is counted as ignored, the same as HANDLED_IGNORED. Statuses not
			// listed change no counter.
			case HANDLED_ABRUPTED:
				handler.getWorkflow().setHandledIgnoredCount(handler.getWorkflow().getHandledIgnoredCount() + 1);
				break;

			case HANDLED_FAILED:
				handler.getWorkflow().setHandledErrorCount(handler.getWorkflow().getHandledErrorCount() + 1);
				break;

			case HANDLED_IGNORED:
				handler.getWorkflow().setHandledIgnoredCount(handler.getWorkflow().getHandledIgnoredCount() + 1);
				break;

			case HANDLED_OK:
				handler.getWorkflow().setHandledOkCount(handler.getWorkflow().getHandledOkCount() + 1);
				break;

			default:
				break;
				
			}

			if (handler.getSource() != null) {
				handler.getSource().reportHandleEnd(handler.getWorkflow(), handler.getSourceDetectedItemUID());
			} else {
				handler.log(Level.WARNING, "No source to notify");
			}

			// fire all calls before removal; a temporary handler stays out of the cache
			if (!handler.isHandlerTemporary()) {
				itemChanged(handler, null);
			}

			handler.getWorkflow().setQueueCheckWanted();

			handler.getWorkflow().fireObjectDone(handler);

			handler.setStatus(getStatus());
			handler.close();

		}
	}

	/**
	 * Accounts status change
	 */
	public class ActionFireStatusChange extends CachedManagerAction {

		private HandlingStatus mstatusOld;
		
		/**
		 * Creates new
		 */
		public ActionFireStatusChange (ServerHandlingModel data, HandlingStatus statusOld) {
			super(data);
			mstatusOld = statusOld;
		}
		
		private HandlingStatus getOldStatus () {
			return mstatusOld;
		}

		/**
		 * Reports the status change to the manager
		 */
		public void performAction () {
			fireHandlerStatusChanged(getData(), getOldStatus());
			
		}
	}

	/**
	 * The wrapping class for suspensions...
	 *
	 */
	public static class SuspensionWrapper {
		private ServerHandlingModel mhandler;

		public SuspensionWrapper (ServerHandlingModel handler) {
			mhandler = handler;
		}

		public ServerHandlingModel getHandler () {
			// Looked up in the cache on each call, so the wrapper returns the currently cached
			// instance, which may be null once the handler has left the cache.
			return CorbitServer.getHandlerManager().getItemFromCache(mhandler);
		}
	}

	/**
	 * Checks for handlers ready to start after the suspension time.
	 *
	 */
	public class WakeSuspensionThread extends LThread {

		private List<SuspensionWrapper> mlstSuspended;
		private long mlNextCheck;

		/**
		 * Creates new
		 */
		public WakeSuspensionThread () {
			super("Suspension wakeup");
		}

		public void addSuspended (SuspensionWrapper wrapper) {
			synchronized (getSuspended()) {
				getSuspended().add(wrapper);
				// Every add raises the workflow's suspended count. Every entry removed in
				// removeSuspended lowers it again.
				wrapper.getHandler().getWorkflow().setSuspendedCount(wrapper.getHandler().getWorkflow().getSuspendedCount() + 1);
				updateNextCheck();
			}
		}

		/**
		 * Wakes up handlers whose suspension time has ended and removes them from the suspended list
		 */
		private void checkSuspended () {
			// Due entries are collected first and woken afterwards, because waking a handler
			// changes the list being scanned.
			List<SuspensionWrapper> lstRemove = new ArrayList<SuspensionWrapper>();
			SuspensionWrapper wrapper = null;
			synchronized (getSuspended()) {
				int iM = getSuspended().size();
				for (int i = 0; i < iM; i++) {
					wrapper = getSuspended().get(i);
					// A handler is due once its end time is at or before now.
					if (wrapper.getHandler().getSuspensionEndTime() <= System.currentTimeMillis()) {
						wrapper.getHandler().log(Level.FINE, "Suspension ended, will continue handling");
						lstRemove.add(wrapper);
					}
				}

				// now remove them from the list and wake them up!
				int iM1 = lstRemove.size();
				for (int i = 0; i < iM1; i++) {
					wakeHandlerFromSuspension(lstRemove.get(i).getHandler());
				}

				// Waking has usually already taken these entries off the list through
				// removeSuspended. This removes any that are left.
				getSuspended().removeAll(lstRemove);

				updateNextCheck();

			}

			lstRemove = null;
			wrapper = null;
		}

		private List<SuspensionWrapper> getSuspended () {
			if (mlstSuspended == null) {
				mlstSuspended = new ArrayList<SuspensionWrapper>();
			}
			return mlstSuspended;
		}

		public void removeSuspended (HandlingModel handler) {
			SuspensionWrapper wrapper = null;
			synchronized (getSuspended()) {
				int iM = getSuspended().size();
				for (int i = 0; i < iM; i++) {
					wrapper = getSuspended().get(i);
					if (wrapper.getHandler().equals(handler)) {
						getSuspended().remove(i);
						wrapper.getHandler().getWorkflow().setSuspendedCount(wrapper.getHandler().getWorkflow().getSuspendedCount() - 1);
						updateNextCheck();
						// Steps back after a removal, so the next entry is not skipped and every
						// matching entry is removed.
						i--;
						iM--;
					}
				}
			}
			wrapper = null;
		}

		public void runImpl () {
			while (true) {
				try {
					// Polls every 500 ms, so a handler wakes up to about half a second after its
					// end time.
					sleepAndCheck(500);

					// Zero means nothing is suspended. The value is cleared before the check, and
					// checkSuspended sets it again from the entries that remain.
					if (mlNextCheck > 0 && System.currentTimeMillis() >= mlNextCheck) {
						
						mlNextCheck = 0;
						checkSuspended();
					}

				} catch (InterruptedException e) {
					/* Caught the stop-that exception, exit. */
					break;
				}
			}

		}

		private void updateNextCheck () {
			long lNext = 0;
			synchronized (getSuspended()) {
				for (SuspensionWrapper data : getSuspended()) {
					// Takes the earliest end time. End times of 1000 and 700 give 700. An empty
					// list gives 0, which turns checking off.
					if (lNext <= 0) {
						lNext = data.getHandler().getSuspensionEndTime();
					} else {
						lNext = Math.min(lNext, data.getHandler().getSuspensionEndTime());
					}
				}

			}
			mlNextCheck = lNext;

		}
	}

}

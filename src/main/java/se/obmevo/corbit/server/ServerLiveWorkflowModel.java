package se.obmevo.corbit.server;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import javax.swing.event.EventListenerList;
import javax.xml.transform.TransformerException;

import se.obmevo.ThreadIDHolder;
import se.obmevo.bucket.BucketString;
import se.obmevo.corbit.common.AWComponentModel;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.AdvancedLogger;
import se.obmevo.corbit.common.ErrorMode;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.FTLogger;
import se.obmevo.corbit.common.FTTimerObject;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.HandlingStatus;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.IWorkflowSourceListener;
import se.obmevo.corbit.common.IWorkflowSourceModel;
import se.obmevo.corbit.common.LiveWorkflowModel;
import se.obmevo.corbit.common.SourceDetectedItem;
import se.obmevo.corbit.common.SourceErrorItem;
import se.obmevo.corbit.common.StationRunningState;
import se.obmevo.corbit.common.TemporaryLogger;
import se.obmevo.corbit.common.TemporaryULLogger;
import se.obmevo.corbit.common.WComponentManagerListener;
import se.obmevo.corbit.common.WorkflowComponentCategoryType;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.WorkflowSetupModel;
import se.obmevo.corbit.common.portfolio.PortfolioAssetModel;
import se.obmevo.corbit.common.util.CorbitWorkflowMapUtil;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;
import se.obmevo.core.LUtil;
import se.obmevo.core.email.LEmailData;
import se.obmevo.core.ftp.LFtpFile;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

/**
 * Server side of a live workflow. It keeps its own copies of the sources found in the workflow
 * map, turns what those sources detect into queued handlers, and starts or stops the sources as
 * the running state changes.
 */
public class ServerLiveWorkflowModel extends LiveWorkflowModel implements IWorkflowSourceListener, Serializable, ThreadIDHolder {
	
	private static final long serialVersionUID = 1L;
	
	private transient int THREAD_ID_WORKFLOW = 0;
	private transient String THREAD_WORKFLOW_KEY = "workflow";
	private transient EventListenerList mlistenerList;
	private transient PropertyChangeListener mlistenerSourceChange;
	private transient WorkflowThread mthrWorkflow;
	private WComponentManagerListener mlistenerWC;
	private transient boolean mfActive;
	private AdvancedLogger mloggerAdv;
	private boolean mfServerInitiated = false;
	private boolean mfQueueCheckWanted = false;
	private transient List<IWorkflowSourceModel> mlstSource;
	private transient WorkflowQueue mqueue;
	private PropertyChangeListener mlistenerWorkflowSetupChange;
	private transient FTLogger mlogger;
	private transient String mstrLogID;

	
	
	
	public ServerLiveWorkflowModel() {
		// Logs every running state transition at FINER.
		addPropertyChangeListener("runningState", (evt) -> {
			log(Level.FINER, "Running state changed: " + evt.getOldValue() + " &rarr; " + evt.getNewValue());
		});
		// Registers with the global component manager so that changed or removed backend
		// components reach this workflow's source copies.
		CorbitServer.getWComponentManager().addWComponentManagerListener(getListenerWC());
	}
	
	
	public void addWorkflowListener(ServerLiveWorkflowListener listener) {
		getListenerList().add(ServerLiveWorkflowListener.class, listener);
	}
	
	
	public void doStart() {
		log(Level.INFO, "Starts workflow");

		log(Level.INFO, "Updates sources");
		// Sources are refreshed first so that the switch to RUNNING starts the current set of
		// sources.
		updateSources();

		setRunningState(StationRunningState.RUNNING);
		// Requests a queue check once the sources are running.
		setQueueCheckWanted();
	}
	
	
	public void doStop(StationRunningState state) {
		// The state is set first so STOPPING or RESTARTS_STOPPING stops the sources before they
		// are removed from the list.
		setRunningState(state);
		removeAllSources();
	}
	

	/**
	 * Two instances are equal when their VCIDs are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj != null && obj instanceof ServerLiveWorkflowModel) {
			if(((ServerLiveWorkflowModel)obj).getVCID().equals(getVCID())) {
				return true;
			}
		}
		return false;
	}
	
	
	/** 
	 * Signals from the listener about change of parameters in the object for the processing
	 * Should be taken into consideration for the next time processing
	 */
	public void fireObjectChange(HandlingModel handler) {
		// EventListenerList stores class and listener in pairs. Two listeners give an array of
		// length 4, iM of 3 and visits at i = 0 and 2. An empty array gives iM of -1 and no
		// visits.
		Object[] rglistener = getListenerList().getListenerList();
		int iM = rglistener == null ? 0 : rglistener.length - 1;
		for (int i = 0; i < iM; i += 2) {
			if (rglistener[i] == ServerLiveWorkflowListener.class) {
				((ServerLiveWorkflowListener)rglistener[(i + 1)]).workflowObjectChange(this, handler);
			}
		}
		rglistener = null;
	}

	
	/**
	 * Signals from the listener about processing done for an object. The activity could for example move away the
	 * object that was processed.
	 */
	public void fireObjectDone(HandlingModel handler) {
		Object[] rglistener = getListenerList().getListenerList();
		int iM = rglistener == null ? 0 : rglistener.length - 1;
		for (int i = 0; i < iM; i += 2) {
			if (rglistener[i] == ServerLiveWorkflowListener.class) {
				((ServerLiveWorkflowListener)rglistener[(i + 1)]).workflowObjectDone(this, handler);
			}
		}
		rglistener = null;
	}

	
	/**
	 * Signals from the listener about removed object, the object is moved or deleted. 
	 */
	public void fireObjectRemoved(HandlingModel handler) {
		// Listeners are told before the handler leaves the queue, so during the callback the
		// handler is still queued.
		Object[] rglistener = getListenerList().getListenerList();
		int iM = rglistener == null ? 0 : rglistener.length - 1;
		for (int i = 0; i < iM; i += 2) {
			if (rglistener[i] == ServerLiveWorkflowListener.class) {
				((ServerLiveWorkflowListener)rglistener[(i + 1)]).workflowObjectRemoved(this, handler);
			}
		}
		getWorkflowQueue().removeHandler(handler);
		rglistener = null;
	}

	
	/**
	 * Set a flag to avoid the workflow taking new work. If a current processing is completed all other handlers will
	 * be discarded.
	 */
	public void forceProcessingToFinish() {
		getWorkflowQueue().forceQuitHandlerThreads();
	}


	@Override
	public int getCurrentThreadID(String strThreadClass) {
		// Any key other than the workflow key yields 0.
		if(THREAD_WORKFLOW_KEY.equals(strThreadClass)) {
			return THREAD_ID_WORKFLOW;
		}
		return 0;
	}
	
	
	protected EventListenerList getListenerList() {
		if(mlistenerList == null) {
			mlistenerList = new EventListenerList();
		}
		return mlistenerList;
	}
	

	private PropertyChangeListener getListenerSourceChange() {
		if(mlistenerSourceChange == null) {
			mlistenerSourceChange = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
				}
			};
		}
		return mlistenerSourceChange;
	}
	
	
	private WComponentManagerListener getListenerWC() {
		if(mlistenerWC == null) {
			mlistenerWC = new WComponentManagerListener() {
				@Override
				public void workflowComponentChanged(final IWComponentModel mod) {
					// Runs on its own thread so the manager's notification does not wait for the
					// source to stop and restart.
					new Thread(() -> {
						synchronized (getSources()) {
							for(IWorkflowSourceModel source:getSources()) {
								if(source.getVCID().equals(mod.getVCID())) {
									boolean fRun = CorbitServer.getSourceUtil().isRunning(ServerLiveWorkflowModel.this, source);
									if(fRun) {
										log(Level.INFO, "Source " + source.getName() + " was changed, will restart it's activities in this workflow");
										// The source is stopped before its properties are replaced
										// and started again only if it was running before. A
										// source that was stopped stays stopped.
										setSourceRunning(source, false);
									} else {
										log(Level.INFO, "Source " + source.getName() + " was changed. Source is not running.");
									}
									// The source's own VIID is kept across the property copy,
									// which would otherwise take the changed component's value.
									String strVIID = source.getVIID();
									source.setModelProperties(mod.getModelProperties(), true, true);
									source.setVIID(strVIID);
									if(fRun) {
										log(Level.INFO, "Source starts after change");
										setSourceRunning(source, true);
									}
								}
							}
						}
					}, "Restart workflow source " + mod.getName()).start();
				}
				@Override
				public void workflowComponentClassAdded(String strClassID) { }
				@Override
				public void workflowComponentClassRemoved(String strClassID) { }
				@Override
				public void workflowComponentAdded(IWComponentModel mod) { }
				@Override
				public void workflowComponentRemoved(IWComponentModel mod) {
					synchronized (getSources()) {
						for(IWorkflowSourceModel source:getSources()) {
							if(source.getVCID().equals(mod.getVCID())) {
								log(Level.INFO, "Source " + source.getName() + " was removed from backend, will stop it's activities in this workflow");
								removeSource(source);
								// Breaking right after the removal avoids touching the list
								// iterator again once it has been modified. Only the first source
								// with a matching VCID is removed.
								break;
							}
						}
					}
				}
			};
		}
		return mlistenerWC;
	}
	
	
	private PropertyChangeListener getListenerWorkflowSetupChange() {
		if(mlistenerWorkflowSetupChange == null) {
			mlistenerWorkflowSetupChange = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// A change of the concurrency limit only requests a queue check. A change of
					// the workflow map re-reads the sources.
					if("maxConcurrentHandling".equals(evt.getPropertyName())) {
						setQueueCheckWanted();
					}
					if("xml-workflowMap".equals(evt.getPropertyName())) {
						updateSources();
					}
				}
			};
		}
		return mlistenerWorkflowSetupChange;
	}
	
	
	private String getLogFileName() {
		return "";
	}
	
	private String getLogFolder() {
		return CorbitServerUtil.getWorkflowLogFolder(getVCID());
	}
	
	
	/**
	 * Returns null while the VCID is null or blank, and logImpl then falls back to the superclass.
	 * Once created, the logger is kept even if the VCID changes later.
	 */
	public FTLogger getLogger() {
		if(mlogger == null) {
			if(getVCID() != null && !getVCID().isBlank()) {
				mlogger = new FTLogger(getLogID(), getLogFolder(), getLogFileName());
			}
		}
		return mlogger;
	}

	
	/**
	 * A random ID created once per instance. As a transient field, it is created again after
	 * deserialization.
	 */
	private String getLogID() {
		if(mstrLogID == null) {
			mstrLogID = UUID.randomUUID().toString();
		}
		return mstrLogID;
	}

	
	/**
	 * Return the source models for this object.
	 * @return 
	 */
	private List<IWorkflowSourceModel> getSources() {
		if(mlstSource == null) {
			mlstSource = new ArrayList<IWorkflowSourceModel>();
		}
		return mlstSource;
	}
	
	
	/**
	 * Return the IWorkflowSource with the given ID, or null if not found.
	 * @param strVCID The ID to search for
	 * @return
	 */
	public AWorkflowSourceModel getSourceWithVCID(String strVCID) {
		AWorkflowSourceModel source = null;
		
		synchronized (getSources()) {
			for(IWComponentModel mod:getSources()) {
				if(mod.getCategory() == WorkflowComponentCategoryType.SOURCE) {
					if(mod.getVCID().equals(strVCID)) {
						source = (AWorkflowSourceModel)mod;
					}
				}
			}
		}
		
		return source;
	}
	
	
	
	public WorkflowQueue getWorkflowQueue() {
		if(mqueue == null) {
			mqueue = new WorkflowQueue(this);
		}
		return mqueue;
	}


	/**
	 * Looked up on every call, so callers never hold a stale setup.
	 */
	@Override
	public WorkflowSetupModel getWorkflowSetupModel() {
		// Get fresh model from cache. This is important so we keep up with
		// changes for workflow map in workflow setup.
		return CorbitServer.getWorkflowManager().getDataWithVCID(getVCID());
	}
	
	
	public WorkflowThread getWorkflowThread() {
		if(mthrWorkflow == null) {
			mthrWorkflow = new WorkflowThread(THREAD_ID_WORKFLOW, this, THREAD_WORKFLOW_KEY);
		}
		return mthrWorkflow;
	}
	
	
	/**
	 * Convenience method for not create and exception because of no workflow model for this workflow queue
	 * @return
	 */
	private String getWorkflowVCID() {
		// Yields an empty ID instead of throwing when no setup model exists.
		return getWorkflowSetupModel() == null ? "" : getWorkflowSetupModel().getVCID();
	}

	public boolean isActive() {
		return mfActive;
	}
	

	public boolean isQueueCheckWanted() {
		return mfQueueCheckWanted;
	}


	public boolean isServerInitiated() {
		// Server is initiating the workflow instance
		return mfServerInitiated;
	}

	@Override
	public void logImpl(Level level, Object... rgMessage) {
		if(getLogger() != null) {
			StringBuffer str = new StringBuffer();
			Throwable e = LogUtil.logMessages(str, rgMessage);
			getLogger().log(level, str.toString(), e);
		} else {
			super.logImpl(level, rgMessage);
		}
	}

	
	private static final String logList(List<?> lst, int iMaxCount) {
		StringBuffer str = new StringBuffer("<ul>");
		for(int i = 0, iM = Math.min(iMaxCount, lst.size()); i < iM; i++) {
			str.append("<li>").append(lst.get(i).toString()).append("</li>");
		}
		str.append("</ul>");
		return str.toString();
	}

	
	/**
	 * Intercepting key "vcid" to set the correct workflow setup model listener
	 */
	@Override
	public void modelPropertySet(String strKey, String strValue, boolean fMoreUpdates) {
		// The setup model is looked up by VCID, so the listener must come off the old setup before
		// the VCID changes. It is then added to the new setup once the change is in place.
		if("vcid".equals(strKey) && !getModelProperty("vcid", "").isEmpty() && getWorkflowSetupModel() != null) {
			getWorkflowSetupModel().removePropertyChangeListener(getListenerWorkflowSetupChange());
		}
		super.modelPropertySet(strKey, strValue, fMoreUpdates);
		if("vcid".equals(strKey)) {
			if(getWorkflowSetupModel() != null) {
				getWorkflowSetupModel().addPropertyChangeListener(getListenerWorkflowSetupChange());
			}
			updateSources();
		}
	}

	
	/**
	 * Handle queue checking
	 */
	public void queueUpdate() {
		// FIXME: Optimize so we don't need to handle whole queue every time
		synchronized (getWorkflowQueue()) {
			// The flag is cleared before the update runs. A request made while the update is in
			// progress leaves it set for the next round.
			mfQueueCheckWanted = false;
			getWorkflowQueue().queueUpdate();
		}
	}
	
	
	/**
	 * Remove all assets from workflow queue
	 */
	public void removeAllProcessing() {
		getWorkflowQueue().clear();
		setQueueCount(0);
		setSuspendedCount(0);
		setProcessingCount(0);

		// Remove all detected items from sources
		log(Level.INFO, "Removes all processing from workflow, resets sources detected items from #" + getSources().size() + " sources");
		for(IWorkflowSourceModel source:getSources()) {
			log(Level.INFO, "Removes all detected items from source <b>" + source.getName() + "</b> " + source.getVIID());
			((ServerSource)source).resetDetectedItems();
		}
	}

	
	private void removeAllSources() {
		// Iterates over a copy because removeSource removes from the live list.
		List<IWorkflowSourceModel> lstSources = new  ArrayList<IWorkflowSourceModel>(getSources());
		for(IWorkflowSourceModel source:lstSources) {
			removeSource(source);
		}
		lstSources = null;
	}

	private void removeSource(IWorkflowSourceModel source) {
		synchronized(getSources()) {
			// Stopping and notifying happen only when the source was actually in the list, so
			// removing the same source twice does nothing the second time.
			if(getSources().remove(source)) {
				// Stop this source
				setSourceRunning(source, false);
				// Notify about removal
				sourceRemoved(Arrays.asList(source));
			}
		}
	}
	
	public void removeWorkflowListener(ServerLiveWorkflowListener listener) {
		getListenerList().remove(ServerLiveWorkflowListener.class, listener);
	}


	public void setActive(boolean fActive, long lInitialDelay) {
		// Nothing happens when the state is unchanged. Any old thread is interrupted and dropped
		// on every real switch, so a later getWorkflowThread call builds a fresh one.
		if(isActive() != fActive) {
			mfActive = fActive;
			if(mthrWorkflow != null) {
				mthrWorkflow.interrupt();
			}
			// Each activation switch bumps this ID before a new WorkflowThread is built from it. A
			// thread created before the switch therefore holds an older ID than getCurrentThreadID
			// returns. Starting from 0, the first activation creates the thread with ID 1.
			THREAD_ID_WORKFLOW++;
			mthrWorkflow = null;
			if(fActive) {
				// Make sure corbit server is up and running
				boolean fLog = true;
				// This blocks the caller, polling once a second until the server reports running.
				// Only the first wait is logged, and an interrupt is swallowed, so the loop keeps
				// waiting.
				while (!CorbitServerUtil.getServer().isRunning()) {
					if(fLog) {
						log(Level.FINE, "Waits for Corbit server to be fully running...");
						fLog = false;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
				}
				log(Level.INFO, "Activates workflow <b>", getName(), "</b>, initial delay: " + lInitialDelay + " ms");
				try {
					getWorkflowThread().setInitialDelay(lInitialDelay);
					getWorkflowThread().start();
				} catch (Exception e) {
					log(Level.SEVERE, "Could not start workflow thread", e);
				}
			} else {
				log(Level.INFO, "Deactivates workflow <b>", getName(), "</b>");
			}
		}
	}
	

	/**
	 * A "runningState" value coming in through model properties is refused, with false returned,
	 * until setServerInitiated has been called. Every other key passes through to the superclass.
	 */
	@Override
	protected boolean setModelPropertyImpl(String strKey, String strValue, boolean fEncodePasswords, boolean fMoreUpdates) {
		// Never change running state unless server cause it
		if("runningState".equals(strKey) && !isServerInitiated()) {
			// Try to workaround unwanted setting of running state from DAO update
			return false;
		}
		
		return super.setModelPropertyImpl(strKey, strValue, fEncodePasswords, fMoreUpdates);
	}
	
	
	/**
	 * Set queue count and processing count. The order is important since queue count could stop the workflow while
	 * processing count must be updated after that. In this way the UI could be updated correctly.
	 * @param iQueue
	 * @param iProcessing
	 */
	public void setQueueAndProcessing(int iQueue, int iProcessing, int iSuspended) {
		setSilent(true);
		setQueueCount(iQueue);
		// A negative iSuspended leaves the suspended count unchanged.
		if(iSuspended >= 0) {
			setSuspendedCount(iSuspended);
		}
		setSilent(false);
		setProcessingCount(iProcessing);
	}


	/**
	 * Notify this workflow that queue needs to be checked
	 */
	public void setQueueCheckWanted() {
		mfQueueCheckWanted = true;
	}


	@Override
	public void setRunningState(StationRunningState state) {
		// Source start and stop run silently. The single state change event is fired by the
		// superclass call after silence is lifted.
		setSilent(true);
		synchronized (getSources()) {
		switch (state) {
		case STARTING:
			// Should remove processing for the queue
			removeAllProcessing();
			break;
		case RESTARTS_STOPPING:
			// Shutdown sources, current processing should run to completion
			for(IWorkflowSourceModel source:getSources()) {
				log(Level.FINE, "Stops source <b>", source.getName(), "</b>");
				setSourceRunning(source, false);
			}
			break;
		case RUNNING:
			// Start sources
			setHandledErrorCount(0);
			setHandledIgnoredCount(0);
			setHandledOkCount(0);
			for(IWorkflowSourceModel source:getSources()) {
				log(Level.FINE, "Starts source <b>", source.getName(), "</b>");
				setSourceRunning(source, true);
			}
			break;
		case STOPPING:
			// Shutdown sources, current processing should run to completion
			for(IWorkflowSourceModel source:getSources()) {
				log(Level.FINE, "Stops source <b>", source.getName(), "</b>");
				setSourceRunning(source, false);
			}
			break;
		default:
			break;
		}
		}
		setSilent(false);
		super.setRunningState(state);
	}

	/**
	 * Marks this workflow as created and activated by the workflow server.
	 */
	public void setServerInitiated() {
		mfServerInitiated = true;
	}


	public void setSourceRunning(IWorkflowSourceModel source, boolean fRun) {
		CorbitServer.getSourceUtil().setSourceRunning(getVCID(), source, fRun);
	}


	/**
	 * Listeners are attached only to sources held by this workflow, while deactivation detaches
	 * them without that check.
	 */
	public void sourceActivated(IWorkflowSourceModel source) {
		if(getSources().contains(source)) {
			log(Level.INFO, "Source <b>" + source.getName() + "</b> " + source.getVIID() + " activated");
			source.addSourceListener(this);
			source.addPropertyChangeListener(getListenerSourceChange());
		}
	}
	

	private void sourceAdded(List<IWorkflowSourceModel> lst) {
		for(IWorkflowSourceModel source:lst) {
			// Remove all detected items from the source
			log(Level.INFO, "Adds new source, removes all detected items from source <b>" + source.getName() + "</b> " + source.getVIID());
			((ServerSource)source).resetDetectedItems();
		}
		
	}
	
	
	public void sourceDeactivated(IWorkflowSourceModel source) {
		log(Level.INFO, "Source '" + source.getName() + "' deactivated");
		source.removeSourceListener(this);
		source.removePropertyChangeListener(getListenerSourceChange());
	}
	


	/**
	 * Returns true when the asset is already queued or has just been queued. Returns false when
	 * the source does not belong to this workflow.
	 */
	public boolean sourceHandleAsset(AWorkflowSourceModel source, PortfolioAssetModel asset, SourceDetectedItem detectedItem) {
		boolean fHandle = false;
		if(getSources().contains(source)) {
			if(getWorkflowQueue().isInQueue(asset, source.getVCID(), true)) {
				log(Level.FINER, "Notification about source asset detected: " + asset.getFileName() + ": asset is already in queue");
				fHandle = true;
			} else {
				log(Level.FINER, "Notification about source asset detected: " + asset.getFileName() + ": handler will be added to queue");
				// Asset not already in queue, Add handler and notify queue update
				ServerHandlingModel handler = new ServerHandlingModel(getVCID(), source.getVCID(), asset, detectedItem);
				try {
					handler.setStrongBucketValue("Portfolio.Asset", new BucketString(StringUtil.formatXML(asset.toXML())));
				} catch (TransformerException | IOException e) {
					log(Level.SEVERE, "Could not format asset XML", e);
				}
				// Change of queue is not a workflow change
				CorbitServer.getHandlerManager().queueHandler(handler, this);
				fHandle = true;
				handler = null;
			}
		}
		return fHandle;
	}


	public boolean sourceHandleEmail(AWorkflowSourceModel source, LEmailData email, SourceDetectedItem detectedItem) {
		boolean fHandle = false;
		if(getSources().contains(source)) {
			// TODO: We need to catch email not recieved since we have the detected items now
			// Make sure we don't add this object twice
			if(getWorkflowQueue().isInQueue(email, source.getVCID(), true)) {
				// Already in queue
				fHandle = true;
			} else {
				// Email not already in queue, Add handler and notify queue update
				ServerHandlingModel handler = new ServerHandlingModel(getVCID(), source.getVCID(), email, detectedItem);
				// Change of queue is not a workflow change
				CorbitServer.getHandlerManager().queueHandler(handler, this);
				fHandle = true;
				handler = null;
			}
		}
		return fHandle;
	}


	public boolean sourceHandleFile(AWorkflowSourceModel source, FTFile file, SourceDetectedItem detectedItem) {
		boolean fHandle = false;
		if(getSources().contains(source)) {
			try {
				// Make sure we don't add this object twice
				if(getWorkflowQueue().isInQueue(file, source.getVCID(), true)) {
					// TODO: Should be an error?? There are two source wanting
					// to handle
					// same file
					// Why an error? We shouln't get here
					// since source should check if file is in queue
					fHandle = true;
				} else {
					// File not already in queue, Add handler and notify queue update
					ServerHandlingModel handler = new ServerHandlingModel(getVCID(), source.getVCID(), file, detectedItem);
					// Change of queue is not a workflow change
					CorbitServer.getHandlerManager().queueHandler(handler, this);
					fHandle = true;
					handler = null;
				}
			} catch (Throwable e) {
				LUtil.log(Level.SEVERE, "Could not add file to source", e);
			}
		}
		return fHandle;
	}


	public boolean sourceHandleFTPFile(AWorkflowSourceModel source, LFtpFile fileFTP, SourceDetectedItem detectedItem) {
		boolean fHandle = false;
		if(getSources().contains(source)) {
			// Make sure we don't add this object twice
			if(getWorkflowQueue().isInQueue(fileFTP, source.getVCID(), true)) {
				fHandle = true;
			} else {
				// File not already in queue, Add handler and notify queue update
				ServerHandlingModel handler = new ServerHandlingModel(getVCID(), source.getVCID(), fileFTP, detectedItem);
				// Change of queue is not a workflow change
				CorbitServer.getHandlerManager().queueHandler(handler, this);
				fHandle = true;
				handler = null;
			}
		}
		return fHandle;
	}


	/**
	 * Check if we already are running in this workflow. If it's already running here it should not go be handled
	 * external by workflow setup.
	 * 
	 * Note: A workflow setup could possible have multiple sources with the same email ID.
	 * 
	 * @param source
	 * @param strObjectID
	 * @return
	 */
	public boolean sourceHandleQuestion(AWorkflowSourceModel source, String strObjectID) {
		List<ServerHandlingModel> lstQueue = null;
		LEmailData email = null;
		boolean fIgnore = false;
		if(getSources().contains(source)) {
			lstQueue = getWorkflowQueue().getQueue(Arrays.asList(HandlingStatus.QUEUED, HandlingStatus.SUSPENDED));
			log(Level.FINER, "Checks to handle email with ID <b>" + strObjectID + "</b>");
			for(int i = 0, iM = lstQueue.size(); i < iM; i++) {
				if(lstQueue.get(i).getSourceObject().isWeakReference()) {
					// Do not bother with weak references, these have already been handled 
					// once and should be handled to the end in this station.
					// If it has a weak reference it can possible not in a current active source, so it must
					// be handled from here
					log(Level.FINER, "Email <b>" + strObjectID + "</b> has a weak reference in workflow, workflow wants to handle this");
				} else {
					email = lstQueue.get(i).getEmail();
					if(email != null) {
						if(email.getObjectID().equals(strObjectID)) {
							log(Level.FINER, "Email <b>" + strObjectID + "</b> is already found in station and will be ignored for further handling");
							fIgnore = true;
							break;
						}
					}
				}
			}
			log(Level.FINER, "Email <b>" + strObjectID + "</b> " + (fIgnore ? "will be ignored for handling" : "should be handled in station"));
			lstQueue = null;
			email = null;
		} else {
			// Not our source
			fIgnore = true;
		}
		// If not ignore, it should be taken care of
		return !fIgnore; 
	}


	/**
	 * Only one timer object per source may be queued. Unlike the other handle methods, this
	 * returns false when the timer is skipped because one is already queued.
	 */
	public boolean sourceHandleTimer(AWorkflowSourceModel source) {
		boolean fHandle = false;
		if(getSources().contains(source)) {
			// Only one timer object per source
			if(getWorkflowQueue().isInQueue(new FTTimerObject(), source.getVCID(), false)) {
				// Already in queue, skip this timer
				log(Level.WARNING, "Timer object fired but is already in queue, skipping the new timer");
			} else {
				log(Level.FINER, "Timer object fired, ok to add to queue");
				// No timer in queue, go ahead and add as a handler
				ServerHandlingModel handler = new ServerHandlingModel(getVCID(), source.getVCID(), new FTTimerObject(), null);
				// Change of queue is not a workflow change
				CorbitServer.getHandlerManager().queueHandler(handler, this);
				fHandle = true;
				handler = null;
			}
		}
		return fHandle;
	}


	private void sourceRemoved(List<IWorkflowSourceModel> lst) {
		// server don't keep track of assets, it's up to the client handler to take care of this
	}


	/**
	 * Handles runtime source errors
	 * 
	 * @param source
	 * @param error
	 * @param strMessage
	 */
	public void sourceRuntimeError(AWorkflowSourceModel source, WorkflowRuntimeError error, String strMessage) {
		// Errors from sources that are not part of this workflow are ignored.
		if(getSources().contains(source)) {
			log(Level.WARNING, "Source <b>" + source.getName() + "</b> fired workflow runtime exception ", error);

			// Create error source item which generates correct source object
			SourceErrorItem item = new SourceErrorItem();
			// The random suffix gives each error its own object ID, so repeated errors of the same
			// kind never share a handler.
			item.setObjectID(source.getName() + "-" + UUID.randomUUID().toString());
			item.setName(source.getName());
			
			// Create a temporary handler. The reason for this is that we want to be able to handle multiple runtime exception of the same type, these should not share the same handler.
			// Error handling queue can be dropped as usual, the original handler must be updated!
			ServerHandlingModel handler = new ServerHandlingModel(getVCID(), source.getVCID(), item, null);
			handler.setHandlerIsTemporary();
			
			log(Level.FINE, "Starts to handle error");
			
			// Handle it here, perform error handling
			try {
				// Setup a temporary logger, logging error in to a logger similar to DB would probably
				// cause more harm than good. What level should this logger be?
				// Choices: Source, workflow. Currently choosing source since source creates the error to begin with.
				// A workflow can connect multiple sources.
				TemporaryLogger logger = new TemporaryULLogger();

				// The source's error connectors are named by its VIID in the map, which this
				// workflow's copy of the source does not share
				List<AWComponentModel> lstWC = CorbitWorkflowMapUtil.getMapComponents(getWorkflowSetupModel().getWorkflowMap(), null);
				ErrorMode err = WorkflowNavigator.handleError(handler, lstWC.get(lstWC.indexOf(source)), item, error, strMessage, null, null, logger);

				// Log for server
				log(Level.FINE, LUtil.logWrapCollapsible("Error is handled for source: " + err, logger.toString()));
			} catch (Exception e) {
				log(Level.SEVERE, "Could not handle source error " + error, e);
			}
		}
	}


	public void sourceScanning(AWorkflowSourceModel source, boolean fScanning) {
	}
	
	
	public void sourceWaiting(AWorkflowSourceModel source, boolean fWaiting) {
	}
	
	
	/**
	 * When there is no setup model, the component list is empty and every current source is
	 * removed.
	 */
	private void updateSources() {
		synchronized (getSources()) {
			// This workflow belong to workflow setup model
			WorkflowSetupModel setup = getWorkflowSetupModel();
			
			// Find sources to add
			List<AWComponentModel> lstWC = setup == null ? new ArrayList<AWComponentModel>() : CorbitWorkflowMapUtil.getMapComponents(setup.getWorkflowMap(), null);
			for(AWComponentModel cmp : lstWC) {
				if(cmp instanceof IWorkflowSourceModel && !getSources().contains(cmp)) {
					// A new source
					IWorkflowSourceModel src = CorbitServer.getWComponentManager().createWorkflowSourceCopy(getWorkflowVCID(), (AWorkflowSourceModel)cmp);
					getSources().add(src);
					sourceAdded(Arrays.asList(src));
					/*
					 * If running, new source should start
					 */
					if(isRunning()) {
						log(Level.FINE, "Source <b>" + cmp.getName() + "</b> was added in running workflow, will start added source");
						setSourceRunning(src, true);
					}
				}
			}
			
			// Find sources to remove
			List<IWorkflowSourceModel> lstRemove = new ArrayList<IWorkflowSourceModel>();
			for(IWorkflowSourceModel mod:getSources()) {
				if(!lstWC.contains(mod)) {
					// Source was removed
					lstRemove.add(mod);
					log(Level.FINE, "Source <b>" + mod.getName() + "</b> was not part of the sources anymore");
				}
			}
			for(IWorkflowSourceModel mod:lstRemove) {
				if(isRunning()) {
					// Stop source
					setSourceRunning(mod, false);
				}
				getSources().remove(mod);
			}
		}
	}
	
}

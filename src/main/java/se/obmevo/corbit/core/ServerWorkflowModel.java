/*
 * Server-side workflow that takes items reported by its sources (assets, emails, files, FTP files,
 * timer ticks), checks them against handling models held in the database server, and queues new
 * ones with the handler manager. queueUpdate reads the queued handlers for this workflow and
 * starts one HandleThread per item, up to the maximum number of concurrent handlings. The handler
 * map, keyed by object ID, records the running threads and is the lock for the processing, queue
 * and result counters. A finished HandleThread calls addHandled, or setSuspended on error, which
 * can escalate to addFailed. Each of these goes through stopHandle, which frees the slot and
 * schedules another queueUpdate on the Swing event thread, so queued items keep flowing in.
 * checkModelPropertiesImpl converts two legacy properties into workflow map items and links.
 */
package se.obmevo.corbit.core;

import com.bravea.AVersionModel;
import com.bravea.IPropertyModel;
import com.bravea.util.LogUtil;
import com.bravea.util.StringUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javafx.beans.value.ChangeListener;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.xml.transform.TransformerException;

import se.obmevo.IItemWrapper;
import se.obmevo.LThread;
import se.obmevo.ThreadIDHolder;
import se.obmevo.bucket.BucketString;
import se.obmevo.corbit.common.AStationFilterModel;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.AWorkflowModel;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.AdvancedLogger;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.FTTimerObject;
import se.obmevo.corbit.common.HandlingEvent;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.IWorkflowSourceListener;
import se.obmevo.corbit.common.IWorkflowSourceModel;
import se.obmevo.corbit.common.SourceDetectedItem;
import se.obmevo.corbit.common.StationRunningState;
import se.obmevo.corbit.common.WorkflowComponentCategoryType;
import se.obmevo.corbit.common.WorkflowMapLinkModel;
import se.obmevo.corbit.common.notification.ASystemNotification;
import se.obmevo.corbit.common.portfolio.PortfolioAssetModel;
import se.obmevo.corbit.core.util.WComponentLogUtil;
import se.obmevo.corbit.migrate.MigrationV6Util;
import se.obmevo.corbit.stationcomponent.source.ServerSourceFTP;
import se.obmevo.core.LUtil;
import se.obmevo.core.email.LEmailData;
import se.obmevo.core.ftp.LFtpFile;

/**
 * Workflow model server side version
 */
public class ServerWorkflowModel extends AWorkflowModel
implements IWorkflowSourceListener, Serializable, ThreadIDHolder {
	/**
	 * For Serializable 
	 */
	private static final long serialVersionUID = 1L;

	//*****
	//***** ThreadIDHolder
	//*****
	
	private transient int THREAD_ID_WORKFLOW;
	
	/**
	 * Key that getCurrentThreadID matches to return the current workflow thread ID; the same key
	 * is passed to every WorkflowThread and HandleThread created here.
	 */
	private transient String THREAD_WORKFLOW_KEY;

  private static final long MAX_CACHE_FILE_SIZE = 2097152;

	/**
	 * Holds ServerWorkflowListener registrations as class/listener pairs that the three fire
	 * methods scan; created lazily by getListenerList because the field is transient.
	 */
	private transient EventListenerList mlistenerList;
	
  /**
   * One shared instance, built lazily, so that sourceDeactivated removes exactly the object that
   * sourceActivated added.
   */
  private transient PropertyChangeListener mlistenerSourceChange;

  private transient PropertyChangeListener mlistenerWorkflowChange;

  private transient ChangeListener<? super Number> mlistenerState;

	/**
	 * One shared instance registered on the "status" property of each queued handler; stopHandle
	 * removes the same instance.
	 */
	private transient PropertyChangeListener mlistenerObjectChange;

	private transient boolean mfCacheLoaded;
	
	private transient WorkflowHandleThreadGroup mthrgrp;

	/**
	 * Built lazily by getWorkflowThread with the thread ID current at that moment; setActive
	 * clears it so the next activation builds a thread with the new ID.
	 */
	private transient WorkflowThread mthrWorkflow;
	
	/**
	 * Maps an object ID to its running HandleThread. A key is present only while that item is
	 * being handled, which lets startHandle refuse a second thread for the same ID. The map also
	 * serves as the monitor for the counter updates.
	 */
	private transient Map<String,HandleThread> mmapHandling;

	/**
	 * Written by setActive only after the workflow thread has been started.
	 */
	private transient boolean mfActive;

  private AdvancedLogger mloggerAdv;

  /**
   * Set by setServerInitiated and never cleared in this class; setModelPropertyImpl rejects
   * runningState writes while it is false.
   */
  private boolean mfServerInitiated = false;

  /**
   * Creates a workflow model
   */
  public ServerWorkflowModel(){
  	// Fields that are not transient and have no initializer are left to the superclass
  	// constructor.
  	super();
  	
  	// Starts at 0; setActive increments it before building a workflow thread, so the first
  	// activation runs with ID 1.
  	THREAD_ID_WORKFLOW = 0;
  	THREAD_WORKFLOW_KEY = "workflow";
  	
    workflowComponentUtilProperty().set(CorbitServer.getWComponentManager());

  	// Logs every running state transition at FINER, for example from one StationRunningState value
  	// to another.
  	runningStateProperty().addListener((observable, oldValue, newValue) -> {
	    log(Level.FINER, "Running state changed: " + oldValue + " &rarr; " + newValue);
		});
  }

  /**
   * Ends handling of an item as a failure: frees its slot, counts the error, reports to the
   * handler manager, notifies listeners and then starts a PostFailureThread that carries the
   * failure reason.
   */
  public void addFailed(HandlingModel handler, String strFailureReason) {
  	PostFailureThread thrFailure = null;
  	
  	// Stopping first removes the map entry and lowers the processing count before the error is
  	// counted and listeners hear that the object is done.
  	stopHandle(handler);
    // Counters are changed under the handler map lock, the same lock startHandle and stopHandle
    // use for the processing count.
    synchronized(getHandlers()) {
      setHandledErrorCount(getHandledErrorCount() + 1);
    }

    log(Level.INFO, "Object ", handler.getObjectID(), " failed and will be removed from queue.");
    
    CorbitServer.getHandlerManager().objectFailed(this, handler, handler.getSourceObject());

    fireObjectDone(handler);

    // The reason travels with the item; setSuspended passes "failureSuspension" when the
    // suspension limit is reached.
    thrFailure = new PostFailureThread(handler,
    		handler.getSourceObject(),
    		strFailureReason);
    thrFailure.start();
    
    thrFailure = null;
  }

  /**
   * Called by a HandleThread after successful handling. It first mirrors a locally deleted FTP
   * cache file onto the FTP server, then frees the slot and counts the item as either ignored or
   * handled OK.
   */
  public void addHandled(HandleThread thr) {
  	HandlingModel handler = thr.getHandler();
  	
  	HandlingEvent eventTmp = null;

    //  Before removing local FTP (cached) file,
    //  check if the handling was deleting the local FTP file
    //  if the local FTP file has been deleted, delete it on the
    //  FTP server as well
		if(handler.getFTPFile() != null
				&& handler.isDownloaded(handler.getFTPFile().getObjectID())) {
    	// Any exception in this FTP check is printed and swallowed, so stopHandle and the counters
    	// below still run.
    	try {
    		handler.log(Level.FINE, 
    				"Checking if local FTP file is still present, has local FTP file: "
    				+ (handler.getLocalFtpFile(handler.getFTPFile(), false) != null)
    				+ (handler.getLocalFtpFile(handler.getFTPFile(), false) == null ? "" : ", local file ("
    						+ handler.getLocalFtpFile(handler.getFTPFile(), false) + ") exists: "
    						+ handler.getLocalFtpFile(handler.getFTPFile(), false).fileExists()));
			  // The deletion is mirrored only when a local FTP file object exists but its file is
			  // gone; a missing local file object skips this block.
			  if(handler.getLocalFtpFile(handler.getFTPFile(), false) != null
			  		&& !handler.getLocalFtpFile(handler.getFTPFile(), false).fileExists()) {
			  	
			  	handler.log(Level.FINE, "Local FTP is no longer present, deletiing on FTP server as well");
			  	
  		    // The deleteFTP event is added to the handler manager before the delete call, so it is
  		    // recorded even if the delete then throws.
  		    if(handler.getSource() != null) {
  	    		eventTmp = new HandlingEvent(handler.getSourceObject());
  	    		eventTmp.setType("deleteFTP");
  	    		CorbitServer.getHandlerManager().addEvent(handler, eventTmp);
  	    		((ServerSourceFTP)handler.getSource()).deleteFtpFile(handler.getFTPFile());
  		    }
			  }
			} catch(Exception e) {
				e.printStackTrace();
			}
    }

  	// Runs after the FTP check, so the handler's FTP data is still available while the check runs.
  	stopHandle(handler);
  	
    // An ignored item is reported and counted separately from one handled OK, and never in both
    // counters.
    if(handler.isIgnored()) {
      CorbitServer.getHandlerManager().objectIgnored(this, handler, handler.getSourceObject());
      synchronized(getHandlers()) {
        setHandledIgnoredCount(getHandledIgnoredCount() + 1);
      }
    } else {
      CorbitServer.getHandlerManager().objectHandled(this, handler, handler.getSourceObject());
      synchronized(getHandlers()) {
        setHandledOkCount(getHandledOkCount() + 1);
      }
    }

    fireObjectDone(handler);
    
    handler = null;
    eventTmp = null;
  }

  /**
   * Registers a new handler for status changes. Unless fInitialLoading is set, it also reports the
   * item to the handler manager and re-evaluates the queue. Every call shown in this class passes
   * false.
   */
  private void addToQueue(HandlingModel handler, boolean fInitialLoading) {
  	
		//	register with the object as a change listener.  note that the object must
		//	fire change notifications in order to signal the status change
    if(!fInitialLoading) {
    	CorbitServer.getHandlerManager().objectQueued(this, handler, handler.getSourceObject());
    }
		// stopHandle removes this listener when handling ends, so status changes stop being
		// relayed after that point.
		handler.addPropertyChangeListener("status", getListenerObjectChange());

		//	re-evaluate the queue and fire a change notification on the event thread
    if(!fInitialLoading) {
	    // Deferred to the Swing event thread, so the queue is re-evaluated after the current
	    // source callback has returned.
	    SwingUtilities.invokeLater(() -> {
	    	queueUpdate(true);
	      fireObjectChange(handler);
	    });
    }
  }

	/**
	 * Listeners are notified by fireObjectChange, fireObjectDone and fireSuspensionChange.
	 */
	public void addWorkflowListener(ServerWorkflowListener listener)	{
		getListenerList().add(ServerWorkflowListener.class,listener);
	}

  /**
   * Migrates the legacy properties "sourceList" and "filterActionTree" into workflow map items and
   * links. Each property is removed once converted, so a second run finds nothing to do.
   */
  @Override
	protected void checkModelPropertiesImpl() {
  	super.checkModelPropertiesImpl();

  	String strOld = null;

  	//*****
  	//***** Source list
  	//*****
  	
  	strOld = getModelProperty("sourceList", "");
  	// The value is a comma-separated list of old IDs; for example "4,7" looks up the converted
  	// source models for IDs 4 and 7.
  	if(strOld.length() > 0) {
  		StringTokenizer tokenSource = new StringTokenizer(strOld, ",");
  		
  		IPropertyModel modSource = null;
  		while(tokenSource.hasMoreElements()) {

  			int iIDTmp = Integer.parseInt(tokenSource.nextToken());
  			
  			modSource = MigrationV6Util.getOldModel(iIDTmp, AWorkflowSourceModel.class);
  			
  			// A model that is found but is not an AWorkflowSourceModel is skipped without a log
  			// entry.
  			if(modSource != null) {
  				if(modSource instanceof AWorkflowSourceModel) {
  					log(Level.FINER, 
  							"Adds source from old source list entry ID <i>" + iIDTmp + "</i>: "
  							+ modSource.getName() + "; VCID: " + ((AVersionModel)modSource).getVCID());
  					getWorkflowMap().getWorkflowItems().add((AWorkflowSourceModel)modSource);
  				}
  			} else {
  				log(Level.WARNING, "Could not find any converted source for ID <i>" + iIDTmp + "</i>");  				
  			}
  		}
  		
  		tokenSource = null;
  		modSource = null;
  		
  		// The property is removed even when some IDs could not be found.
  		removeModelProperty("sourceList");
  	}

  	//*****
  	//***** Filter/action tree
  	//*****

  	strOld =  getModelProperty("filterActionTree", "");
  	// Format is filters#actions. For example "1,3#5,7|9" gives filters 1 and 3; filter 1 gets
  	// actions 5 and 7, and filter 3 gets action 9. Without a "#" both tokenizers are empty,
  	// nothing is converted, and the property is still removed.
  	if(strOld.length() > 0) {
  		
  		log(Level.FINER, "Converts old filter/action tree: <b>" + strOld + "</b>");

  		// The part before "#" is split on commas into filter IDs; the part after it is split on
  		// "|" into one action group per filter, in the same order.
  		StringTokenizer tokenFilter = new StringTokenizer(
  				strOld.indexOf("#") == -1 ? "" : strOld.substring(0, strOld.indexOf("#")), ",");
  		StringTokenizer tokenAction = new StringTokenizer(
  				strOld.indexOf("#") == -1 ? "" : strOld.substring(strOld.indexOf("#") + 1), "|");

  		StringTokenizer token = null;
  		
  		IPropertyModel modFilter = null;
  		AStationFilterModel modFilterPrevious = null;

  		IPropertyModel modAction = null;
  		AWorkflowActionModel modActionPrevious = null;
  		
  		WorkflowMapLinkModel link = null;
  		
  		boolean fFirstFilter = true;
  		String strVCID = null;
  		String strActionOldList = null;
  		
  		while(tokenFilter.hasMoreElements()) {
  			
  			int iIDTmp = Integer.parseInt(tokenFilter.nextToken());

  			// When the action groups run out, nextToken throws, token becomes null and this filter
  			// gets no actions.
  			strActionOldList = "";
  			try {
  				strActionOldList = tokenAction.nextToken().trim();
  				token = new StringTokenizer(strActionOldList, ",");
  			} catch(Exception e) {
  				token = null;
  			}
  			
  			Object oldModel = MigrationV6Util.getOldModel(iIDTmp, AStationFilterModel.class);
  			// The action chain starts anew for each filter.
  			modActionPrevious = null;
  			
  			if(oldModel != null) {
  				
  				log(Level.FINER, 
  						"Found old filter entry for ID " + iIDTmp + ", <b>" + ((IPropertyModel)oldModel).getName() + "</b>, "
  								+ "has action list: " + strActionOldList);

					// The VCID is read before createCopy and set on the result. If the copy
					// throws, the exception is swallowed and the original model is used with the
					// same VCID.
					if(oldModel instanceof AStationFilterModel) {

						strVCID = ((AStationFilterModel)oldModel).getVCID();
  					try {
  						oldModel = ((AStationFilterModel)oldModel).createCopy();
  					} catch (InstantiationException | IllegalAccessException | IOException e) {
  					}
						((AStationFilterModel)oldModel).setVCID(strVCID);
						
						// The first filter is linked from the "INITIAL" node and connector to its
						// input. Each later filter is linked from the previous filter's pass-on
						// connector, so the filters form a single chain.
						if(fFirstFilter) {
							link = new WorkflowMapLinkModel("INITIAL", 
									"INITIAL",
									((AStationFilterModel)oldModel).getVIID(),
									((AStationFilterModel)oldModel).getConnectorInputUID());
						} else {
							link = new WorkflowMapLinkModel(modFilterPrevious.getVIID(), 
									modFilterPrevious.getConnectorPassonUID(),
									((AStationFilterModel)oldModel).getVIID(),
									((AStationFilterModel)oldModel).getConnectorInputUID());
						}
						
						getWorkflowMap().getWorkflowItems().add((IWComponentModel)oldModel);
						getWorkflowMap().getWorkflowLinks().add(link);

						// A filter ID that is not found, or is not a filter, leaves this and
						// fFirstFilter unchanged, so the next valid filter links to the last valid
						// one. That ID still uses up its action group.
						modFilterPrevious = (AStationFilterModel)oldModel;

						fFirstFilter = false;
						
	  				// Add action list of old tree with format #1,3,5,7|9,11,13,33,44
	  				while(token != null
	  						&& token.hasMoreElements()) {
  			
	  					iIDTmp = Integer.parseInt(token.nextToken());

	  					Object oldModel1 = MigrationV6Util.getOldModel(iIDTmp, AWorkflowActionModel.class);

			  			if(oldModel1 != null) {
			  				
			  				log(Level.FINER, 
			  						"Found old action entry for ID " + iIDTmp + ", <b>" + ((IPropertyModel)oldModel1).getName()
			  						+ "; VCID: " + ((AVersionModel)oldModel1).getVCID());

			  				try {
					  			if(oldModel1 instanceof AWorkflowActionModel) {
					  				
					  				strVCID = ((AWorkflowActionModel)oldModel1).getVCID();
					  				
							  		try {
				  						oldModel1 = ((AWorkflowActionModel)oldModel1).createCopy();
				  					} catch (InstantiationException | IllegalAccessException | IOException e) {
				  						// On a failed copy the original action model is kept and
				  						// still receives the VCID and its links.
				  						log(Level.SEVERE, "Could not create action copy", e);
				  					}
							  		
							  		((AWorkflowActionModel)oldModel1).setVCID(strVCID);

										// The first action of a filter is linked from the filter's
										// pass connector, not its pass-on connector. Each later
										// action is linked from the previous action's pass-on
										// connector.
										if(modActionPrevious != null) {
											link = new WorkflowMapLinkModel(modActionPrevious.getVIID(), 
													modActionPrevious.getConnectorPassonUID(),
													((AWorkflowActionModel)oldModel1).getVIID(),
													((AWorkflowActionModel)oldModel1).getConnectorInputUID());
										} else {
											link = new WorkflowMapLinkModel(
													((AStationFilterModel)oldModel).getVIID(), 
													((AStationFilterModel)oldModel).getConnectorPassUID(),
													((AWorkflowActionModel)oldModel1).getVIID(),
													((AWorkflowActionModel)oldModel1).getConnectorInputUID());
										}
										
										getWorkflowMap().getWorkflowItems().add((IWComponentModel)oldModel1);
										getWorkflowMap().getWorkflowLinks().add(link);

										modActionPrevious = (AWorkflowActionModel)oldModel1;
					  				
					  			} else {
					  				log(Level.WARNING, 
	  	  								"Old setup detected. The old action ID ", iIDTmp, " was found but that ID is not an action: ", oldModel1);
					  			}
			  				} catch(Throwable e) {
			  					// A failure on one action is logged and the loop moves on to the
			  					// next action ID of the same group.
			  					log(Level.SEVERE, "Could not add converted action", e);
			  				}
			  			} else {
	  	  				log(Level.WARNING,
	  	  						"Old setup detected. The old action ID ", iIDTmp, " was found but no plugin "
	  	  								+ "was found in the system with this ID");
			  			}
	  				}
					} else {
	  	  		log(Level.WARNING,
	  	  				"Old setup detected. The old filter ID ", iIDTmp, " was found but that ID is not a filter: ",
	  	  						oldModel);
					}
  			} else {
  				log(Level.WARNING,
  						"Old setup detected. The old filter ID ", iIDTmp, " was found but no old plugin was "
  								+ "found in the system with this ID");
  			}
  		}
		
  		tokenFilter = null;
  		tokenAction = null;

  		token = null;
  		
  		modFilter = null;
  		modFilterPrevious = null;

  		modAction = null;
  		modActionPrevious = null;
  		
  		strVCID = null;
  		
  		// Removed after the loop, even if some filters or actions could not be converted.
  		removeModelProperty("filterActionTree");
  	}
  }
  
  /**
   * Sets the running state, starts every SOURCE-category item in the workflow map, then runs
   * queueUpdate directly so that items already queued in the database can start.
   */
  public void doStart(StationRunningState state) {
  	List<IWComponentModel> lstWI = getWorkflowMap().getWorkflowItems();
  	
  	setRunningState(state);

    log(Level.INFO, "Starts workflow");

    //  start sources
    int iM = lstWI.size();
    for(int i = 0; i < iM; i++) {
    	if(lstWI.get(i).getCategory() == WorkflowComponentCategoryType.SOURCE) {
        log(Level.FINE, "Starts source ", lstWI.get(i).getName());
        setSourceRunning((IWorkflowSourceModel)lstWI.get(i), true);
      }
    }

    queueUpdate(false);
    
    lstWI = null;
  }

  /**
   * Sets the running state and stops every SOURCE-category item; handle threads already running
   * are not touched here (forceProcessingToFinish does that).
   */
  public void doStop(StationRunningState state) {
  	List<IWComponentModel> lstWI = getWorkflowMap().getWorkflowItems();
  	
  	setRunningState(state);
  	
    log(Level.FINEST, "Stops workflow");

    //  stop sources
    int iM = lstWI.size();
    for(int i = 0; i < iM; i++) {
    	if(lstWI.get(i).getCategory() == WorkflowComponentCategoryType.SOURCE) {
        log(Level.FINE, "Stops source ", lstWI.get(i).getName());
        setSourceRunning((IWorkflowSourceModel)lstWI.get(i), false);
      }
    }
  }
	
  /**
   * Runs on whichever thread calls it: the Swing event thread from addToQueue, the thread that
   * changed a handler's status, or the caller of stopHandle.
   */
  protected void fireObjectChange(HandlingModel obj) {
		Object[] rglistener = getListenerList().getListenerList();

    //  process each listener
		int iM = rglistener == null ? 0 : rglistener.length - 1;
		// The array alternates class and listener, and iM is the length minus 1, so i + 1 stays in
		// bounds. With two listeners the length is 4, iM is 3 and i takes the values 0 and 2.
		for(int i = 0; i < iM; i+=2) {
			//	check if the object is a ServerWorkflowListener.  if so, then get
			//	the correct class and report to the listener
			if(rglistener[i] == ServerWorkflowListener.class) {
				((ServerWorkflowListener)rglistener[i + 1]).workflowObjectChange(this, obj);
			}
		}
		
		rglistener = null;
	}
  
  /**
   * Called once per finished item, from addHandled or addFailed; the handler's HTML is logged
   * before the listeners are notified.
   */
  protected void fireObjectDone(HandlingModel obj) {
		Object[] rglistener = getListenerList().getListenerList();

		log(Level.FINE, LogUtil.wrapCollapsible("Fires object done", obj.toHTMLString()));
		
    //  process each listener
		int iM = rglistener == null ? 0 : rglistener.length - 1;
		for(int i = 0; i < iM; i+=2) {
			//	check if the object is a ServerWorkflowListener.  if so, then get
			//	the correct class and report to the listener
			if(rglistener[i] == ServerWorkflowListener.class) {
				((ServerWorkflowListener)rglistener[i + 1]).workflowObjectDone(this, obj);
			}
		}

		rglistener = null;
	}
  
	/**
	 * Called by setSuspended when an item is suspended rather than failed, and by suspensionEnd.
	 */
	public void fireSuspensionChange(HandlingModel obj) {
		Object[] rglistener = getListenerList().getListenerList();
		
		// process each listener
		int iM = rglistener == null ? 0 : rglistener.length - 1;
		for(int i = 0; i < iM; i+=2) {
			// check if the object is a ServerWorkflowListener.  if so, then get
			// the correct class and report to the listener
			if(rglistener[i] == ServerWorkflowListener.class) {
				((ServerWorkflowListener)rglistener[i + 1]).workflowObjectSuspensionChange(this, obj);
			}
		}
		
		rglistener = null;
	}
	
 /**
  * Stops all handling taking place, even though handling currently is not complete.
  */
  public void forceProcessingToFinish() {
      //  stop handling of all objects from a copy of the handler list,
      //  since stopHandle removes entries from the map
      synchronized(getHandlers()) {
        // Java monitors are reentrant, so stopHandle can lock this map again while this block
        // holds it. Each stopHandle also schedules a queueUpdate, which may start queued items
        // again if the workflow is still running.
        List<HandleThread> lst = new ArrayList<>();
        lst.addAll(getHandlers().values());
      
        for(HandleThread thr : lst) {
          stopHandle(thr.getHandler());
        }
      }
  }

	/**
	 * Created on first use around this model's logger and reused afterwards.
	 */
	public AdvancedLogger getAdvancedLogger() {
		if(mloggerAdv == null) {
			mloggerAdv = new AdvancedLogger(getLogger());
		}
		
		return mloggerAdv;
	}
	
	/**
	 * Returns the current workflow thread ID for the "workflow" key and 0 for any other key.
	 */
	@Override
	public int getCurrentThreadID(String strThreadClass) {
		if(THREAD_WORKFLOW_KEY.equals(strThreadClass)) { return THREAD_ID_WORKFLOW; }
		
		return 0;
	}

	
  /**
   * Returns the map of object IDs to their handling threads
   *
   * @return  the map of object IDs to their handling threads
   */
  private Map<String,HandleThread> getHandlers() {
    // Created lazily because the transient field is null after deserialization.
    if(mmapHandling == null) {
      mmapHandling = new HashMap<>();
    }
    return mmapHandling;
  }

	protected EventListenerList getListenerList()	{
		if(mlistenerList == null)	{
			mlistenerList = new EventListenerList();
		}
		return mlistenerList;
	}
	
	/**
	 * Kept as one instance so that the listener added in addToQueue can be removed in stopHandle.
	 */
	private PropertyChangeListener getListenerObjectChange() {
		if(mlistenerObjectChange == null) {
			mlistenerObjectChange = new PropertyChangeListener() {
        @Override
				public void propertyChange(PropertyChangeEvent evt) {

					//	propertyChange() is called when the status of an object changes
					HandlingModel handler = (HandlingModel)evt.getSource();
          fireObjectChange(handler);
          
          handler = null;
        }};
		}

		return mlistenerObjectChange;
	}
	
  /**
   * Kept as one instance so that the same object is both added and removed on the source.
   */
  private PropertyChangeListener getListenerSourceChange() {
    
    if(mlistenerSourceChange == null) {
      mlistenerSourceChange = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
        }};
    }
    
    return mlistenerSourceChange;
  }

	/**
	 * Scans every workflow item and keeps the last SOURCE whose VCID matches; returns null if none
	 * matches.
	 */
	public AWorkflowSourceModel getSourceWithVCID(String strVCID) {
		
		AWorkflowSourceModel source = null;

		//	loop the workflow map and find the source with the VCID
		for(IWComponentModel mod : getWorkflowMap().getWorkflowItems()) {
			if(mod.getCategory() == WorkflowComponentCategoryType.SOURCE) {
				if(mod.getVCID().equals(strVCID)) {
					source = (AWorkflowSourceModel)mod;
				}
			}
		}
		
		return source;
	}

	/**
	 * Reused until setActive clears it; the ID is fixed when the thread is created.
	 */
	public WorkflowThread getWorkflowThread() {
		if(mthrWorkflow == null) {
			mthrWorkflow = new WorkflowThread(THREAD_ID_WORKFLOW, this, THREAD_WORKFLOW_KEY);
		}
		
		return mthrWorkflow;
	}

	public boolean isActive() {
		return mfActive;
	}

	/**
	 * Checks if the indicated object is in queue or being handled
	 * 
	 * @param obj, the item to check for duplication
	 * @param strSourceVCID, VCID of the source where the object is expected to be located
	 * @param fRigidSearch, true to perform a rigid search, matching the object ID
	 * @return true if the object is in the queue or being process
	 */
	private boolean isInQueue(IItemWrapper obj, String strSourceVCID, boolean fRigidSearch) {
		//	get all queued and active HandlingModels from the DB
    List<HandlingModel> lstQueue = CorbitServer.getDBServer().getHandlerHandling().getHandlingModels(
    		fRigidSearch ? obj.getObjectID() : null,
    		getVCID(),
    		strSourceVCID,
    		Arrays.asList(0, -10, 1), -1, getLogger());
    
    //  check if the object is in queue
    boolean fInQueue = false;
    // Result codes from compareWorkflowObject: 0 or 10 means the object is already queued. 1, 11
    // or 12 hands the new object to the queued handler and also counts as queued, and 11 or 12
    // also request a queue update. Any other value moves on to the next entry.
    int iCompare = 0;
    boolean fQueueUpdate = false;
    
    log(Level.FINER,
    		"Checks if " + obj.getObjectID() + " is in queue, has "
    		+ (lstQueue == null ? "no queue" : lstQueue.size() + " items in queue"));
    // A rigid search passes the object ID to the query; a non-rigid one (used for timers) passes
    // null and compares against every matching handler for this workflow and source.
    if(lstQueue != null) {
    	try {
  	    for(int i = 0, iM = lstQueue.size(); i < iM; i++) {
  		    iCompare = lstQueue.get(i).compareWorkflowObject(obj, false);
  		    log(Level.FINER,
  	    		"Checks if " + obj.getObjectID() + " is in queue, compares with object in backend: " + iCompare);
  		    
  		    //	check if the two objects represent the same item
  		    if(iCompare == 0
  		    		|| iCompare == 10) {
  		    	fInQueue = true;
  		    	break;
  		    }
  		    
  		    //	otherwise update the queued item with the new object
  		    else if(iCompare == 1
  		    		|| iCompare == 11
  		    		|| iCompare == 12) {
  		    	
  		    	//	set the source object of the queued handler
  		    	lstQueue.get(i).setSourceObject(obj);
  		    	
  		    	//	the queue must be updated
  		    	if(iCompare == 11
  		    			|| iCompare == 12) {
  		    		fQueueUpdate = true;
  		    	}
  		    	
  		    	fInQueue = true;
  		    	break;
  		    }
  		    
  	    }
    	} catch(Exception e) {
    		// An exception during a comparison leaves fInQueue false, so the caller will queue a
    		// new handler for the item.
    		e.printStackTrace();
    	}
    }

    //	the queued item was updated, re-evaluate the queue
    if(fQueueUpdate) {
    	// The queue is re-evaluated later on the Swing event thread, with fSaveCache set to true.
    	SwingUtilities.invokeLater(() -> {
    		queueUpdate(true);
    	});
    }
    
    lstQueue = null;
    
    return fInQueue;
  }
  
  public boolean isServerInitiated() {
  	return mfServerInitiated;
  }
	
  /**
   * Updates the queue: removes duplicate weak references, updates the queue count
   * and starts handling queued objects up to the MaxConcurrentHandlings property
   */
	public void queueUpdate(boolean fSaveCache) {
		List<HandlingModel> lstQueue = null;
		// The limit is read once per call, at the start.
		int iMaxConcurrent = getMaxConcurrentHandling();
		
		//	check if the queue needs to be updated
		if(isRunning()) {
			// The database is queried only while at least one handling slot is free; when all
			// slots are taken nothing is fetched and nothing is logged.
			if(getProcessingCount() < iMaxConcurrent) {
				
				try {
					lstQueue = 
							CorbitServer.getDBServer().getHandlerHandling().getHandlingModels(
							null, getVCID(), null, Arrays.asList(0), -1, getLogger());
				} catch(Exception e) {
					log(Level.SEVERE, "Queue check error", e);
				}
				
    		log(Level.FINE,
    				"Queue check, currently ", lstQueue == null ? "[NULL]" : String.valueOf(lstQueue.size()),
    				" objects in queued state");
    		
    		// A database error leaves lstQueue null; the method returns without changing the queue
    		// count.
    		if(lstQueue == null) {
    			return;
    		}
    		
    		//	if two objects are in queue where one is weak and the other is strong, remove the weak
    		int iM = lstQueue.size();
    		// For each weak item, the first later item that compares as the same (result >= 0) is
    		// examined. If it is also weak, the later one is dropped. If it is strong, the weak
    		// one at i is dropped and i is stepped back so the shifted element is checked.
    		// Example: [weak A, strong A] keeps only strong A, and the queue count becomes 1.
    		// Exceptions are swallowed and that item is skipped.
    		for(int i = 0; i < iM; i++) {
    			try {
          	if(lstQueue.get(i).getSourceObject().isWeakReference()) {
          		for(int j = i + 1; j < iM; j++) {
          			int iCompare = lstQueue.get(j).compareWorkflowObject(lstQueue.get(i));
          			if(iCompare >= 0) {
          				if(lstQueue.get(j).getSourceObject().isWeakReference()) {
          					log(Level.FINE, "Found double weak references in queue for " + lstQueue.get(j) + ", removing one");
          					lstQueue.remove(j);
          					iM--;
          					break;
          				} else {
          					log(Level.FINE,
          							"Found both weak and strong references in queue for " + lstQueue.get(j)
          							+ ", removing the weak reference");
          					lstQueue.remove(i);
          					iM--;
          					i--;
          					break;
          				}
          			}
          		}
          	}
    			} catch(Throwable e) {}
        }
          		
    		// The count is set from the pruned list; startHandle lowers it by one for each item it
    		// starts.
    		setQueueCount(lstQueue.size());

    		if(isRunning()) {
	    		//	loop the queue and start handling jobs
	    		for(int i = 0, iM1 = iM; getProcessingCount() < iMaxConcurrent && i < iM1; i++) {
	    			if(!isRunning()) {
	    				break;
	    			}
	    			try {
	    				log(Level.FINE,
	    						LogUtil.wrapCollapsible("Starts handling from queue: <b>"
	    								+ lstQueue.get(i).getSourceObject().getName() + "</b>",
	    								lstQueue.get(i).getObjectInfoHTML()));
	    				startHandle(lstQueue.get(i));
	    			} catch(Throwable e) {
	    				log(Level.SEVERE, "Error when checking queue object " + lstQueue.get(i), e);
	    			}
	    		}
	    		
	    		log(Level.FINE, "Queue check is done, current processing count: " + getProcessingCount());
				} else {
					log(Level.FINE, "Queue check is not done since workflow is not running");
				}
			}
		} else {
  		log(Level.FINE, "Queue check is not done since workflow is not running");
		}
		
		lstQueue = null;
	}

  public void removeWorkflowListener(ServerWorkflowListener listener)	{
  	getListenerList().remove(ServerWorkflowListener.class, listener);
	}
	
	/**
	 * Does nothing if the state is unchanged. Otherwise it increments the workflow thread ID and
	 * drops the old thread reference; on activation it starts a new thread with the given initial
	 * delay.
	 */
	public void setActive(boolean fActive, long lInitialDelay) {
		
		//	ensure that the desired scenario hasnt already been set
		if(isActive() == fActive) {
			return;
		}
		
		// HandleThreads created after this point get the new ID.
		THREAD_ID_WORKFLOW++;
		
		mthrWorkflow = null;
		
		if(fActive) {
			log(Level.INFO, "Activates workflow <b>", getName(), "</b>");
			getWorkflowThread().setInitialDelay(lInitialDelay);
			getWorkflowThread().start();
		} else {
			log(Level.INFO, "Deactivates workflow <b>", getName(), "</b>");
		}
		
		mfActive = fActive;
	}
	
	@Override
	public void setRunningState(StationRunningState state) {
		super.setRunningState(state);
	}

	/**
	 * A runningState write is refused, returning false without reaching the superclass, until
	 * setServerInitiated has been called; other keys always pass through.
	 */
	@Override
  protected boolean setModelPropertyImpl(
      String strKey, String strValue, boolean fEncodePasswords, boolean fMoreUpdates) {

		//	only accept running state changes initiated by the server
		if("runningState".equals(strKey)
				&& !isServerInitiated()) {
			return false;
		} else {
			return super.setModelPropertyImpl(strKey, strValue, fEncodePasswords, fMoreUpdates);
		}
  }

  public void setServerInitiated() {
  	mfServerInitiated = true;
  }

  /**
   * When starting, a new WComponentLogUtil for this workflow and source is attached before the
   * source util starts the source. When stopping, the existing log util, if any, is cleaned up
   * first.
   */
  public void setSourceRunning(IWorkflowSourceModel source, boolean fRun) {
  	
  	if(fRun) {
  		WComponentLogUtil logutil = new WComponentLogUtil(this, source);
  		source.setLogUtil(logutil);
  	} else {
  		if(source.getLogUtil() != null) {
  			source.getLogUtil().cleanup();
  		}
  	}
  	
  	CorbitServer.getSourceUtil().setSourceRunning(this, source, fRun);
  }

  /**
   * Stops handling of the indicated item and suspends it, or marks it as failed
   * when it has been suspended too many times
   *
   * @param handler, the currently suspended object
   */
  public void setSuspended(HandlingModel handler, boolean fSuspend) {
  	
  	// A negative limit means suspension never escalates. With a limit of 3, a suspension count of
  	// 3 calls addFailed with "failureSuspension", and a count of 2 reports a suspension.
  	int iFailCount = getSuspensionCountBeforeFailure();

  	stopHandle(handler);

    if(iFailCount >= 0 && handler.getSuspensionCount() >= iFailCount) {
    	// addFailed calls stopHandle again; by then the map entry is gone, so the processing count
    	// is not decremented twice, but listeners and the queue are notified again.
    	addFailed(handler, "failureSuspension");
    } else {
      CorbitServer.getHandlerManager().objectSuspendedStart(this, handler, handler.getSourceObject());
      fireSuspensionChange(handler);
    }
  }
  
  /**
   * Subscribing this workflow as source listener is what makes the source's sourceHandle*
   * callbacks reach it.
   */
  public void sourceActivated(SourceThread thr) {
  	log(Level.FINER,
  			LogUtil.wrapCollapsible("Adds source listener to " + thr.getSource().getName(), thr.getSource().toHTMLString()));
  	thr.getSource().addSourceListener(this);
  	thr.getSource().addPropertyChangeListener(getListenerSourceChange());
  }
  
  /**
   * Undoes sourceActivated with the same listener instances.
   */
  public void sourceDeactivated(SourceThread thr) {
  	log(Level.FINER,
  			LogUtil.wrapCollapsible("Removes source listener from " + thr.getSource().getName(), thr.getSource().toHTMLString()));
  	thr.getSource().removeSourceListener(this);
  	thr.getSource().removePropertyChangeListener(getListenerSourceChange());
  }

  public void sourceError(AWorkflowSourceModel source, ASystemNotification notification) {
  }

  /**
   * Checks by object ID whether the asset is already queued or active for this workflow and
   * source. If not, it queues a new handler with the asset XML stored in the strong bucket
   * "Portfolio.Asset". Both branches return true.
   */
  @Override
	public boolean sourceHandleAsset(AWorkflowSourceModel source, PortfolioAssetModel asset,
			SourceDetectedItem detectedItem) {
  	boolean fHandle = false;

  	if(isInQueue(asset, source.getVCID(), true)) {
			log(Level.FINER,
					"Notification about source asset detected: " + asset.getFileName() + ": asset is already in queue");
  		fHandle = true;
  	} else {
			log(Level.FINER,
					"Notification about source asset detected: " + asset.getFileName() + ": handler will be added to queue");
      HandlingModel handler = new ServerHandlingModel(getVCID(), source.getVCID(), asset, detectedItem);
      
      //  insert an asset bucket
      try {
		    handler.setStrongBucketValue("Portfolio.Asset", new BucketString(
		    		StringUtil.formatXML(asset.toXML())));
      } catch (TransformerException | IOException e) {
      	// A formatting failure is logged and the handler is still queued, without the asset
      	// bucket.
      	log(Level.SEVERE, "Could not format asset XML", e);
      }

      addToQueue(handler, false);
  		fHandle = true;

  		handler = null;
  	}
  	
		return fHandle;
	}
  
  /**
   * Same flow as sourceHandleAsset for an email, without a bucket; returns true in both branches.
   */
  public boolean sourceHandleEmail(AWorkflowSourceModel source, LEmailData email, SourceDetectedItem detectedItem) {
    boolean fHandle = false;

  	if(isInQueue(email, source.getVCID(), true)) {
  		
			log(Level.FINER,
					"Notification about source email detected: " + email.toHTMLString() + ": item is already in queue");
    	fHandle = true;
  		
    } else {
  	  HandlingModel objWorkflow = new ServerHandlingModel(getVCID(), source.getVCID(), email, detectedItem);
  	  
			log(Level.FINER,
					"Notification about source email detected: " + email.toHTMLString() + ": item handling starts");

  	  addToQueue(objWorkflow, false);
        
  	  fHandle = true;
  	  
  	  objWorkflow = null;
  	}

    return fHandle;
  }

  /**
   * Same flow for a file; returns true whether the file was already queued or newly queued.
   */
  public boolean sourceHandleFile(AWorkflowSourceModel source, FTFile file, SourceDetectedItem detectedItem) {
    boolean fHandle = false;

  	if(isInQueue(file, source.getVCID(), true)) {
			log(Level.FINER,
					"Notification about source file detected: " + file + ": file is already in queue");
    	fHandle = true;
    } else {
			log(Level.FINER,
					"Notification about source file detected: " + file + ": file handling starts");

  	  HandlingModel handler = new ServerHandlingModel(getVCID(), source.getVCID(), file, detectedItem);

  	  addToQueue(handler, false);

  	  fHandle = true;
  	  
  	  handler = null;
    }
  	
    return fHandle;
  }

  /**
   * Same flow for an FTP file, with no log entries; returns true in both branches.
   */
  public boolean sourceHandleFTPFile(AWorkflowSourceModel source, LFtpFile fileFTP, SourceDetectedItem detectedItem) {
    boolean fHandle = false;

  	if(isInQueue(fileFTP, source.getVCID(), true)) {	//	isInQueue() also handles weak/strong references
    	fHandle = true;
    } else {
  	  HandlingModel objWorkflow = new ServerHandlingModel(getVCID(), source.getVCID(), fileFTP, detectedItem);

  	  addToQueue(objWorkflow, false);

  	  fHandle = true;

  	  objWorkflow = null;
    }
  	
    return fHandle;
  }

  /*
   * An item is about to be added to the queue, the workflow checks
   * if the object is already found in the workflow.  Returns true if it should be handled
   */
  public boolean sourceHandleQuestion(AWorkflowSourceModel source, String strObjectID) {
  	List<HandlingModel> lstQueue = null;
  	LEmailData email = null;
  	
  	boolean fIgnore = false;
  	  	
    // Looks up this object ID for this workflow and source in the statuses 0 and -10, which are
    // fewer statuses than isInQueue checks.
    lstQueue = CorbitServer.getDBServer().getHandlerHandling().getHandlingModels(
    		strObjectID,
    		getVCID(),
    		source.getVCID(),
    		Arrays.asList(0, -10), -1, getLogger());

    log(Level.FINER, "Checks to handle email with ID <b>", strObjectID, "</b>");
    
		for(int i = 0, iM = lstQueue.size(); i < iM; i++) {
		
  		// A weak-reference entry never blocks handling; only a non-weak entry whose email has this
  		// same object ID does. For example, a single weak entry makes the method return true.
  		if(lstQueue.get(i).getSourceObject().isWeakReference()) {
  			log(Level.FINER,
  					"Email <b>", strObjectID,
  					"</b> has a weak reference in workflow, workflow wants to handle this");
  		} else {
      	email = lstQueue.get(i).getEmail();
  
      	if(email != null && email.getObjectID().equals(strObjectID)) {
  				log(Level.FINER,
  						"Email <b>", strObjectID, "</b> is already found in station and will be ignored for further handling");
          
          fIgnore = true;
          break;
        }
  		}
    }
    
    log(Level.FINER,
    		"Email <b>", strObjectID, "</b> ", fIgnore ? "will be ignored for handling" : "should be handled in station");
    
    lstQueue = null;
    email = null;
		
    return !fIgnore;
  }

  /**
   * The timer check is non-rigid, so any queued or active item for this source that compares equal
   * to a new timer object blocks it, and the method returns false. Otherwise a new timer handler
   * without a detected item is queued and the method returns true.
   */
  public boolean sourceHandleTimer(AWorkflowSourceModel source) {
  	
    boolean fHandle = false;
    
    boolean fInQueue = isInQueue(new FTTimerObject(), source.getVCID(), false);
    
    if(fInQueue) {
			log(Level.WARNING, "Timer object fired but is already in queue, skipping the new timer");
    	return fHandle;
    }
    
		log(Level.FINER, "Timer object fired, ok to add to queue");

		HandlingModel objWorkflow = new ServerHandlingModel(getVCID(), source.getVCID(), new FTTimerObject(), null);

	  addToQueue(objWorkflow, false);

	  fHandle = true;

	  objWorkflow = null;
  	
    return fHandle;
  }

	@Override
	public void sourceScanning(AWorkflowSourceModel source, boolean fScanning) {
	}

	@Override
	public void sourceWaiting(AWorkflowSourceModel source, boolean fWaiting) {
	}
	
  /**
   * Starts a handling thread for the indicated item unless it is already being handled
   */
  private void startHandle(HandlingModel handler) {

    //  sync on the handlers so that an item is only started once
  	HandleThread thr = null;
  	
    // The check and the put happen under one lock, so two concurrent queue updates cannot start
    // the same object ID twice. The source is told of the start, the handler is stamped with this
    // workflow's VCID, and the counters are adjusted before the thread starts.
    synchronized(getHandlers())  {
    	
    	if(!getHandlers().containsKey(handler.getObjectID())) {
    		
      	handler.getSource().reportHandleStart(this, handler.getSourceDetectedItemUID());
      	
      	handler.setWorkflowVCID(getVCID());
      	
    		thr = new HandleThread(THREAD_ID_WORKFLOW, this, THREAD_WORKFLOW_KEY, handler);
    		
	      getHandlers().put(handler.getObjectID(), thr);

	      setProcessingCount(getProcessingCount() + 1);
	      setQueueCount(getQueueCount() - 1);
	      
	      thr.start();
    	}
    }
    
  	thr = null;
  }
  
  /**
   * Stops handling the indicated item and finalizes it
   */
  private void stopHandle(HandlingModel handler) {
  	
  	HandleThread thr = null;
  	
    // remove returns null when the item was not being handled; in that case the processing count
    // is left alone, so repeated calls do not lower it twice.
    synchronized(getHandlers())   {
      thr = getHandlers().remove(handler.getObjectID());
      
      handler.log(Level.FINE,
      		"Stops handling thread: " + thr);
      
      if(thr != null) {
        setProcessingCount(getProcessingCount() - 1);
      }
    }

    // Removed outside the lock; the final change notification below is still fired directly.
    handler.removePropertyChangeListener("status", getListenerObjectChange());

    fireObjectChange(handler);
    
  	// Re-evaluated on the event thread so that the freed slot can be given to the next queued
  	// item.
  	SwingUtilities.invokeLater(() -> {
  		queueUpdate(false);
  	});
    
    thr = null;
  }

  /**
   * Notifies listeners, then schedules a queue update on the event thread.
   */
  public void suspensionEnd(HandlingModel handler) {
    fireSuspensionChange(handler);
    
    SwingUtilities.invokeLater(() -> {
    	queueUpdate(false);
    });
  }
	
	/**
	 * One thread per handled object, named "Handler " plus the object ID, created only by
	 * startHandle.
	 */
	public class HandleThread extends LThread {
		private HandlingModel mhandler;
		
		public HandleThread(int iThreadID, ServerWorkflowModel workflow, String strThreadClass, HandlingModel handler) {
			super(iThreadID, workflow, strThreadClass, "Handler " + handler.getObjectID());
			mhandler = handler;
		}

		/**
		 * Private, yet reachable from addHandled, because the enclosing class may access an inner
		 * class's private members.
		 */
		private HandlingModel getHandler() {
			return mhandler;
		}

	  /**
	   * The source first returns the item to handle. Null means the source is not ready: this is
	   * logged and the handler is shut down without calling addHandled or setSuspended.
	   */
	  public void runImpl() {
	  	List<String> lstActionVCID = null;
	  	
	  	AStationFilterModel filter = null;
	  	AWorkflowActionModel action = null;
	  	
	  	boolean fError = false;
	  	
	  	IItemWrapper objHandle = null;
	  	
	    //  let the source update the item before handling starts
	  	objHandle = ((ServerSource)getHandler().getSource()).updateItemForHandling(
	  			getHandler().getSourceDetectedItemUID(),
	  			getHandler().getSourceObject());
	  	
	  	if(objHandle == null) {
	  		getHandler().log(Level.INFO,
	  				"<div class=\"warning\">"
	  						+ "Handling will not start, the source is not ready to handle this item: "
	  						+ getHandler().getSourceObject().getName() + "</div>");
	  		getHandler().shutdown();
	  	} else {
	  		// Handling continues with the item returned by the source, not the one that was
	  		// originally detected.
	  		getHandler().setSourceObject(objHandle);
	  		
		  	@SuppressWarnings("unused")
		  	LEmailData mod = getHandler().getEmail();
		  	
		  	try {
		  		getHandler().log(Level.INFO,
		  				LogUtil.wrapCollapsible("<div class=\"primary\">"
		  						+ "Handling starts "
		  						+ (getHandler().getSourceObject() == null ? "-No source object-" : getHandler().getSourceObject().getName())
		  						+ "</div>",
		  						getHandler().getObjectInfoHTML()));
		  		
		  		fError = false;
		  		
		  		sleepAndCheck(10);
		      
		  		CorbitServer.getHandlerManager().objectHandling(getHandler(), getHandler().getSourceObject());

		  		// The actual filter and action processing is delegated here; any Throwable it
		  		// raises sends the item down the suspension path.
		  		ServerWorkflowUtil.handleObject(getHandler());
		  	} catch (Throwable e) {
		  		fError = true;
		  		getHandler().log(Level.SEVERE, "Error when handling object", e);
		  	} finally {
		  		// On error the item goes to setSuspended, which may escalate to addFailed;
		  		// otherwise addHandled frees the slot. In both cases the handler is shut down
		  		// afterwards.
		  		if(fError) {
		  			getHandler().log(Level.INFO,
			  				"<div class=\"" + (fError ? "danger" : "information") + "\">"
			  						+ "Handling suspended "
			  						+ getHandler().getSourceObject().getName()
			  						+ "</div>");
		  			ServerWorkflowModel.this.setSuspended(getHandler(), true);
		  		} else {
		  			ServerWorkflowModel.this.addHandled(this);
		  			getHandler().log(Level.INFO,
			  				"<div class=\"" + (fError ? "danger" : "information") + "\">"
			  						+ "Handling done "
			  						+ getHandler().getSourceObject().getName()
			  						+ " ["
			  						+ (getHandler().getHandlingEndTime() - getHandler().getHandlingStartTime())
			  						+ " ms]</div>");
		  		}
			  	
		  		getHandler().shutdown();		  		
		  	}
	  	}

	  	lstActionVCID = null;
	  	filter = null;
	  	action = null;
	  	objHandle = null;
	  }	  
	}
	  
	  /**
	   * Thread for post failure handling of an item.<br>
	   */
	  public class PostFailureThread extends Thread {

	  	private HandlingModel mhandler;
	  	private IItemWrapper mobjHandle;
	  	private String mstrReason;
	  	
	  	public PostFailureThread(HandlingModel handler, IItemWrapper objHandle, String strReason) {
	  		// Placed in the thread group stored under "App.mainThreadGroup", and made a daemon so
	  		// it does not keep the JVM alive.
	  		super((ThreadGroup)LUtil.get("App.mainThreadGroup"), "Post failure handle");
	  		setDaemon(true);
	  		
	  		mhandler = handler;
	  		mobjHandle = objHandle;
	  		mstrReason = strReason;
	  	}
	  	
	  	@Override
	    public void run() {
	    }
	  }
}

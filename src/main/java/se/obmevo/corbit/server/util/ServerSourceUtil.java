/*
 * Tracks which workflows each source runs in, starts and stops one SourceThread per source and
 * workflow pair, and keeps a per-source list of detected items that is cached on disk.
 * setSourceRunning updates the source-to-workflow map and the thread map and registers the source
 * under its VIID; restartSource and forceScan act on the threads it made. Each detected-item list
 * is an observable list created on first access and filled from its .dat file; every change to it
 * starts a thread that rewrites that file after 20 ms, and every added item not yet reported gets
 * its own SourceDetectedItemThread. That thread waits until the source is marked initialized, then
 * hands the item to the source once its wanted start time has passed and its checksum matches the
 * stored one. The maps are created by their getters on first use; the detected-items map is the
 * lock for item and workflow bookkeeping, and the thread map for thread bookkeeping.
 */
package se.obmevo.corbit.server.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import se.obmevo.ThreadIDHolder;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.IWSourceUtil;
import se.obmevo.corbit.common.IWorkflowSourceModel;
import se.obmevo.corbit.common.SourceDetectedItem;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerLiveWorkflowModel;
import se.obmevo.corbit.server.ServerSource;
import se.obmevo.corbit.server.SourceThread;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;
import se.obmevo.core.LUtil;
import se.obmevo.util.LogUtil;

public class ServerSourceUtil implements ThreadIDHolder, IWSourceUtil {
    /**
     * Each list holds a workflow VCID at most once; the key is created by setSourceRunning even on
     * a stop call, and an emptied list stays in the map, while isActive only checks the key.
     */
    private Map<String, List<String>> mmapSourceVCIDWorkflowVCID; // Map with source VCID as key and what workflow VCID's holds this source
    
    /**
     * Holds at most one thread per workflow for a source, since setSourceRunning starts one only
     * when none with that workflow VCID is present; guarded by synchronizing on this map.
     */
    private Map<String, List<SourceThread>> mmapSourceVCIDThread; // Map with source VCID together with its threads
    /**
     * Keyed by source VIID; each list carries the listener from mmapSourceDetectedListener and is
     * filled from the disk cache the first time getSourceDetectedItems asks for it. The map itself
     * is the lock for item, load, save and workflow-map changes.
     */
    private Map<String, ObservableList<SourceDetectedItem>> mmapSourceDetectedItem;    
    /**
     * One wrapper per source VIID, created once and reused, so every list made for that VIID
     * shares one ListChangeListener.
     */
    private Map<String, SourceDetectedItemsListener> mmapSourceDetectedListener;

    /**
     * Keys come from getID, so an entry is replaced on every setSourceRunning call for the pair,
     * whether starting or stopping.
     */
    private Map<String, Integer> mmapWorkflowSourceThreadID; // Map, key is workflow-source (ordered list, workflow VCID first), data is source thread number
    /**
     * Read and written only through the synchronized isSourceInitialized and setSourceInitialized;
     * setSourceRunning resets the entry to false before changing a thread.
     */
    private Map<String, Boolean> mmapSourceVIIDInitialized; // Map with all source VIID's marking if source is initialized or not
    
    /**
     * Filled when a thread is started and emptied when it is stopped; the item listener uses it to
     * find the model for a VIID.
     */
    private Map<String, AWorkflowSourceModel> mmapSourceVIID; // Map with all current source VIID
    

    /**
     * Duplicates are dropped by the list's contains, so equality of SourceDetectedItem decides; a
     * null item is ignored. Adding to the observable list fires its listener, which starts
     * handling of the item and a cache save.
     */
    public void addSourceDetectedItem(String strSourceVIID, SourceDetectedItem item) {
        synchronized (getSourceDetectedItems()) {
            if (item != null) {
                List<SourceDetectedItem> lst = getSourceDetectedItems(strSourceVIID);
                
                if (!lst.contains(item)) {
                    lst.add(item);
                }
            }
        }
    }

    /**
     * Works on a copy so the list can change while checking. An item is dropped when its source
     * was removed, or when it is handled and there is no workflow or the workflow does not use the
     * cache; for example a handled item of a caching workflow stays.
     */
    public void cleanupSourceDetectedItems(String strSourceVIID, ServerLiveWorkflowModel workflow) {
        List<SourceDetectedItem> lstRemove = new ArrayList<>();
        List<SourceDetectedItem> lst = new ArrayList<>(getSourceDetectedItems(strSourceVIID));
        
        for (SourceDetectedItem item: lst) {
            if ((item.isHandled() && (workflow == null || !workflow.getWorkflowSetupModel().isUsingCache())) || item.isSourceRemoved()) {
                lstRemove.add(item);
            }
        }
        
        if (!lstRemove.isEmpty()) {
            removeSourceDetectedItems(strSourceVIID, lstRemove);
        }
    }

    /**
     * The id is the current clock in milliseconds narrowed to int, so only its low 32 bits are
     * kept and it may be negative; it overwrites any earlier id stored for the same workflow and
     * source.
     */
    private int createNewThreadID(String strWorkflowVCID, IWorkflowSourceModel source) {
        int iNew = (int) System.currentTimeMillis();

        getWorkflowSourceThreadID().put(getID(strWorkflowVCID, source), iNew);

        return(iNew);
    }

    /**
     * The listener wrapper is created only if none exists for the VIID, and must be attached
     * before loadSourceDetectedItems runs, since loading looks the wrapper up by VIID.
     */
    private ObservableList<SourceDetectedItem> createSourceDetectedList(String strVIID) {
        ObservableList<SourceDetectedItem> lst = FXCollections.observableArrayList();

        synchronized (getSourceDetectedListeners()) {
            if (!getSourceDetectedListeners().containsKey(strVIID)) {
                getSourceDetectedListeners().put(strVIID, new SourceDetectedItemsListener(strVIID));
            }
        }
        
        lst.addListener(getSourceDetectedListeners().get(strVIID).getListener());
        
        return(lst);
    }

    /**
     * Only threads whose workflow VCID equals the given workflow are told to scan; an unknown
     * source VCID yields an empty list and no action.
     */
    public void forceScan(ServerLiveWorkflowModel workflow, AWorkflowSourceModel source) {
        synchronized (getSourceThreadMap()) {
            for (SourceThread t: getSourceThreadMap().getOrDefault(source.getVCID(), new ArrayList<>())) {
                if (t.getWorkflowVCID().equals(workflow.getVCID())) {
                    t.forceScan();
                }
            }
        }
    }

    /**
     * Keys are the strings built by getID, so the argument must be in that workflow---source form
     * to match; an unknown key gives 0. The loop gives the same result as a direct map lookup.
     */
    @Override
    public int getCurrentThreadID(String strThreadClass) {
        for (String strKey: getWorkflowSourceThreadID().keySet()) {
            if (strKey.equals(strThreadClass)) {
                return(getWorkflowSourceThreadID().get(strKey));
            }
        }
        
        return(0);
    }

    /**
     * Example: workflow VCID w1 and source VCID s9 give w1---s9. Used both as the thread id map
     * key and as a value passed to each new SourceThread.
     */
    private String getID(String strWorkflowVCID, IWorkflowSourceModel source) {
        return(strWorkflowVCID + "-" + "--" + source.getVCID());
    }

    /**
     * mkdirs runs on every lookup and its result is not checked, so a failed creation only shows
     * up when a save opens the file and logs the error.
     */
    private File getSourceDetectedCacheFolder() {
        File file = CorbitServer.getPrefManager().getCacheFolder();
        
        file = new File(file, "source-detected-items");
        file.mkdirs();
        
        return(file);
    }

    private Map<String, ObservableList<SourceDetectedItem>> getSourceDetectedItems() {
        if (mmapSourceDetectedItem == null) {
            mmapSourceDetectedItem = new HashMap<>();
        }

        return(mmapSourceDetectedItem);
    }

    /**
     * On first access for a VIID the list is created with its listener and then loaded from the
     * cache file, all under the map lock so two callers cannot create two lists. Never returns
     * null.
     */
    public List<SourceDetectedItem> getSourceDetectedItems(String strSourceVIID) {
        synchronized (getSourceDetectedItems()) {
            if (!getSourceDetectedItems().containsKey(strSourceVIID)) {
                getSourceDetectedItems().put(strSourceVIID, createSourceDetectedList(strSourceVIID));
                
                // Load detected items if they exists
                loadSourceDetectedItems(strSourceVIID, getSourceDetectedItems().get(strSourceVIID));
            }
            
            return(getSourceDetectedItems().get(strSourceVIID));
        }
    }

    private Map<String, SourceDetectedItemsListener> getSourceDetectedListeners() {
        if (mmapSourceDetectedListener == null) {
            mmapSourceDetectedListener = new HashMap<>();
        }
        
        return(mmapSourceDetectedListener);
    }

    /***
     * Get source with specific VIID
     */
    private AWorkflowSourceModel getSourceForVIID(String strVIID) {
        // Returns null when no started thread has registered this VIID, or after its thread was
        // stopped.
        return(getSourceVIID().get(strVIID));
    }

    private Map<String, AWorkflowSourceModel> getSourceVIID() {
        if (mmapSourceVIID == null) {
            mmapSourceVIID = new HashMap<>();
        }
        
        return(mmapSourceVIID);
    }

    private Map<String, Boolean> getSourceVIIDInitialized() {
        if (mmapSourceVIIDInitialized == null) {
            mmapSourceVIIDInitialized = new HashMap<>();
        }

        return(mmapSourceVIIDInitialized);
    }

    /***
     * Get list of threads available for specific source VCID
     */
    private Map<String, List<SourceThread>> getSourceThreadMap() {
        if (mmapSourceVCIDThread == null) {
            mmapSourceVCIDThread = new HashMap<>();
        }
        
        return(mmapSourceVCIDThread);
    }

    /***
     * Get source VCID's together with what workflows they are currently part of
     */
    private Map<String, List<String>> getSourceWorkflowMap() {
        if (mmapSourceVCIDWorkflowVCID == null) {
            mmapSourceVCIDWorkflowVCID = new HashMap<>();
        }

        return(mmapSourceVCIDWorkflowVCID);
    }

    private Map<String, Integer> getWorkflowSourceThreadID() {
        if (mmapWorkflowSourceThreadID == null) {
            mmapWorkflowSourceThreadID = new HashMap<>();
        }

        return(mmapWorkflowSourceThreadID);
    }

    /**
     * True when the source VCID has an entry in the workflow map; setSourceRunning creates that
     * entry and keeps it even when its workflow list is empty.
     */
    public boolean isActive(IWorkflowSourceModel source) {
        return(getSourceWorkflowMap().containsKey(source.getVCID()));
    }

    /**
     * A VIID with no entry counts as not initialized.
     */
    public synchronized boolean isSourceInitialized(String strVIID) {
        if (getSourceVIIDInitialized().containsKey(strVIID) && getSourceVIIDInitialized().get(strVIID)) {
            return(true);
        }
        
        return(false);
    }

    /**
     * Checks only the first thread for this workflow and reports whether isReallyAlive holds for
     * it; false when the source has no thread in that workflow.
     */
    public boolean isRunning(ServerLiveWorkflowModel workflow, IWorkflowSourceModel source) {
        synchronized (getSourceThreadMap()) {
            for (SourceThread t: getSourceThreadMap().getOrDefault(source.getVCID(), new ArrayList<>())) {
                if (t.getWorkflowVCID().equals(workflow.getVCID())) {
                    return(t.isReallyAlive());
                }
            }
        }
        
        return(false);
    }

    /**
     * Expects the file to hold one SourceDetectedItem array, as saveSourceDetectedItems writes; a
     * missing file leaves the list empty, and a read or cast failure is logged and adds nothing.
     */
    private void loadSourceDetectedItems(String strSourceVIID, ObservableList<SourceDetectedItem> lst) {
        synchronized (getSourceDetectedItems()) {
            File fileC = getSourceDetectedCacheFolder();
            
            fileC = new File(fileC, strSourceVIID + ".dat");
            
            if (fileC.exists()) {
                FileInputStream fi = null;
                ObjectInputStream oi = null;
                
                try {
                    fi = new FileInputStream(fileC);
                    oi = new ObjectInputStream(fi);

                    // Requires the wrapper for this VIID to exist already, which
                    // createSourceDetectedList ensures; the finally block clears the flag again
                    // even when reading fails.
                    getSourceDetectedListeners().get(strSourceVIID).setSilent(true); // Set source listener silent while loading
                    lst.addAll((SourceDetectedItem[]) oi.readObject());
                    
                    LUtil.log(Level.FINER, LUtil.logWrapCollapsible("Loads all source detected items for source VIID " + strSourceVIID, "<ul><li>" + LUtil.join(lst, "</li><li>") + "</li></ul>"));
                } catch (Exception e) {
                    LogUtil.log(Level.SEVERE, new Object[] {"Could not load source detected item cache from file " + fileC, e});
                } finally {
                    getSourceDetectedListeners().get(strSourceVIID).setSilent(false);
                    
                    // Close failures are ignored; closing the object stream first also closes the
                    // file stream under it.
                    try {
                        if (oi != null) {
                            oi.close();
                        }
                        if (fi != null) {
                            fi.close();
                        }
                    } catch (IOException e) {}
                }
            }
        }
    }

    /**
     * Each given item removes one equal entry; null or empty input does nothing. Removal fires the
     * list listener, which schedules a cache save.
     */
    public void removeSourceDetectedItems(String strSourceVIID, List<SourceDetectedItem> lstItems) {
        synchronized (getSourceDetectedItems()) {
            if (lstItems != null && !lstItems.isEmpty()) {
                List<SourceDetectedItem> lst = getSourceDetectedItems(strSourceVIID);
                
                synchronized (lst) {
                    for (SourceDetectedItem item: lstItems) {
                        lst.remove(item);
                    }
                }
            }
        }
    }

    /***
     * Restart source, in all its workflows if no workflow VCID is given
     */
    public void restartSource(String strWorkflowVCID, IWorkflowSourceModel source) {
        // The lock is reentrant, so the recursive calls and setSourceRunning can take this same
        // map lock again.
        synchronized (getSourceDetectedItems()) {
            if (strWorkflowVCID == null) {
                // The workflow list is copied because each restart removes and re-adds the
                // workflow in the live list, which would break iteration over it.
                List<String> lstWorkflowVCID = new ArrayList<>();
                
                lstWorkflowVCID.addAll(getSourceWorkflowMap().getOrDefault(source.getVCID(), new ArrayList<>()));
                
                if (LUtil.isLogging(Level.FINER)) {
                    LUtil.log(Level.FINER, "Restarts source " + source.getName() + " that is currently present in " + lstWorkflowVCID.size() + " workflows");
                }
                
                for (String strWVCID: lstWorkflowVCID) {
                    restartSource(strWVCID, source);
                }
            } else {
                // Stopping first removes the existing thread, so the start that follows finds none
                // and creates a fresh thread with a new id.
                setSourceRunning(strWorkflowVCID, source, false);
                setSourceRunning(strWorkflowVCID, source, true);
            }
        }
    }

    /**
     * Writes the whole current list as one array, replacing the file; nothing is written when no
     * list exists for the VIID, so an older file stays.
     */
    private void saveSourceDetectedItems(String strSourceVIID) {
        synchronized (getSourceDetectedItems()) {
            File fileC = getSourceDetectedCacheFolder();

            fileC = new File(fileC, strSourceVIID + ".dat");
            
            if (getSourceDetectedItems().containsKey(strSourceVIID)) {
                FileOutputStream f = null;
                ObjectOutputStream o = null;
                
                try {
                    f = new FileOutputStream(fileC);
                    o = new ObjectOutputStream(f);
                    
                    o.writeObject(getSourceDetectedItems().get(strSourceVIID).toArray(new SourceDetectedItem[0]));
                } catch (Exception e) {
                    LogUtil.log(Level.SEVERE, new Object[] {"Could not save source detected item cache to file " + fileC, e});
                } finally {
                    try {
                        if (o != null) {
                            o.close();
                        }
                        if (f != null) {
                            f.close();
                        }
                    } catch (IOException e) {}
                }
            }
        }
    }

    /**
     * The source must be a ServerSource; its flag is set before the workflow is told, and a
     * failure while notifying is logged as a warning while the flag stays changed.
     */
    public void setActive(String strWorkflowVCID, IWorkflowSourceModel source, boolean fActive) {
        ((ServerSource) source).setActive(fActive);
        
        try {
            if (fActive) {
                CorbitServer.getLiveWorkflowManager().getDataWithVCID(strWorkflowVCID).sourceActivated(source);
            } else {
                CorbitServer.getLiveWorkflowManager().getDataWithVCID(strWorkflowVCID).sourceDeactivated(source);
            }
        } catch (Exception e) {
            CorbitServer.getLogManager().log(Level.WARNING, "Could not handle source activation status change in workflow", e);
        }
    }

    /**
     * Synchronized on this object, matching isSourceInitialized.
     */
    public synchronized void setSourceInitialized(String strSourceVIID, boolean fInit) {
        getSourceVIIDInitialized().put(strSourceVIID, fInit);
    }

    /***
     * Toggle running status of specific source in specific workflow
     */
    public void setSourceRunning(String strWorkflowVCID, IWorkflowSourceModel source, boolean fRun) {
        SourceThread thrSourceTmp = null;
        boolean fThreadFound = false;
        // A new thread id is created on every call, even when stopping or when a thread already
        // runs, and stored for the pair.
        int iThreadID = createNewThreadID(strWorkflowVCID, source);
        
        // The source is marked uninitialized first, so item threads for this VIID wait until it is
        // marked initialized again.
        setSourceInitialized(source.getVIID(), false);
        
        synchronized (getSourceDetectedItems()) {
            // The workflow list is created even when stopping, which makes isActive true for this
            // source from then on.
            if (getSourceWorkflowMap().get(source.getVCID()) == null) {
                getSourceWorkflowMap().put(source.getVCID(), new ArrayList<>());
            }

            if (fRun) {
                if (!getSourceWorkflowMap().get(source.getVCID()).contains(strWorkflowVCID)) {
                    getSourceWorkflowMap().get(source.getVCID()).add(strWorkflowVCID);
                }
            } else {
                getSourceWorkflowMap().get(source.getVCID()).remove(strWorkflowVCID);
            }
        }
        
        synchronized (getSourceThreadMap()) {
            if (fRun) {
                    // Make sure we are not already running thread for this source + workflow
                if (!getSourceThreadMap().containsKey(source.getVCID())) {
                    getSourceThreadMap().put(source.getVCID(), new ArrayList<>());
                }
                
                fThreadFound = false;
                
                // Only one thread per source and workflow is allowed; if one exists the call does
                // nothing more here.
                for (SourceThread t: getSourceThreadMap().get(source.getVCID())) {
                    if (t.getWorkflowVCID().equals(strWorkflowVCID)) {
                        fThreadFound = true;
                        
                        break;
                    }
                }
                
                if (!fThreadFound) {
                    // A log util writing to the workflow's log folder is set on the source before
                    // the thread starts.
                    thrSourceTmp = new SourceThread(iThreadID, this, getID(strWorkflowVCID, source), strWorkflowVCID, source);
                    
                    // Setup log util for source in workflow
                    WComponentLogUtil logutil = new WComponentLogUtil(source, CorbitServerUtil.getWorkflowLogFolder(strWorkflowVCID));
                    source.setLogUtil(logutil);
                    
                    // The thread is added and the VIID registered before start, so the item
                    // listener can find the source.
                    getSourceThreadMap().get(source.getVCID()).add(thrSourceTmp);
                    
                    getSourceVIID().put(source.getVIID(), (AWorkflowSourceModel) source);
    
                    // Start/resume
                    thrSourceTmp.start();
                }
            } else {
                // Only the first thread for the workflow is stopped; the loop breaks right after
                // removing it, so iteration does not go on over the changed list.
                if (getSourceThreadMap().containsKey(source.getVCID())) {
                    for (SourceThread t: getSourceThreadMap().get(source.getVCID())) {
                        if (t.getWorkflowVCID().equals(strWorkflowVCID)) {
                                // Stop
                            t.interrupt();
                            
                                // Cleanup log util
                            if (source.getLogUtil() != null) {
                                source.getLogUtil().cleanup();
                            }
                            
                            getSourceThreadMap().get(source.getVCID()).remove(t);
                            
                            // With the VIID entry gone, detected-item events for this VIID log a
                            // missing source until the source is started again.
                            getSourceVIID().remove(source.getVIID());
                            
                            break;
                        }
                    }
                }
            }
        }

        thrSourceTmp = null;
        strWorkflowVCID = null;
    }

    /**
     * One new thread per item not yet reported, placed in the main thread group and named after
     * the item; reported items are skipped, and a null source ignores the whole batch.
     */
    private void sourceDetectedItems(AWorkflowSourceModel modSource, List<? extends SourceDetectedItem> items) {
        if (modSource != null) {
            for (SourceDetectedItem item: items) {
                if (!item.isReported()) {
                    new Thread(LUtil.getMainThreadGroup(), new SourceDetectedItemThread(modSource, item), "Detected item " + item.getName()).start();
                }
            }
        }
    }

    /***
     * Wraps SourceDetectedItems
     */
    private class SourceDetectedItemsListener {
        /**
         * Holds one lazily created change listener per source VIID, plus a flag that
         * loadSourceDetectedItems sets around loading.
         */
        private ListChangeListener<? super SourceDetectedItem> mlistener;
        private String mstrSourceVIID;
        private boolean mfSilent;

        public SourceDetectedItemsListener(String strVIID) {
            mstrSourceVIID = strVIID;
        }

        /**
         * The same listener instance is returned on every call, so every list created for this
         * VIID shares it.
         */
        private ListChangeListener<? super SourceDetectedItem> getListener() {
            if (mlistener == null) {
                mlistener = new ListChangeListener<SourceDetectedItem>() {

                    @Override
                    public void onChanged(Change<? extends SourceDetectedItem> c) {
                        // Each change step is handled in order; only additions lead to work,
                        // removals are passed over.
                        while (c.next()) {
                            if (!c.getRemoved().isEmpty()) {
                                // Do nothing for now
                            }

                            if (!c.getAddedSubList().isEmpty()) {
                                // The source is looked up by VIID at event time, so it must
                                // already have been registered by setSourceRunning.
                                AWorkflowSourceModel source = getSourceForVIID(getSourceVIID());

                                if (source == null) {
                                    LUtil.log(Level.SEVERE, "Source for detected items not found");
                                } else {
                                    sourceDetectedItems(source, c.getAddedSubList()); // Pass the whole 'packet'
                                }
                            }
                        }

                        // A save starts after every change event, additions and removals alike;
                        // each runs in its own thread and writes the list as it is after the
                        // pause. An interrupt during the pause skips that save.
                        new Thread(() -> {
                            try {
                                Thread.sleep(20); // Wait 20 ms for any forthcoming events
                                
                                saveSourceDetectedItems(getSourceVIID());
                            } catch (InterruptedException e) {}
                        }, "Save detected items for source " + getSourceVIID()).start();
                    }
                };
            }

            return(mlistener);
        }

        public String getSourceVIID() {
            return(mstrSourceVIID);
        }

        public boolean isSilent() {
            return(mfSilent);
        }

        public void setSilent(boolean f) {
            mfSilent = f;
        }
    }

    /**
     * Carries one detected item from detection to the source's startHandle on its own thread.
     */
    private class SourceDetectedItemThread implements Runnable {
        private AWorkflowSourceModel msource;
        private SourceDetectedItem mitem;
        
        public SourceDetectedItemThread(AWorkflowSourceModel source, SourceDetectedItem item) {
            msource = source;
            mitem = item;
        }

        public SourceDetectedItem getItem() {
            return(mitem);
        }

        public AWorkflowSourceModel getSource() {
            return(msource);
        }

        @Override
        public void run() {
            String strChecksum = null;
            boolean fRun = true;
            
            // Repeats until the item is handed over, dropped or an error occurs.
            while (fRun) {
                try {
                    // Wait for source to be initialized
                    while (!isSourceInitialized(getSource().getVIID())) {
                        // A warning is logged on every 300 ms poll until the source is marked
                        // initialized.
                        getSource().log(Level.WARNING, "Source " + getSource() + " is not yet initialized, handling of <b>" + getItem().getName() + "</b> will wait...");
                        
                        Thread.sleep(300);
                    }
                    
                    // Locks the source's own detected list so the membership check sees a
                    // consistent list; an item no longer there is dropped.
                    synchronized (getSource().detectedItems()) {
                        if (!getSource().detectedItems().contains(getItem())) {
                            getSource().log(Level.FINER, "Detected item " + getItem().getUID() + " was no longer part of source detected items, will be ignored");
                            
                            fRun = false;
                            
                            return;
                        }
                    }

                    // Only items both reported and handled are dropped here; a reported but
                    // unhandled item goes on.
                    if (getItem().isReported() && getItem().isHandled()) {
                        getSource().log(Level.FINER, "Detected item " + getItem().getUID() + " has already been reported, will be ignored");
                        
                        fRun = false;
    
                        return;
                    }

                    // isActive checks this class's workflow map by source VCID.
                    if (!isActive(getSource())) {
                        getSource().log(Level.FINER, "Detected item " + getItem().getUID() + " has no active source, will be ignored");
                        
                        fRun = false;
    
                        return;
                    }

                    // When the wanted start time is still ahead, the loop repeats straight away
                    // without the 1500 ms pause.
                    if (getItem().getHandleWantedStartTime() <= System.currentTimeMillis()) { // Make sure we are time(gap) ready before going on                    
                        // The ServerSource computes the checksum from the item's object; comparing
                        // it with the stored one shows whether the object changed since the last
                        // pass.
                        strChecksum = ((ServerSource) getSource()).createChecksum(getItem().getObject(), false);

                        // Example: stored a1, now b2: detected time becomes now, stored checksum
                        // becomes b2, and after 1500 ms the next pass hands it over only if the
                        // checksum is still b2 and the wanted start time has been reached.
                        if (!getItem().getChecksum().equals(strChecksum)) { // Item has been modified, set new time and wait...
                            getItem().setDetectedTime(System.currentTimeMillis());

                            getSource().log(Level.FINER, new Object[] {"The item ", getItem().getObject(), " was modified (old checksum: " + getItem().getChecksum() + ", new checksum: " + strChecksum + "), setting new detected time and checksum"});
                            
                            getItem().setChecksum(strChecksum);
                        } else {
                            // Report to server callback so the SourceThread can actually handle the scheduled item
                            getItem().setReported(true);
                            
                            ((ServerSource) getSource()).startHandle(getItem());
                            
                            fRun = false;
                            
                            return;
                        }
                            
                        Thread.sleep(1500);
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and ends; the item stays unreported.
                    Thread.currentThread().interrupt();
                    fRun = false;
                } catch (Exception e) {
                    // Any other failure ends the thread after logging, leaving the item
                    // unreported; this thread does not retry it.
                    LogUtil.log(Level.SEVERE, new Object[] {"Could not handle detected item " + getItem().getName(), e});
                    fRun = false;
                }
            }
        }
    }
}

package se.obmevo.corbit.server.manager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

import se.obmevo.LThread;
import se.obmevo.LogListener;
import se.obmevo.ThreadIDHolder;
import se.obmevo.corbit.common.FTLogger;
import se.obmevo.corbit.common.IDatabaseModel;
import se.obmevo.core.LUtil;

/**
 * Manager keeping items in a cache and saving changed items to storage
 * 
 * @param <E>
 *            Type of the cached items
 */
public abstract class ACachedManager<E extends IDatabaseModel> extends LThread implements ThreadIDHolder,
		LogListener {
	// ///////////////////////////////////////////////////////////////////////////
	// Private Class Variables
	// ///////////////////////////////////////////////////////////////////////////
	/** ID for the save thread */
	private int SAVE_ID = 0;
	/** Sync cache lock */
	protected final String SYNC_CACHE = "syncCache";
	/** Save thread threadclass */
	private static final String SAVE_CLASS = "save";
	/**
	 * A small time before an item in the cache should be saved from cache to
	 * storage
	 */
	private static final long TIME_BEFORE_SAVE = 20000;

	// ///////////////////////////////////////////////////////////////////////////
	// Instance variables
	// ///////////////////////////////////////////////////////////////////////////
	/** Listeners for changes in the cache */
	private transient EventListenerList mlistenerList = new EventListenerList();
	/** Cache holding all items */
	private transient Map<String, SaveItem> mmapCache;
	/** Cache holding all items which is to save */
	private transient Set<SaveItem> mlstDirtyCache;
	/** Time of the last save in ms */
	private long mlLastSave;
	private FTLogger mlogger;

	/**
	 * Pending listener notifications, drained by the run loop. Access is guarded by synchronizing
	 * on the list itself.
	 */
	private List<CachedManagerAction> mlstAction = new ArrayList<CachedManagerAction>();
	private boolean mfRun;

	// ///////////////////////////////////////////////////////////////////////////
	// Constructors
	// ///////////////////////////////////////////////////////////////////////////
	/**
	 * @param thrgrp
	 * @param strName
	 */
	public ACachedManager(final ThreadGroup thrgrp, final String strName) {
		// Set up the thread with threadgroup and name (used for debugging)
		super(thrgrp, strName);
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Public Functions
	// ///////////////////////////////////////////////////////////////////////////
	/**
	 * Add a listener for changes in the cache of items
	 * 
	 * @param listener
	 *            Listener instance to add
	 */
	public void addCacheListener(final CacheListener<E> listener) {
		getListenerList().add(CacheListener.class, listener);

	}

	/**
	 * Cache of data changed
	 * 
	 * @param data
	 *            Data which changed
	 */
	protected void cacheChanged(final E data) {
		// Older queued changes for the same item are replaced by this one at the end of the queue.
		// If a removal is already queued, the change is dropped, so a queued removal is never
		// followed by a change for that item.
		synchronized (getActions()) {
			List<CachedManagerAction> lstRemove = new ArrayList<CachedManagerAction>();

			for (CachedManagerAction action : getActions()) {
				if (action instanceof ActionFireChange && action.getData().equals(data)) {
					lstRemove.add(action);
				} else if (action instanceof ActionFireRemove && action.getData().equals(data)) {
					// Item is already queued for removal
					return;
				}
			}

			// If there is any items to remove do it
			if (lstRemove.size() > 0) {
				getActions().removeAll(lstRemove);
			}

			// Add change to queue
			getActions().add(new ActionFireChange(data));
		}
	}

	/**
	 * Cache of data removed
	 * 
	 * @param data
	 *            Data which changed
	 */
	protected void cacheRemoved(final E data) {
		// Pending changes for the item are dropped as stale, and a second removal for the same
		// item is not queued.
		synchronized (getActions()) {
			List<CachedManagerAction> lstRemove = new ArrayList<CachedManagerAction>();

			for (CachedManagerAction action : getActions()) {
				if (action instanceof ActionFireChange && action.getData().equals(data)) {
					lstRemove.add(action);
				} else if (action instanceof ActionFireRemove && action.getData().equals(data)) {
					// Remove item already in queue of remove
					return;
				}
			}

			// If there is any items to remove do it
			if (lstRemove.size() > 0) {
				getActions().removeAll(lstRemove);
			}

			// Add change to queue
			getActions().add(new ActionFireRemove(data));
		}
	}

	/**
	 * Check if the item exist in cache
	 * 
	 * @return the cached item if it existed
	 */
	protected E checkCache(final E item) {
		// Every instance locks the same interned string literal. The scan goes through
		// checkIfCacheIsEqual rather than a key lookup, so a subclass override of equality is
		// respected.
		synchronized (SYNC_CACHE) {
			for (SaveItem si : getCache().values()) {
				if (checkIfCacheIsEqual(si.getItem(), item)) {
					return si.getItem();
				}
			}

			// Not cached: the given instance is returned unchanged.
			return item;
		}
	}

	/**
	 * Check if two item in the cache is equal
	 * 
	 * @param o1
	 *            Object 1
	 * @param o2
	 *            Object 2
	 */
	protected boolean checkIfCacheIsEqual(final E o1, final E o2) {
		return getItemKey(o1).equals(getItemKey(o2));
	}

	/**
	 * Perform all queued actions
	 * 
	 * @throws InterruptedException
	 */
	protected void doActions() throws InterruptedException {
		// Actions are copied and cleared under the lock, then performed outside it. Listener
		// callbacks therefore run without holding the queue lock, and actions queued meanwhile
		// wait for the next round.
		List<CachedManagerAction> lstAction = new ArrayList<CachedManagerAction>();

		synchronized (getActions()) {
			lstAction.addAll(getActions());
			getActions().clear();
		}

		for (CachedManagerAction action : lstAction) {
			action.performAction();
		}
	}

	/**
	 * Remove item from cache
	 * 
	 * @param si
	 *            Save Item instace to remove
	 */
	protected void doRemoveFromCache(final SaveItem si) {
		if (si == null) {
			// Can do nothing
			return;
		}

		// Dropping the item from the dirty cache discards any unsaved change to it; it is not
		// written to storage.
		synchronized (SYNC_CACHE) {
			// Remove from cache
			getCache().remove(getItemKey(si.getItem()));

			// Remove from dirty cache if existed
			synchronized (getDirtyCache()) {
				if (getDirtyCache().contains(si)) {
					getDirtyCache().remove(si);
				}
			}

			// Change has occured to cache
			cacheRemoved(si.getItem());
		}
	}

	/**
	 * Fire cache change of item
	 * 
	 * @param mod
	 *            Model of item to fire change for
	 */
	protected void fireCacheChanged(final E mod) {

		// Guaranteed to return a non-null array
		Object[] rglistener = getListenerList().getListenerList();

		// Process the listeners first to last, notifying
		// those that are interested in this event
		for (int i = 0; i < rglistener.length - 1; i += 2) {
			// EventListenerList stores class and listener pairs, hence the step of 2.
			if (rglistener[i] == CacheListener.class) {
				((CacheListener<E>) rglistener[i + 1]).cacheItemChanged(mod);
			}
		}

		rglistener = null;
	}

	/**
	 * Fire cache remove of item
	 * 
	 * @param mod
	 *            Model of item to fire change for
	 */
	protected void fireCacheRemoved(final E mod) {

		// Guaranteed to return a non-null array
		Object[] rglistener = getListenerList().getListenerList();

		// Process the listeners first to last, notifying
		// those that are interested in this event
		for (int i = 0; i < rglistener.length - 1; i += 2) {
			if (rglistener[i] == CacheListener.class) {
				((CacheListener<E>) rglistener[i + 1]).cacheItemRemoved(mod);
			}
		}

		rglistener = null;
	}

	protected List<CachedManagerAction> getActions() {
		if (mlstAction == null) {
			mlstAction = new ArrayList<CachedManagerAction>();
		}

		return mlstAction;
	}

	/**
	 * Get the global cache map
	 * 
	 * @return cache map
	 */
	public Map<String, SaveItem> getCache() {
		// TreeMap is not synchronized itself; the methods here access it while holding SYNC_CACHE.
		if (mmapCache == null) {
			mmapCache = new TreeMap<String, SaveItem>();
		}

		return mmapCache;
	}

	/**
	 * Cache holding all items which is to save to storage
	 */
	private Set<SaveItem> getDirtyCache() {
		if (mlstDirtyCache == null) {
			// Set membership uses SaveItem equals and hashCode, which go by the item key, so each
			// key appears at most once.
			mlstDirtyCache = new HashSet<SaveItem>();
		}

		return mlstDirtyCache;
	}

	/**
	 * @param strThreadClass
	 * @return
	 */
	@Override
	public int getCurrentThreadID(final String strThreadClass) {
		// SAVE_ID is the id given to the most recently started save thread. Any other thread class
		// gets 0.
		if (SAVE_CLASS.equals(strThreadClass)) {
			return this.SAVE_ID;
		}

		return 0;
	}

	/**
	 * Get keyname for item in item in cache
	 * 
	 * @param item
	 *            item to get key name for
	 * @return Key name
	 */
	protected abstract String getItemKey(final E item);

	public E getItemFromCache(final E data) {
		synchronized (SYNC_CACHE) {
			for (SaveItem si : getCache().values()) {
				if (checkIfCacheIsEqual(si.getItem(), data)) {
					return si.getItem();
				}
			}

			return data;
		}
	}

	/**
	 * Get all items as a List according to criteria
	 * 
	 * @param strWhere
	 *            Where to select for, SQL format
	 * @return List with the items
	 */
	public final List<E> getItems(final String strWhere,
			final int iLimitResult, final Logger logger) {
		List<E> lstTmp = null;
		List<E> lstResult = new ArrayList<E>();

		synchronized (SYNC_CACHE) {

			// The storage query runs while SYNC_CACHE is held, so every returned item is swapped
			// for its cached instance against a cache that cannot change meanwhile.
			lstTmp = getItemsImpl(strWhere, iLimitResult, logger);

			// Replace items if there exist items in cache
			for (E item : lstTmp) {
				lstResult.add(checkCache(item));
			}
		}

		lstTmp = null;

		return lstResult;
	}

	/**
	 * Get all items as a List according to criteria
	 * 
	 * @param strWhere
	 *            Where to select for, SQL format
	 * @return List with the items
	 */
	protected abstract List<E> getItemsImpl(final String strWhere, final int iLimitResult, final Logger logger);

	/**
	 * Get the last time saved in miliseconds
	 */
	private long getLastSave() {
		// With no save yet, the clock starts now, so the first save thread waits instead of saving
		// at once.
		if (mlLastSave <= 0) {
			mlLastSave = System.currentTimeMillis();
		}
		return mlLastSave;
	}

	/**
	 * Get the listenerlist used for listeners for changes in the manager
	 * 
	 * @return Listener list
	 */
	protected EventListenerList getListenerList() {
		if (mlistenerList == null) {
			mlistenerList = new EventListenerList();
		}

		return mlistenerList;
	}

	/**
	 * Get name of log file name
	 * 
	 * @return Name of log file name
	 */
	public abstract String getLogFileName();

	/**
	 * Get name of log folder
	 * 
	 * @return Name of log folder
	 */
	public abstract String getLogFolder();

	/**
	 * Get logger instance for the cached manager
	 * 
	 * @return Logger instance for the cached manager
	 */
	public FTLogger getLogger() {
		if (mlogger == null) {
			mlogger = new FTLogger(getLogID(), getLogFolder(), getLogFileName());
		}

		return mlogger;
	}

	/**
	 * Get id of manager to use in logging
	 */
	public String getLogID() {
		return getClass().getName();
	}

	/**
	 * Check if a specific level should be logged or not
	 * 
	 * @param level
	 *            {@link Level} of the log to check
	 * @return <code>true</code> if it should be logged otherwise
	 *         <code>false</code>
	 */
	@Override
	public boolean isLogging(final Level level) {
		return LUtil.isLogging(level);
	}

	/**
	 * An item changed in the manager, hence this must be saved into cache and
	 * if so set also be stored in backend
	 * 
	 * @param item item
	 * @param logger Log used when saving the item
	 */
	public void itemChanged(final E item, final LogListener logger) {
		SaveItem si = null;

		synchronized (SYNC_CACHE) {
			// The item is cached and marked dirty before any save. A failed direct save then
			// leaves it in the dirty cache for a later saveCache.
			si = updateCache(item);
			si.setLogger(logger);

			// Save to backend directly or later in a save thread
			if (shouldSaveDirectly(item)) {
				synchronized (getDirtyCache()) {
					try {
						itemChangedImpl(item, logger);
						getDirtyCache().remove(si);
					} catch (SQLException e) {
						// Something went bad, item stays in the dirty cache
						if (logger != null) {
							logger.log(Level.SEVERE, "Could not save to backend", e);
						}
					}
				}
			} else {
				// Each buffered change starts its own save thread; SAVE_ID is incremented under
				// SYNC_CACHE.
				new SaveThread(++SAVE_ID, this, SAVE_CLASS).start();
			}
		}

		// Listener notification is only queued here and is delivered later by the run loop.
		cacheChanged(item);
	}

	/**
	 * An item changed and this should be saved into backend storage
	 *
	 * @param logger Log used when saving the item
	 */
	protected abstract void itemChangedImpl(final E item, final LogListener logger) throws SQLException;

	/**
	 * Log a message
	 * 
	 * @param level
	 *            Level of the message
	 * @param strMessage
	 *            Message to log
	 */
	@Override
	public void log(final Level level, final String strMessage) {
		log(level, strMessage, null);
	}

	/**
	 * Log a message
	 * 
	 * @param level
	 *            Level of the message
	 * @param strMessage
	 *            Message to log
	 * @param t
	 *            Throwable
	 */
	@Override
	public void log(final Level level, final String strMessage, final Throwable t) {
		// Log
		if (getLogger() != null) {
			getLogger().log(level, strMessage, t);
		}
	}

	/**
	 * Remove a listener for changes in the cache of items
	 * 
	 * @param listener
	 */
	public void removeCacheListener(final CacheListener<E> listener) {
		getListenerList().remove(CacheListener.class, listener);
	}

	/**
	 * Remove an item from the cache
	 * 
	 * @param item
	 *            Item to remove from cache
	 */
	public void removeFromCache(final E item) {

		synchronized (SYNC_CACHE) {
			for (SaveItem si : getCache().values()) {
				if (this.checkIfCacheIsEqual(si.getItem(), item)) {
					doRemoveFromCache(si);
					break;
				}

			}
		}
	}

	/**
	 * Polls the action queue every 400 ms until interrupted. An interrupt during an action stops
	 * the loop; any other throwable is printed and the loop continues.
	 */
	@Override
	protected void runImpl() throws InterruptedException {
		mfRun = true;

		// Thread is running
		while (mfRun)
		{
			sleepAndCheck(400L);

			// Work if there is something to do
			if (!getActions().isEmpty()) {
				Semaphore semaphore = new Semaphore(0);

				try {
					doActions();
				} catch (InterruptedException e) {
					System.out.println("Interrupted " + this);
					mfRun = false;
				} catch (Throwable e) {
					e.printStackTrace();
				} finally {
					semaphore.release();
				}

				// Get permit from semaphore (to ensure release by the running
				// thread)
				semaphore.acquire();
			}
		}

	}

	/**
	 * Save cache items from memory to storage
	 * 
	 * @param fAll
	 *            If all items in cache should be stored to storage, if not, only
	 *            items older!
	 */
	public void saveCache(final boolean fAll) {
		synchronized (getDirtyCache()) {
			List<SaveItem> lstToSave = new ArrayList<SaveItem>();
			// For example, at now = 100000 the cutoff is 80000. An item changed at 85000 is
			// skipped unless fAll is set, and one changed at 79000 is saved.
			long lTime = System.currentTimeMillis() - TIME_BEFORE_SAVE;

			for (SaveItem si : getDirtyCache()) {
				// Save directly or save items being old in queue (to ensure
				// that object is stored if bursts is occuring)
				if (!fAll && si.getTime() >= lTime) {
					// If not all should be stored, recent items are skipped
				} else {
					lstToSave.add(si);
				}
			}

			// Items are collected first and saved afterwards, so removing them from the dirty set
			// does not happen while iterating it.
			for (SaveItem si : lstToSave) {
				try {
					itemChangedImpl(si.getItem(), si.getLogger());
					getDirtyCache().remove(si);
				} catch (SQLException e) {

					// Something went bad, item stays in the dirty cache
					if (si.getLogger() != null) {
						si.getLogger().log(Level.SEVERE, "Could not save to backend", e);
					}

					LUtil.log(Level.SEVERE, "Could not save to backend", e);
				}
			}

			lstToSave = null;
		}

		// The last save time is updated even if some items failed to save.
		mlLastSave = System.currentTimeMillis();
	}

	/**
	 * Check if the data for item should be saved directly (or buffered to a limit
	 * !)
	 *
	 * @param item {@link IDatabaseModel} to check directly
	 * @return True if it should be saved directly otherwise false
	 */
	protected abstract boolean shouldSaveDirectly(final E item);

	/**
	 * Update the cache with a new value for a model
	 * 
	 * @param item
	 *            item to cache
	 * @return Save item holding the item
	 */
	private SaveItem updateCache(final E item) {
		SaveItem si = null;

		synchronized (SYNC_CACHE) {
			si = getCache().get(getItemKey(item));

			if (si != null) {
				updateCacheImpl(si, item);
			} else {
				si = new SaveItem(item);
				getCache().put(getItemKey(item), si);
			}

			synchronized (getDirtyCache()) {
				// Remove to ensure update list
				// If item exist is should be removed due to order of item put
				// in queue
				getDirtyCache().remove(si);
				getDirtyCache().add(si);
			}
		}

		return si;
	}

	protected void updateCacheImpl(final SaveItem si, final E item) {
		// Update item
		si.updateItem(item);
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Inner Classes
	// ///////////////////////////////////////////////////////////////////////////
	/**
	 * Item in save queue
	 */
	class SaveItem {

		private LogListener mlogger;
		// Item to save
		private E mitem;
		// Time the item was put in cache
		private long mtime;

		/**
		 * Create a new instance
		 * 
		 * @param item
		 *            Item to save
		 */
		public SaveItem(final E item) {
			super();

			setItem(item);
			setTime(System.currentTimeMillis());
		}

		/**
		 * Two SaveItems are equal when their item keys are equal, consistent with hashCode
		 * below.
		 */
		@Override
		public boolean equals(final Object o) {
			if (o != null && o instanceof ACachedManager<?>.SaveItem) {
				return getItemKey(((SaveItem) o).getItem()).equals(getItemKey(getItem()));
			} else {
				return false;
			}
		}

		/**
		 * Get Item to save
		 * 
		 */
		public E getItem() {
			return mitem;
		}

		/**
		 * Logger if the save is performed in another thread
		 */
		private LogListener getLogger() {
			return mlogger;
		}

		/**
		 * Time the item was queued in ms
		 * 
		 * @return Time the item was queued in ms
		 */
		public long getTime() {
			return mtime;
		}

		@Override
		public int hashCode() {
			return getItemKey(getItem()).hashCode();
		}

		/**
		 * Set Item to save
		 * 
		 */
		private void setItem(final E item) {
			this.mitem = item;
		}

		/**
		 * Logger if the save is performed in another thread
		 * 
		 * @param logger Logger
		 */
		public void setLogger(final LogListener logger) {
			mlogger = logger;
		}

		private void setTime(final long l) {
			mtime = l;
		}

		/**
		 * Replacing the item resets its time. An item that keeps changing is therefore postponed
		 * by saveCache(false) until it has been quiet for TIME_BEFORE_SAVE.
		 */
		public void updateItem(final E item) {
			setItem(item);
			setTime(System.currentTimeMillis());
		}
	}

	public class ActionFireChange extends CachedManagerAction {

		public ActionFireChange(final E data) {
			super(data);
		}

		@Override
		public void performAction() {
			fireCacheChanged(getData());
		}
	}

	public class ActionFireRemove extends CachedManagerAction {

		public ActionFireRemove(final E data) {
			super(data);
		}

		@Override
		public void performAction() {
			fireCacheRemoved(getData());
		}
	}

	/**
	 * Queued notification for one item. The queue matches entries by data equals.
	 */
	public abstract class CachedManagerAction {

		private E mdata;

		public CachedManagerAction(final E data) {
			super();
			mdata = data;
		}

		public E getData() {
			return mdata;
		}

		public abstract void performAction() throws InterruptedException;
	}

	/**
	 * Thread to handle the save queue with
	 */
	private class SaveThread extends LThread {

		public SaveThread(final int iThreadID, final ThreadIDHolder manager, final String strThreadClass) {
			// The thread with id and class used by the thread id holder
			super(iThreadID, manager, strThreadClass, "Save cache to storage");
		}

		@Override
		public void runImpl() {
			// If the last save was over two minutes ago, it saves all dirty items at once so bursts still get
			// flushed. Otherwise it waits 25 s, longer than the 20 s TIME_BEFORE_SAVE, so the
			// change that started this thread is old enough to be saved. Exceptions are swallowed,
			// and unsaved items stay dirty.
			try {
				if (getLastSave() < System.currentTimeMillis() - 120000) {
					saveCache(true);
				} else {
					sleepAndCheck(25000);
					saveCache(false);
				}
			} catch (Exception e) {
			}
		}
	}
}

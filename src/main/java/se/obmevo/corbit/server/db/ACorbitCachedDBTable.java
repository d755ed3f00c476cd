package se.obmevo.corbit.server.db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.obmevo.LThread;
import se.obmevo.LogListener;
import se.obmevo.ThreadIDHolder;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.IDatabaseModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.service.ACorbitDBServerThread;

/**
 * Defines a databse interface for data objects.
 *
 * @param <E>
 */
public abstract class ACorbitCachedDBTable<E extends IDatabaseModel>
extends
	ACorbitDBTable<E>
implements
	ThreadIDHolder
{
////////////////////////////////
	private class SaveItem
	{
		/**
		 * A pending write. Its time is reset on each change, so the age check in saveCache
		 * measures time since the last change.
		 */
		private E mitem;
		private LogListener mlogger;
		private long mtime;

		/**
		 * Constructor
		 * 
		 * @param item
		 */
		public SaveItem(E item)
		{
			setItem(item);
			setTime(System.currentTimeMillis());
		}

		public E getItem()
		{
			return mitem;
		}

		private LogListener getLogger()
		{
			return mlogger;
		}

		public long getTime()
		{
			return mtime;
		}

		private void setItem(E item)
		{
			mitem = item;
		}

		public void setLogger(LogListener logger)
		{
			mlogger = logger;
		}

		private void setTime(long l)
		{
			mtime = l;
		}

		public void updateItem(E item)
		{
			setItem(item);
			setTime(System.currentTimeMillis());
		}
	}
	
////////////////////////////////
	private class SaveThread extends LThread
	{
		public SaveThread(int iThreadID, ThreadIDHolder manager,
				String strThreadClass)
		{
			super(iThreadID, manager, strThreadClass, "Save to DB");
		}

		public void runImpl()
		{
			try
			{
				// If nothing was saved for 120 s, flush at once. Otherwise wait 2.5 s so further
				// changes are saved in the same flush. The first call to getLastSave sets it to
				// now, so the first thread waits.
				if (getLastSave()<System.currentTimeMillis()-1000l*120l)
				{
					// We have lost too much info. Save all data when thread is started.
					saveCache(true);
				}
				else
				{
					sleepAndCheck(2500);
					// Save everything in the cache to DB
					saveCache(true);
				}
			}
			catch (InterruptedException ignoreIt)
			{
				// Replaced by a newer save thread, which saves the cache
			}
			catch (Exception e)
			{
				CorbitServer.getLogManager().log(Level.SEVERE,
						"Could not save cache to backend: " + e);
			}
		}
	}
	
	/**
	 * Incremented for each save thread under the cache lock and reported for the "save" thread
	 * class.
	 */
	private int SAVE_ID = 0;
	
	private static final String SAVE_CLASS = "save";

	/**
	 * Constructor
	 *  
	 */
	public ACorbitCachedDBTable(final ACorbitDBServerThread thrParent)
	{
		// Base constructor
		super(thrParent);
	}

	/**
	 * Get item based on column. There is a moment when the workflow/hander may
	 * both try to change data for a single message. If one of the 2 has
	 * unsaved changes in it for UI, we may loose that data
	 * 
	 * @param item
	 *            The item creating the change (and needs to be updated)
	 */
	protected E checkCache(E item)
	{
		CorbitServer.getLogManager().log(Level.WARNING,
				"Checks cache for <b>" + item.getClass().getName() + "</b>: #" + getCache().size());

		// Check cache
		synchronized (getCache())
		{
			// Linear scan. A pending unsaved instance replaces the freshly loaded one, so its
			// unsaved changes are not lost.
			for (ACorbitCachedDBTable<E>.SaveItem si : getCache().values())
			{
				if (checkIfCacheIsEqual(si.getItem(),item))
				{
					if (item instanceof HandlingModel)
					{
						CorbitServer.getLogManager().log(Level.FINE,
								"Handler <b>" + ((HandlingModel)si.getItem()).getName() + "</b> is fetched from cache");
					}
					return si.getItem();
				}
			}
			return item;
		}
	}

	/**
	 * This method is used to figure out if a matching entry has been found in
	 * the cache. Sometimes this can be performed using database ID's. In some
	 * cases we need to compare the actual data values in order to match it.
	 * 
	 * @param o1
	 * @param o2
	 * @return True if object 2 should be matched agains a cached object 1
	 */
	protected boolean checkIfCacheIsEqual(final E o1, final E o2)
	{
		// The default match is by database ID. Subclasses override this to compare values where
		// IDs are not enough.
		if (o1.getDatabaseID() == o2.getDatabaseID())
		{
			return true;
		}
		return false;
	}

	/**
	 * Reseat the save cache. Extra safety on initialization...
	 * 
	 * @return
	 */
	public Map<Integer,SaveItem> getCache()
	{
		// The field is transient, so it is recreated here when it is null, for example after
		// deserialization.
		synchronized (CACHE_INIT_LOCK)
		{
			if (mmapCache == null)
			{
				mmapCache = new HashMap<Integer,SaveItem>();
			}
			return mmapCache;
		}
	}

	@Override
	public int getCurrentThreadID(String strThreadClass)
	{
		if (SAVE_CLASS.equals(strThreadClass))
		{
			return SAVE_ID;
		}
		return 0;
	}

	/**
	 * Convenience method to get one single item
	 * 
	 * @param iDatabaseID
	 * @param logger
	 * @return
	 */
	public E getItem(int iDatabaseID, Logger logger)
	{
		List<E> lst = getItems(
				(getGeneratedColumn() == null ? "" : "" + getGeneratedColumn() + "=" + iDatabaseID),
				1,
				logger);
		// Asks for at most one row and returns null when nothing matches.
		return lst == null || lst.isEmpty() ? null : lst.get(0);
	}

	/**
	 * Get item based on query. There is a moment when the workflow/hander may both
	 * try to change data for a single message. If one of the 2 has unsaved changes
	 * in it for UI, we may loose that data. The cached object "mitem" should be
	 * used when querying data changes.
	 * 
	 * @param strWhere
	 * @param iLimitResult
	 * @param logger
	 */
	@SuppressWarnings("unchecked")
	final public List<E> getItems(final String strWhere, final int iLimitResult, final Logger logger)
	{
		// Handlers
		List<E> lstTmp = null;
		List<E> lstResult = new ArrayList<E>();
		// Check cache, to return data that is proper
		synchronized (getCache())
		{
			// Loading and cache substitution share one lock, so a concurrent saveCache cannot
			// remove an entry in between.
			lstTmp = getItemsImpl(strWhere, iLimitResult, logger);
			for (final E item : lstTmp)
			{
				lstResult.add(checkCache(item));
			}
		}

		// Release
		lstTmp = null;

		// Return
		return lstResult;
	}

	protected abstract List<E> getItemsImpl(final String strWhere, final int iLimitResult, final Logger logger);

	/**
	 * Get last save. If no save has been made during this session, then set the
	 * time to now.
	 * 
	 * @return
	 */
	private long getLastSave()
	{
		if (mlLastSave <= 0)
		{
			mlLastSave = System.currentTimeMillis();
		}
		return mlLastSave;
	}

	public void itemChanged(final E item, final LogListener logger)
	{
		// If no database ID. Save and create unique key
		if (item.getDatabaseID() < 0)
		{
			try
			{
				if (logger != null)
				{
					logger.log(Level.FINER,"Saves <b>" + item.getName() + "</b> to backend");
				}
				itemChangedImpl(item,logger);
			}
			catch (SQLException e)
			{
				if (logger != null)
				{
					logger.log(Level.SEVERE,"Could not save to backend",e);
				}
			}
			return;
		}

		// Log
		if (logger != null)
		{
			logger.log(Level.FINER,"Initiates save of <b>" + item.getName() + "</b> to backend (threaded)");
		}

		// Save to cache
		synchronized (getCache())
		{
			// Repeated changes to one ID share one entry, which holds the latest item and logger.
			// Each change still starts its own save thread.
			SaveItem si = updateCache(item);
			si.setLogger(logger);

			// Create save thread
			new SaveThread(++SAVE_ID, this, SAVE_CLASS).start();
		}
	}

	protected abstract void itemChangedImpl(final E item, final LogListener logger)
			throws SQLException;

	public void saveCache(final boolean fAll)
	{
		synchronized (getCache())
		{
			List<SaveItem> lstToSave = new ArrayList<SaveItem>();

			// With fAll false, only entries unchanged for more than 30 s are saved.
			long lTime = System.currentTimeMillis() - 30000;
			for (SaveItem si : getCache().values())
			{
				// If we want all, or if items are older
				if (fAll || si.getTime() < lTime)
				{
					lstToSave.add(si);
				}
			}

			// Entries are collected first, so removing them while saving does not disturb
			// iteration of the map. Entries whose save fails stay cached for the next flush.
			for (SaveItem si : lstToSave)
			{
				try
				{
					// Log
					if (si.getLogger() != null)
					{
						si.getLogger().log(
								Level.FINER,
								"Saves <b>" + si.getItem().getName()
										+ "</b> to backend");
					}

					// Save
					itemChangedImpl(si.getItem(), si.getLogger());
					getCache().remove(si.getItem().getDatabaseID());
				}
				catch (SQLException e)
				{
					if (si.getLogger() != null)
					{
						si.getLogger().log(Level.SEVERE,"Could not save to backend",e);
					}
				}
			}

			// Release memory
			lstToSave = null;
		}

		// Save
		mlLastSave = System.currentTimeMillis();
	}

	/**
	 * Keeps one entry per database ID and refreshes its time on each update.
	 */
	private SaveItem updateCache(E item)
	{
		SaveItem si = null;
		synchronized (getCache())
		{
			si = getCache().get(item.getDatabaseID());
			if (si != null)
			{
				si.updateItem(item);
			}
			else
			{
				si = new SaveItem(item);
				getCache().put(item.getDatabaseID(), si);
			}
		}
		return si;
	}

	private transient Map<Integer,SaveItem> mmapCache;

	// Guards creation of the cache map
	private static final Object CACHE_INIT_LOCK = new Object();

	// Last save to backend database
	private long mlLastSave;
}

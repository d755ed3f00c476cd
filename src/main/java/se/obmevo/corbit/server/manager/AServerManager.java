/*
 * Keeps an in-memory list of versioned models in step with a backend, running on its own thread.
 * Callers and model property changes never change the list directly: change and remove queue
 * ManagerAction objects, and runImpl hands them in batches to the Swing event dispatch thread and
 * waits there until they have added, updated or removed models and notified ServerManagerListener
 * instances. Updates only mark a model dirty, and the loop saves dirty models through
 * saveToBackend about every ten seconds and once more on close. Subclasses supply loadFromBackend,
 * saveToBackend, removeFromBackend and getManagerName, and init fills the list by queueing one
 * change per loaded model.
 */
package se.obmevo.corbit.server.manager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Closeable;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.xml.transform.TransformerException;

import se.obmevo.LThread;
import se.obmevo.corbit.common.TemporaryDefaultLogger;
import se.obmevo.corbit.common.TemporaryLogger;
import se.obmevo.corbit.server.util.ServerManagerDelegate;
import se.obmevo.core.IVersionModel;
import se.obmevo.core.LUtil;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

/**
 * T needs equals and hashCode that identify a model, because pending actions, ActionChange and the
 * dirty HashMap all match models with them.
 */
public abstract class AServerManager<T extends IVersionModel> extends LThread implements Closeable
{
  public AServerManager(ThreadGroup threadgroup, String strName)
  {
    super(threadgroup, strName);
  }

  /**
   * Listeners are stored under the ServerManagerListener class key, which is the key the fire
   * methods filter on.
   */
  public void addManagerListener(ServerManagerListener<T> listener)
  {
    getListenerList().add(ServerManagerListener.class, listener);
  }

  /**
   * Queues an add-or-update of data instead of applying it, and returns data unchanged. Under the
   * action lock, pending ActionChange entries for an equal model are dropped only when both carry
   * the same non-null user VCID, so changes with a null user pile up. If an ActionRemove for an
   * equal model is already pending, nothing is queued. Example: two changes by user "u1" before
   * the next loop pass leave one ActionChange, the later one with its own fSaveToBackend flag.
   */
  public T change(T data, String strUserVCID, boolean fSaveToBackend)
  {
    ManagerAction action = null;
    synchronized (getActions())
    {
      List<ManagerAction> lstRemove = new ArrayList<ManagerAction>();
      for (Iterator iterator = getActions().iterator(); iterator.hasNext();)
      {
        action = (ManagerAction)iterator.next();
        if ((action instanceof ActionChange) && action.getData().equals(data))
        {
          if ((strUserVCID != null) && (action.getUserVCID() != null) && strUserVCID.equals(action.getUserVCID()))
          {
            lstRemove.add(action);
          }
        }
        else if ((action instanceof ActionRemove) && action.getData().equals(data))
        {
          // A pending removal wins over any later change of the same model.
          return data;
        }
      }
      if (lstRemove.size() > 0)
      {
        getActions().removeAll(lstRemove);
      }
      action = new ActionChange(data, strUserVCID, fSaveToBackend);
      getActions().add(action);
      return data;
    }
  }

  @Override
  public void close()
  {
    // Dirty models are flushed first, while the list still holds them. Clearing the list then
    // detaches the property listener from each model through dataModelRemoved.
    handleDirty();
    dataModels().clear();

    // delegate shutdown if not null
    if (getDelegate() != null)
    {
      getDelegate().uninit();
    }

    // Uninits all model loggers
    for (final String strID : getModelLoggers().keySet())
    {
      // Model loggers were registered with LogUtil under the model VIID, which is also the key in
      // this map.
      LogUtil.removeLogger(strID);
    }
    getModelLoggers().clear();
  }

  /**
   * Called by the list listener for each model that enters dataModels, so every listed model
   * reports its property changes into the change queue.
   */
  protected void dataModelAdded(T data)
  {
    data.addPropertyChangeListener(getListenerDataChange());
  }

  protected void dataModelRemoved(T data)
  {
    data.removePropertyChangeListener(getListenerDataChange());
  }

  /**
   * Lazily creates the backing list and attaches a listener that adds or removes the shared
   * property listener as models enter or leave it. The list object is also the lock that guards
   * model membership in the methods below.
   */
  protected ObservableList<T> dataModels()
  {
    if (mlstData == null)
    {
      mlstData = FXCollections.observableArrayList();
      mlstData.addListener(new ListChangeListener<T>()
       {
        @Override
        public void onChanged(final Change<? extends T> c)
        {
          while (c.next())
          {
            if (c.wasAdded())
            {
              for (T data : c.getAddedSubList())
              {
                dataModelAdded(data);
              }
            }
            else if (c.wasRemoved())
            {
              for (T data : c.getRemoved())
              {
                dataModelRemoved(data);
              }
            }
          }
        }
      });
    }
    return mlstData;
  }

  /**
   * Hook that runs after an update has been applied and before listeners are told; it does nothing
   * here.
   */
  protected void dataModelUpdated(T data)
  {
  }

  /**
   * Snapshots and clears the queue under the action lock, then performs the actions in queue order
   * outside the lock. This lets change and remove keep queueing meanwhile, and anything queued
   * during the run waits for the next loop pass.
   */
  protected void doActions() throws InterruptedException
  {
    List<ManagerAction> lstAction = new ArrayList<>();
    synchronized (getActions())
    {
      lstAction.addAll(getActions());
      getActions().clear();
    }

    ManagerAction action = null;
    for (Iterator iterator = lstAction.iterator(); iterator.hasNext();)
    {
      action = (ManagerAction)iterator.next();
      action.performAction();
    }
  }

  /**
   * Applies a queued change for a model not yet in the list. The shared property listener is muted
   * so that property events raised during the check or the save do not queue another change. If
   * checkModelProperties or saveToBackend throws, the model is not added and no listener is
   * notified.
   */
  private void doAddDataModel(T data, String strUserVCID, boolean fSaveToBackend)
  {
    synchronized (dataModels())
    {
      getListenerDataChange().setEnabled(false);
      try
      {
        // Is name param set?
        data.checkModelProperties();
        if (fSaveToBackend)
        {
          saveToBackend(data, strUserVCID);
        }
        // Adding through the observable list attaches the property listener via dataModelAdded.
        dataModels().add(data);
      }
      catch (Exception e)
      {
        log(Level.SEVERE, "Could not handle change in data", e);
        return;
      }
      finally
      {
        getListenerDataChange().setEnabled(true);
      }
    }
    // Listeners are notified outside the list lock.
    fireDataAdded(data);
  }

  /**
   * A failed backend removal is only logged: the model still leaves the list and listeners are
   * still told.
   */
  private void doRemoveDataModel(T data, String strUserVCID, boolean fSaveToBackend)
  {
    synchronized (dataModels())
    {
      if (fSaveToBackend)
      {
        try
        {
          removeFromBackend(data, strUserVCID);
        }
        catch (SQLException | TransformerException | IOException e)
        {
          log(Level.SEVERE, new StringBuilder("Could not remove <b>").append(data.getName()).append("</b> from backend").toString(), e);
        }
      }

      dataModels().remove(data);
    }
    fireDataRemoved(data);
  }

  /**
   * Merges data into the stored model with the same VCID. updateDataInternally returns the stored
   * instance, so afterwards data refers to that instance, and it is the one marked dirty and
   * passed to listeners. Saving is deferred until handleDirty runs. If the check fails, the model
   * is not marked dirty, but the hook and listeners still run.
   */
  protected void doUpdateDataModel(T data, String strUserVCID)
  {
    synchronized (dataModels())
    {
      getListenerDataChange().setEnabled(false);
      try
      {
        // Is name param set?
        data.checkModelProperties();

        // Update all data models with same VCID internally
        for (int i = 0, iM = dataModels().size(); i < iM; i++)
        {
          if (dataModels().get(i).getVCID().equals(data.getVCID()))
          {
            log(Level.FINER, new StringBuilder("Updates <b>").append(data.getName()).append("</b> internally").toString());
            data = updateDataInternally(dataModels().get(i), data, strUserVCID);
          }
        }

        // Repeated updates of one model before the next flush collapse into one entry holding the
        // latest user VCID.
        getDirty().put(data, strUserVCID);
      }
      catch (Exception e)
      {
        log(Level.SEVERE, "Could not handle change in data", e);
      }
      finally
      {
        getListenerDataChange().setEnabled(true);
      }
    }
    dataModelUpdated(data);
    fireDataChanged(data);
  }

  protected void fireDataAdded(T mod)
  {
    // EventListenerList returns a flat array of class and listener pairs: even indexes hold the
    // key and the following odd index holds the listener.
    final Object[] rglistener = getListenerList().getListenerList();

    for (int i = 0; i < (rglistener.length - 1); i += 2)
    {
      if (rglistener[i] == ServerManagerListener.class)
      {
        ((ServerManagerListener)rglistener[i + 1]).managerDataAdded(mod);
      }
    }
  }

  /**
   * Called from doUpdateDataModel after dataModelUpdated, outside the list lock.
   */
  protected void fireDataChanged(T mod)
  {
    final Object[] rglistener = getListenerList().getListenerList();

    for (int i = 0; i < (rglistener.length - 1); i += 2)
    {
      if (rglistener[i] == ServerManagerListener.class)
      {
        ((ServerManagerListener)rglistener[i + 1]).managerDataChanged(mod);
      }
    }
  }

  /**
   * Called after the model has left the list, even when the backend removal failed.
   */
  protected void fireDataRemoved(T mod)
  {
    final Object[] rglistener = getListenerList().getListenerList();

    for (int i = 0; i < (rglistener.length - 1); i += 2)
    {
      if (rglistener[i] == ServerManagerListener.class)
      {
        ((ServerManagerListener)rglistener[i + 1]).managerDataRemoved(mod);
      }
    }
  }

  /**
   * The queue list is also its own lock in change, remove and doActions.
   */
  protected List<ManagerAction> getActions()
  {
    if (mlstAction == null)
    {
      mlstAction = new ArrayList<>();
    }
    return mlstAction;
  }

  /**
   * Returns a copy taken under the list lock, so callers can iterate it while the manager modifies
   * the list.
   */
  public List<T> getDataModels()
  {
    synchronized (dataModels())
    {
      return new ArrayList<>(dataModels());
    }
  }

  /**
   * Linear search that returns the first model with the given VCID, or null if there is none.
   */
  public T getDataWithVCID(String strVCID)
  {
    synchronized (dataModels())
    {
      for (T mod : dataModels())
      {
        if (mod.getVCID().equals(strVCID))
        {
          return mod;
        }
      }
    }
    return null;
  }

  protected ServerManagerDelegate getDelegate()
  {
    return serverManagerDelegateProperty().get();
  }

  /**
   * Maps each dirty model to the user VCID of its latest update, which handleDirty passes on to
   * saveToBackend.
   */
  protected Map<T, String> getDirty()
  {
    if (mmapDirty == null)
    {
      mmapDirty = new HashMap<>();
    }
    return mmapDirty;
  }

  /**
   * All models share one listener instance, so its disable counter mutes events from every model
   * at once.
   */
  protected DataPropertyChangeListener getListenerDataChange()
  {
    if (mlistenerDataChange == null)
    {
      mlistenerDataChange = new DataPropertyChangeListener();
    }
    return mlistenerDataChange;
  }

  protected EventListenerList getListenerList()
  {
    if (mlistenerList == null)
    {
      mlistenerList = new EventListenerList();
    }
    return mlistenerList;
  }

  /**
   * Returns the delegate's central logger; per-model output goes through getModelLogger instead.
   */
  public Logger getLogger()
  {
    // Central component logger
    return getDelegate().getLogger();
  }

  protected abstract String getManagerName();

  /**
   * Creates one logger per model VIID on first use and caches it. The target is the escaped
   * manager name as the folder and "name-VIID #version" as the file. For example, model "Job" with
   * VIID "v7" at version 3 under manager "Jobs" gives "Jobs/Job-v7 #3" before escaping. Because
   * the cache key is the VIID, later name or version changes keep the first target.
   */
  public Logger getModelLogger(T mod)
  {
    // Model logger
    Logger logger = getModelLoggers().get(mod.getVIID());
    if (logger == null)
    {
      logger = LogUtil.addLogger(mod.getVIID(), new StringBuilder().append(StringUtil.folderNameEscape(getManagerName())).append("/").append(StringUtil.fileNameEscape(new StringBuilder().append(mod.getName()).append("-").append(mod.getVIID()).append(" #").append(mod.getVersion()).toString())).toString(), "_core");

      getModelLoggers().put(mod.getVIID(), logger);
    }
    return logger;
  }

  private Map<String, Logger> getModelLoggers()
  {
    if (mmapModelLogger == null)
    {
      mmapModelLogger = new HashMap<>();
    }
    return mmapModelLogger;
  }

  protected TemporaryLogger getTemporaryLogger()
  {
    return mloggerTemp;
  }

  /**
   * Copies and clears the dirty map before saving, so entries added after the clear wait for the
   * next flush. The property listener is muted during the saves so that events raised by
   * saveToBackend do not queue new changes. A failed save is logged, and the model is not marked
   * dirty again.
   */
  protected void handleDirty()
  {
    synchronized (getDirty())
    {
      // Transfer to temp map
      Map<T, String> map = new HashMap<>(getDirty());
      getDirty().clear();

      getListenerDataChange().setEnabled(false);
      for (T data : map.keySet())
      {
        try
        {
          saveToBackend(data, map.get(data));
        }
        catch (SQLException | TransformerException | IOException e)
        {
          log(Level.SEVERE, "Could not save dirty to backend", e);
        }
      }
      getListenerDataChange().setEnabled(true);
    }
  }

  /**
   * Runs the subclass load under the list lock. runImpl calls it once before its loop starts.
   */
  private final void init()
  {
    synchronized (dataModels())
    {
      initImpl();
    }
  }

  /**
   * Default initial load. Overrides still run under the list lock taken by init.
   */
  protected void initImpl()
  {
    reloadModelsFromBackend();
  }

  /**
   * True only while reloadModelsFromBackend clears the list, which is when dataModelRemoved runs
   * for the cleared models.
   */
  public boolean isSilent()
  {
    return mfSilent;
  }

  protected abstract List<T> loadFromBackend() throws IOException;

  public void log(Level level, String strMessage)
  {
    log(level, strMessage, null);
  }

  /**
   * While a temporary logger is installed, every message goes to it and only SEVERE ones also
   * reach the delegate. Otherwise every message goes to the delegate.
   */
  public void log(Level level, String strMessage, Throwable e)
  {
    if (getTemporaryLogger() != null)
    {
      // Log All messages to temp logger
      getTemporaryLogger().log(level, strMessage, e);

      // Only Log SEVERE to delegate
      if (Level.SEVERE == level)
      {
        getDelegate().log(level, strMessage, e);
      }
    }
    else
    {
      // Log to delegate
      getDelegate().log(level, strMessage, e);
    }
  }

  /**
   * Writes to the per-model log from getModelLogger rather than to the manager log.
   */
  public void log(T mod, Level level, Object...rgMessage)
  {
    LogUtil.log(getModelLogger(mod), level, rgMessage);
  }

  /**
   * Clears the list with the silent flag set, then only queues the loaded models through change.
   * They enter the list on a later loop pass, not before this method returns. A null result counts
   * as zero models. Messages passed to log during the queueing loop are collected and attached to
   * the final FINE summary. Any Throwable is logged as SEVERE.
   */
  protected void reloadModelsFromBackend()
  {
    synchronized (dataModels())
    {
      List<T> lstMod = null;
      TemporaryDefaultLogger logger = new TemporaryDefaultLogger();

      getDelegate().log(Level.FINE, "Reloads models from backend");

      mfSilent = true;
      dataModels().clear();
      mfSilent = false;
      try
      {
        lstMod = loadFromBackend();

        getDelegate().log(Level.FINE, new StringBuilder("Has ").append(lstMod == null ? "no [0]" : String.valueOf(lstMod.size())).append(" models from backend").toString());

        // Redirect all logging to temporary
        setTemporaryLogger(logger);

        for (int i = 0, iM = (lstMod == null ? 0 : lstMod.size()); i < iM; i++)
        {
          getDelegate().log(Level.FINE, new StringBuilder("Adds #").append(i + 1).append(": ").append(lstMod.get(i).getName()).append(" with VCID ").append(lstMod.get(i).getVCID()).toString());
          // A null user VCID means these changes never coalesce with each other, and false keeps
          // doAddDataModel from writing them back.
          change(lstMod.get(i), null, false);
        }

        // Restore default logging
        setTemporaryLogger(null);

        getDelegate().log(Level.FINE, LUtil.logWrapCollapsible(new StringBuilder("Models loaded from backend: #").append(lstMod == null ? 0 : lstMod.size()).toString(), logger.getLog()));
      }
      catch (Throwable e)
      {
        getDelegate().log(Level.SEVERE, "Models could not be loaded from backend", e);
      }
    }
  }

  /**
   * Queues a removal and returns data. Any pending ActionChange for an equal model is dropped
   * whatever its user, so the model is not re-added before it goes. A second removal of the same
   * model while one is pending queues nothing. The backend work happens later, in
   * doRemoveDataModel.
   */
  public T remove(T data, String strUserVCID, boolean fSaveToBackend) throws SQLException, TransformerException, IOException
  {
    ManagerAction action = null;
    synchronized (getActions())
    {
      List<ManagerAction> lstRemove = new ArrayList<ManagerAction>();
      for (Iterator iterator = getActions().iterator(); iterator.hasNext();)
      {
        action = (ManagerAction)iterator.next();
        if ((action instanceof ActionChange) && action.getData().equals(data))
        {
          lstRemove.add(action);
        }
        else if ((action instanceof ActionRemove) && action.getData().equals(data))
        {
          return data;
        }
      }

      if (lstRemove.size() > 0)
      {
        getActions().removeAll(lstRemove);
      }

      action = new ActionRemove(data, strUserVCID, fSaveToBackend);
      getActions().add(action);
      return data;
    }
  }

  /**
   * Queues removal of the first model with the given VCID and returns that model, which stays in
   * the list until the queued action runs. remove returns its argument, so the loop stops at the
   * first match. If no model has that VCID, it logs a warning and returns null.
   */
  public T removeDataWithVCID(String strVCID, String strUserVCID, boolean fSaveToBackend)
  {
    T modRemoved = null;
    synchronized (dataModels())
    {
      for (final T modTmp : dataModels())
      {
        if (modTmp.getVCID().equals(strVCID))
        {
          // Model found. Remove it
          try
          {
            modRemoved = remove(modTmp, strUserVCID, fSaveToBackend);
          }
          catch (SQLException | TransformerException | IOException e)
          {
            getDelegate().log(Level.SEVERE, "Removal of data with VCID ", strVCID, " failed", e);
          }
          if (modRemoved != null)
          {
            // Model removed. Stop iterating and break the loop
            break;
          }
        }
      }
    }

    if (modRemoved == null)
    {
      getDelegate().log(Level.WARNING, "Removal of data with VCID ", strVCID, " failed. No model found!");
    }
    return modRemoved;
  }

  protected abstract void removeFromBackend(T data, String strUserVCID) throws SQLException, TransformerException, IOException;

  public void removeManagerListener(ServerManagerListener<T> listener)
  {
    getListenerList().remove(ServerManagerListener.class, listener);
  }

  /**
   * Manager thread loop. After a start delay and the initial load, it checks the queue after each
   * 75 ms sleep. When actions are waiting, it runs doActions on the event dispatch thread and
   * blocks on a semaphore until that run finishes, so only one batch is in flight and the loop's
   * dirty flush never overlaps it. Starting at time t, the first flush happens on the first pass
   * after t+10000 ms. close runs in finally, whether the loop ends normally or by an exception.
   */
  protected void runImpl() throws InterruptedException
  {
    mfRun = true;
    long lSleep = 75L;
    long lDirtySleep = 10000L;
    long lDirtyCheck = 10000L;
    try
    {
      sleepAndCheck(75L);
      init();
      lDirtyCheck = (System.currentTimeMillis() + lDirtySleep);
      while (mfRun)
      {
        sleepAndCheck(lSleep);

        if (!getActions().isEmpty())
        {
          final Semaphore semaphore = new Semaphore(0);
          // Actions are performed in the event dispatch thread
          SwingUtilities.invokeLater(() ->
          {
            try
            {
              doActions();
            }
            catch (InterruptedException e)
            {
              log(Level.SEVERE, "Interrupted", e);
              // An interrupt on the dispatch thread ends the manager loop after the current pass.
              AServerManager.this.mfRun = false;
            }
            catch (Throwable e)
            {
              log(Level.SEVERE, "Unknown error", e);
            }
            finally
            {
              // Released in finally so that a failing batch cannot leave the manager thread
              // blocked in acquire.
              semaphore.release();
            }
          });

          // Wait until the actions have been performed
          semaphore.acquire();
        }

        if (System.currentTimeMillis() > lDirtyCheck)
        {
          handleDirty();
          // The next flush is timed from the end of this one, so slow saves push later flushes
          // back.
          lDirtyCheck = (System.currentTimeMillis() + lDirtySleep);
        }
      }
    }
    finally
    {
      close();
    }
  }

  protected abstract void saveToBackend(T data, String strUserVCID) throws SQLException, TransformerException, IOException;

  /**
   * Lazily created with a default delegate named after getManagerName. Replacing the value changes
   * where log and getLogger send output and what close uninitialises.
   */
  public ObjectProperty<ServerManagerDelegate> serverManagerDelegateProperty()
  {
    if (mpropServerManagerDelegate == null)
    {
      mpropServerManagerDelegate = new SimpleObjectProperty<>(this, "server manager delegate", new ServerManagerDelegate(getManagerName()));
    }
    return mpropServerManagerDelegate;
  }

  protected void setTemporaryLogger(TemporaryLogger logger)
  {
    mloggerTemp = logger;
  }

  /**
   * Changes to the property named "LUT" never queue a change, and every other property does;
   * subclasses can filter more.
   */
  protected boolean shouldListenForChangeInData(String propertyName, Object oldValue, Object newValue)
  {
    if (propertyName.equals("LUT"))
    {
      return false;
    }
    return true;
  }

  /**
  * Updates modSource with new data. Returning modSource for fluent calls
  */
  protected T updateDataInternally(T modSource, T modNew, String strUserVCID) throws IOException
  {
    // doUpdateDataModel keeps the returned stored instance, so the dirty map and listeners see the
    // same object that sits in the list.
    updateDataInternallyImpl(modSource, modNew, strUserVCID);
    getDelegate().log(Level.INFO, LogUtil.wrapCollapsible(new StringBuilder("Updates ").append(modSource.getName()).toString(), modSource.toHTMLString()));
    return modSource;
  }

  /**
   * May be overridden to add specific update for inherited class
   */
  protected void updateDataInternallyImpl(T modSource, T modNew, String strUserVCID) throws IOException
  {
    // Copies the state by serialising modNew to XML and loading it into modSource. An IOException
    // is printed and not rethrown, so doUpdateDataModel goes on to mark the model dirty.
    try
    {
      // Set mod with xml data
      modSource.setXML(modNew.toXML());
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Shared by every listed model. It turns property changes into queued changes with a null user
   * and a save flag of true. Disabling is counted: after two nested setEnabled(false) calls, two
   * setEnabled(true) calls are needed before events pass again.
   */
  public class DataPropertyChangeListener implements PropertyChangeListener
  {
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
      if ((miDisabled <= 0) && (shouldListenForChangeInData(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue())))
      {
        change((T)evt.getSource(), null, true);
      }
    }

    public void setEnabled(boolean fEnabled)
    {
      miDisabled += fEnabled ? -1 : +1;
    }

    private int miDisabled = 0;
  }

  /**
   * A queued unit of work, created by change or remove and run by doActions on the event dispatch
   * thread. Its data and user VCID are what change and remove compare when coalescing.
   */
  public abstract class ManagerAction
  {
    public ManagerAction(T data, String strUserVCID)
    {
      mdata = data;
      mstrUserVCID = strUserVCID;
    }

    public T getData()
    {
      return mdata;
    }

    public String getUserVCID()
    {
      return mstrUserVCID;
    }

    public abstract void performAction();

    private T mdata;
    private String mstrUserVCID;
  }

  public class ActionChange extends ManagerAction
  {
    public ActionChange(T data, String strUserVCID, boolean fSaveToBackend)
    {
      super(data, strUserVCID);
      mfSaveToBackend = fSaveToBackend;
    }

    @Override
    public void performAction()
    {
      // Updates the model if an equal one is already listed and adds it otherwise. The version
      // check only warns: a change carrying a lower version than the stored model is still
      // applied.
      boolean fAdded = false;
      for (T mod : dataModels())
      {
        try
        {
          if (mod.equals(getData()))
          {
            fAdded = true;

            if (getData().getVersion() < mod.getVersion())
            {
              AServerManager.this.log(Level.WARNING, "### Saved with lower version");
            }
            doUpdateDataModel(getData(), getUserVCID());
            break;
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      if (!fAdded)
      {
        doAddDataModel(getData(), getUserVCID(), mfSaveToBackend);
      }
    }

    /**
     * Only doAddDataModel uses this flag; updates always go through the dirty map.
     */
    private boolean mfSaveToBackend;
  }

  /**
   * Its fSaveToBackend flag decides whether doRemoveDataModel calls removeFromBackend before the
   * model leaves the list.
   */
  public class ActionRemove extends ManagerAction
  {
    public ActionRemove(T data, String strUserVCID, boolean fSaveToBackend)
    {
      super(data, strUserVCID);
      mfSaveToBackend = fSaveToBackend;
    }

    @Override
    public void performAction()
    {
      doRemoveDataModel(getData(), getUserVCID(), mfSaveToBackend);
    }

    private boolean mfSaveToBackend;
  }

  private transient EventListenerList mlistenerList = new EventListenerList();
  private transient DataPropertyChangeListener mlistenerDataChange;

  private ObservableList<T> mlstData;

  /**
   * Per-model loggers keyed by VIID. getModelLogger creates them and close unregisters them from
   * LogUtil.
   */
  private Map<String, Logger> mmapModelLogger;
  /**
   * Set through setTemporaryLogger; reloadModelsFromBackend installs one only around its queueing
   * loop.
   */
  private transient TemporaryLogger mloggerTemp;

  /**
   * Keeps track of models marked as dirty. Model may be changed internally several times before being written to backend
   */
  private transient Map<T, String> mmapDirty;
  /**
   * Pending actions, guarded by synchronizing on the list itself.
   */
  private List<ManagerAction> mlstAction;
  /**
   * Loop condition of runImpl. The dispatch thread sets it false on interruption.
   */
  private boolean mfRun;
  private ObjectProperty<ServerManagerDelegate> mpropServerManagerDelegate;
  private boolean mfSilent = false;
}

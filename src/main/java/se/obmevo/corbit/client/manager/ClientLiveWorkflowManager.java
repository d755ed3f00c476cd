/*
 * Mirrors workflow setup models as live workflow models and keeps one WorkflowHandlerManager per
 * workflow VCID to load and track that workflow's handlers. The constructor subscribes to the
 * workflow setup manager. An added setup creates or refreshes the matching live model through
 * change, a removed setup removes it, and an updated setup forces a refresh of an existing one.
 * Removing a live model closes its handler manager. Handler managers live in a lazily created map
 * and are created on demand. Methods that load, reload, change or close handlers lock on that map,
 * but loadWorkflowHandlerManager does not lock by itself.
 */
package se.obmevo.corbit.client.manager;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import se.obmevo.corbit.client.AClientModelManager;
import se.obmevo.corbit.client.ClientLiveWorkflowModel;
import se.obmevo.corbit.client.ClientManagerListener;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.HandlingTransferModel;
import se.obmevo.corbit.common.LiveWorkflowModel;
import se.obmevo.corbit.common.WorkflowSetupModel;

public class ClientLiveWorkflowManager extends AClientModelManager<LiveWorkflowModel>
{
    /**
     * Keyed by workflow VCID. The field is volatile for the double-checked creation in
     * workflowHandlerManagers, and transient keeps it out of Java serialization.
     */
    private transient volatile Map<String, WorkflowHandlerManager> mmapWorkflowHandlerManager;

    public ClientLiveWorkflowManager()
    {
        CorbitClientUtil.getWorkflowSetupManager()
                .addClientManagerListener(new ClientManagerListener<WorkflowSetupModel>()
                {

                    @Override
                    public void dataModelAdded(WorkflowSetupModel mod)
                    {
                        // Reuses the existing live model for the VCID. Otherwise it builds a new
                        // one carrying the setup's VCID and VIID before passing it to change.
                        LiveWorkflowModel modLive = getModelWithVCID(mod.getVCID());
                        if (modLive == null)
                        {
                            modLive = new ClientLiveWorkflowModel();
                            modLive.setVCID(mod.getVCID());
                            modLive.setVIID(mod.getVIID());
                        }
                        change(modLive);
                    }

                    @Override
                    public void dataModelRemoved(WorkflowSetupModel mod)
                    {
                        LiveWorkflowModel modLive = getModelWithVCID(mod.getVCID());
                        // When no live model exists, a new one with the setup's VCID and VIID is
                        // built, so remove is still called with a model for that VCID.
                        if (modLive == null)
                        {
                            modLive = new ClientLiveWorkflowModel();
                            modLive.setVCID(mod.getVCID());
                            modLive.setVIID(mod.getVIID());
                        }
                        remove(modLive);
                    }

                    @Override
                    public void dataModelUpdated(WorkflowSetupModel mod)
                    {
                        LiveWorkflowModel modLive = getModelWithVCID(mod.getVCID());
                        // Updates for setups that have no live model are ignored.
                        if (modLive != null)
                        {
                            modLive.forceUpdate();
                        }
                    }
                });
    }

    /**
     * Creates and registers a handler manager, replacing any entry already stored under that VCID.
     * Its only caller, loadWorkflowHandlerManager, checks for an existing one first.
     */
    private WorkflowHandlerManager addHandlerManager(String strWorkflowVCID)
    {
        WorkflowHandlerManager mgr = new WorkflowHandlerManager(strWorkflowVCID);
        workflowHandlerManagers().put(strWorkflowVCID, mgr);
        return mgr;
    }

    public void closeWorkflowHandler(String strWorkflowVCID)
    {
        synchronized (workflowHandlerManagers())
        {
            // Unknown VCIDs are ignored. A found manager is taken out of the map and then closed
            // while the map lock is still held.
            WorkflowHandlerManager handlerManager = workflowHandlerManagers().remove(strWorkflowVCID);
            if (handlerManager != null)
            {
                handlerManager.close();
            }
        }
    }

    @Override
    protected void dataModelRemoved(LiveWorkflowModel modSource)
    {
        // Closes the workflow's handler manager before the base class processes the removal.
        closeWorkflowHandler(modSource.getVCID());
        super.dataModelRemoved(modSource);
    }

    @Override
    protected LiveWorkflowModel doUpdateDataModel(LiveWorkflowModel modSource, LiveWorkflowModel modNew)
    {
        return super.doUpdateDataModel(modSource, modNew);
    }

    public void loadWorkflowCurrentHandlers(String strWorkflowVCID, boolean fForceLoad)
    {
        synchronized (workflowHandlerManagers())
        {
            // The first call for a VCID creates and registers its handler manager.
            final WorkflowHandlerManager handlerManager = loadWorkflowHandlerManager(strWorkflowVCID);
            handlerManager.loadWorkflowCurrentHandlers(fForceLoad);
        }
    }

    public void loadWorkflowHandledHandlers(String strWorkflowVCID,
                                            LocalDateTime dateFrom,
                                            LocalDateTime dateTo,
                                            int iLimitHandled,
                                            boolean fForceLoad)
    {
        synchronized (workflowHandlerManagers())
        {
            final WorkflowHandlerManager handlerManager = loadWorkflowHandlerManager(strWorkflowVCID);
            // Handled handlers load only when both dates equal the shared min/max time exactly. If
            // dateFrom differs, for example, the shared property gets the new range and nothing
            // loads here. The handler manager is created either way. Both dates must be non-null,
            // since isEqual is called on them.
            if (dateFrom.isEqual(CorbitClientUtil.handledMinMaxTimeProperty().get().mtimeMin)
                && dateTo.isEqual(CorbitClientUtil.handledMinMaxTimeProperty().get().mtimeMax))
            {
                handlerManager.loadWorkflowHandledHandlers(iLimitHandled, fForceLoad);
            } else
            {
                CorbitClientUtil.handledMinMaxTimeProperty()
                        .set(new CorbitClientUtil.MinMaxTime(dateFrom, dateTo));
            }
        }
    }

    /**
     * Get-or-create with no locking of its own. Within this class it is always called with the map
     * lock held.
     */
    public WorkflowHandlerManager loadWorkflowHandlerManager(String strWorkflowVCID)
    {
        WorkflowHandlerManager handlerManager = workflowHandlerManagers().get(strWorkflowVCID);
        if (handlerManager == null)
        {
            handlerManager = addHandlerManager(strWorkflowVCID);
        }
        return handlerManager;
    }

    public void reloadAllHandlers()
    {
        synchronized (workflowHandlerManagers())
        {
            for (WorkflowHandlerManager mgr : workflowHandlerManagers().values())
            {
                mgr.reloadAll();
            }
        }
    }

    public Map<String, WorkflowHandlerManager> workflowHandlerManagers()
    {
        // Double-checked creation: the unlocked read avoids locking once the map exists, and the
        // second check under the class lock keeps two threads from each installing a map.
        if (mmapWorkflowHandlerManager == null)
        {
            synchronized (ClientLiveWorkflowManager.class)
            {
                if (mmapWorkflowHandlerManager == null)
                {
                    mmapWorkflowHandlerManager = new HashMap<>();
                }
            }
        }
        return mmapWorkflowHandlerManager;
    }

    public void workflowHandlerChange(HandlingTransferModel handler)
    {
        synchronized (workflowHandlerManagers())
        {
            // A change for an unknown workflow creates its handler manager, whereas
            // workflowHandlerRemoved ignores a workflow with no manager.
            WorkflowHandlerManager handlerManager = loadWorkflowHandlerManager(handler.getWorkflowVCID());
            handlerManager.change(handler);
        }
    }

    public void workflowHandlerRemoved(HandlingTransferModel handler)
    {
        synchronized (workflowHandlerManagers())
        {
            WorkflowHandlerManager handlerManager = workflowHandlerManagers().get(handler.getWorkflowVCID());
            if (handlerManager != null)
            {
                handlerManager.remove(handler);
            }
        }
    }

}

/*
 * Keeps track of which external tools (ExifTool, FFmpeg, ImageMagick, the PDF toolbox) the
 * server's workflow components need, and loads each tool's stored setup. init registers the
 * included tools, applies their database setups, subscribes to component events and calls reset,
 * which queues every component model. Component events and resets put models on a shared check
 * list and start a CheckPluginExternalToolThread. That thread drains the list and keeps two maps
 * in step: component VCID to tool IDs, and tool ID to component VCIDs. The observable list of used
 * tool IDs mirrors the keys of the second map through a change listener, and the thread fires a
 * usage event when a map changed.
 */
package se.obmevo.corbit.server.util;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

import se.obmevo.LThread;
import se.obmevo.ThreadIDHolder;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.WComponentManagerListener;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;
import se.obmevo.external.AExternalToolManager;
import se.obmevo.external.AbstractExternalTool;
import se.obmevo.external.IExternalTool;
import se.obmevo.external.ServerExifTool;
import se.obmevo.external.ServerFFmpeg;
import se.obmevo.external.ServerImageMagick;
import se.obmevo.external.pdftoolbox.ServerCallasPDFToolbox;
import se.obmevo.util.StringUtil;

public class ServerExternalToolManager extends AExternalToolManager implements ThreadIDHolder
{

    /**
     * Raised by each reset and each check start. getCurrentThreadID reports it for the check
     * thread class, so every newly started check thread holds the newest value.
     */
    private volatile int                                EXTERNAL_TOOL_CHECK_ID              = 0;
    private static final String                EXTERNAL_TOOL_CHECK_THREAD_CLASS    = "externalToolCheck";

    private ObservableList<String>             mlstUsedToolID;
    private ObjectProperty<ServerManagerDelegate> mpropServerManagerDelegate;
    private WComponentManagerListener            mlistenerWComponentManager;
    private List<IWComponentModel>               mlstCheck;
    /**
     * Tool ID to the VCIDs of components that need it. It is observable so that the used-tool list
     * can follow its keys, and a key is removed as soon as its list becomes empty.
     */
    private ObservableMap<String, List<String>>  mmapExternalToolIDComponentVCID;
    /**
     * Reverse index, component VCID to the tool IDs it needed at its last check; runImpl compares
     * the newly needed tools against this list.
     */
    private Map<String, List<String>>            mmapComponentVCIDExternalToolID;

    /**
     * @see se.obmevo.external.AExternalToolManager#addExternalTool(se.obmevo.external.IExternalTool)
     */
    @Override
    public void addExternalTool(IExternalTool tool)
    {
        super.addExternalTool(tool);
    }

    /**
     * Skips null and models already queued, so a component changed several times before the thread
     * reaches it is checked once. The lock is the same one reset holds, and Java monitors are
     * reentrant.
     */
    private void addToCheck(IWComponentModel mod)
    {
        if (mod != null)
            synchronized (getCheckList())
            {
                if (!getCheckList().contains(mod))
                    getCheckList().add(mod);
            }
    }

    @Override
    public ObservableList<String> getAllExternalToolsUsed()
    {
        // The listener is attached only when the list is first created. From then on, a new tool
        // key adds its ID and a dropped key removes it.
        if (mlstUsedToolID == null)
        {
            mlstUsedToolID = FXCollections.<String> observableArrayList();
            getMapExternalToolComponent().addListener(new MapChangeListener<String, List<String>>()
            {

                @Override
                public void onChanged(MapChangeListener.Change<? extends String, ? extends List<String>> c)
                {
                    if (c.wasAdded())
                        mlstUsedToolID.add(c.getKey());
                    else if (c.wasRemoved())
                        mlstUsedToolID.remove(c.getKey());
                }
            });
        }
        // Rebuilds from the map keys when the list is empty, for example on the first call after
        // the map has already been filled.
        if (mlstUsedToolID.isEmpty())
        {
            for (String strID : getMapExternalToolComponent().keySet())
            {
                mlstUsedToolID.add(strID);
            }
        }

        return mlstUsedToolID;
    }

    public List<String> getAllPluginsUsingExternalTool(String strExternalToolID)
    {
        // Returns the live VCID list for that tool, or null when no checked component needs it.
        return getMapExternalToolComponent().get(strExternalToolID);
    }

    protected List<IWComponentModel> getCheckList()
    {
        if (mlstCheck == null)
            mlstCheck = new ArrayList<>();

        return mlstCheck;
    }

    /**
     * @see se.obmevo.ThreadIDHolder#getCurrentThreadID(java.lang.String)
     */
    @Override
    public int getCurrentThreadID(String strThreadClass)
    {
        // Any other thread class gets 0.
        if (EXTERNAL_TOOL_CHECK_THREAD_CLASS.equals(strThreadClass))
            return EXTERNAL_TOOL_CHECK_ID;
        return 0;
    }

    public ServerManagerDelegate getDelegate()
    {
        return serverManagerDelegateProperty().get();
    }

    private WComponentManagerListener getListenerWComponentManager()
    {
        if (mlistenerWComponentManager == null)
            mlistenerWComponentManager = new WComponentManagerListener()
            {
                // Class-level add and remove events need no check; only component model events
                // below affect the maps.
                @Override
                public void workflowComponentClassAdded(String strClassID)
                {
                }

                @Override
                public void workflowComponentClassRemoved(String strClassID)
                {
                }

                @Override
                public void workflowComponentAdded(IWComponentModel mod)
                {
                    // Add, change and remove all queue the model. runImpl then decides by looking
                    // the VCID up in the component manager, so a removed model takes the cleanup
                    // branch.
                    startCheck(mod);
                }

                @Override
                public void workflowComponentChanged(IWComponentModel mod)
                {
                    startCheck(mod);
                }

                @Override
                public void workflowComponentRemoved(IWComponentModel mod)
                {
                    startCheck(mod);
                }
            };
        return mlistenerWComponentManager;
    }

    private Map<String, List<String>> getMapComponentExternalTool()
    {
        if (mmapComponentVCIDExternalToolID == null)
            mmapComponentVCIDExternalToolID = new HashMap<>();

        return mmapComponentVCIDExternalToolID;
    }

    private ObservableMap<String, List<String>> getMapExternalToolComponent()
    {
        if (mmapExternalToolIDComponentVCID == null)
            mmapExternalToolIDComponentVCID = FXCollections.observableMap(new HashMap<String, List<String>>());
        return mmapExternalToolIDComponentVCID;
    }

    public void init()
    {
        // A null include list means no filter, so all four tools are registered; otherwise only
        // tools whose ID is listed are added.
        List<String> lstInclude = CorbitServer.getPrefManager().getIncludedIntegrationToolsID();

        IExternalTool[] rgtool = { new ServerExifTool(), new ServerFFmpeg(), new ServerImageMagick(), new ServerCallasPDFToolbox() };
        int iM = rgtool.length;
        for(int i = 0; i < iM; i++)
        {
            if (lstInclude == null || lstInclude.contains(rgtool[i].getExternalToolID()))
                getAllExternalTools().add(rgtool[i]);
        }
        rgtool = null;
        lstInclude = null;
        // Runs after the tools are added so each one can receive its stored setup. The listener is
        // added before reset so that component events arriving during or after the first full
        // check are still queued.
        loadFromDatabase();
        CorbitServer.getWComponentManager().addWComponentManagerListener(getListenerWComponentManager());
        reset();
    }

    protected void loadFromDatabase()
    {
        Element elSetup = null;
        getDelegate().log(Level.FINE, "Loading all external tool information from database");
        // Each tool is loaded in its own try, so one failing tool does not stop the loading of the
        // tools after it.
        for (IExternalTool tool : getAllExternalTools())
        {
            try
            {
                elSetup = CorbitServer.getDBServer().getHandlerExternalTool().getToolSetup(tool.getExternalToolID());
                // A null setup means nothing is stored for that tool, and it keeps its current
                // settings.
                if (elSetup != null)
                {
                    tool.setSetupXML(elSetup, false, false);
                    getDelegate().log(
                            Level.FINE,
                            new StringBuilder("Initiates <b>").append(tool.getExternalToolID()).append("</b>, user executable path: ").append(tool.getUserExecutablePath())
                                    .toString());
                }
            }
            catch (Exception e)
            {
                getDelegate().log(Level.SEVERE, "External tool information could not be loaded from database", e);
            }
        }
        elSetup = null;
    }

    /**
     * @see se.obmevo.external.AExternalToolManager#removeExternalTool(se.obmevo.external.IExternalTool)
     */
    @Override
    public void removeExternalTool(IExternalTool tool)
    {
        super.removeExternalTool(tool);
    }

    public void reset()
    {
        // Each tool is cast to AbstractExternalTool to refresh it. The check list is then rebuilt
        // from every model the component manager holds, so one thread run rechecks all components.
        EXTERNAL_TOOL_CHECK_ID ++ ;
        for (IExternalTool tool : getAllExternalTools())
        {
            ((AbstractExternalTool) tool).updateInternally();
        }

        synchronized (getCheckList())
        {
            getCheckList().clear();
            List<IWComponentModel> lstMod = CorbitServer.getWComponentManager().getModels();
            for (IWComponentModel mod : lstMod)
            {
                addToCheck(mod);
            }
            lstMod = null;
        }

        startCheck();
    }

    public ObjectProperty<ServerManagerDelegate> serverManagerDelegateProperty()
    {
        if (mpropServerManagerDelegate == null)
            mpropServerManagerDelegate = new SimpleObjectProperty<ServerManagerDelegate>(this, "server manager delegate", new ServerManagerDelegate(
                    "integration-tools"));
        return mpropServerManagerDelegate;
    }

    private final void startCheck()
    {
        // Own thread to check for changes in plug-in and deliver info from external tool
        new CheckPluginExternalToolThread(++ EXTERNAL_TOOL_CHECK_ID, this, EXTERNAL_TOOL_CHECK_THREAD_CLASS).start();
    }

    private final void startCheck(IWComponentModel mod)
    {
        EXTERNAL_TOOL_CHECK_ID ++ ;
        addToCheck(mod);
        startCheck();
    }

    public IExternalTool saveTool(String strToolID, String strXML)
    {
        IExternalTool toolSaved = null;

        synchronized (getAllExternalTools())
        {
            try
            {
                // Returns the tool found under strToolID, or null if there is none. A database or
                // XML failure is logged and the tool is still returned. The lock on the tool list
                // keeps the lookup and setup update together.
                toolSaved = getExternalTool(strToolID);
                if (toolSaved != null)
                    toolSaved.setSetupXML(StringUtil.getXMLRootElement(strXML), false, false);

                CorbitServer.getDBServer().getHandlerExternalTool().saveItem(toolSaved);
            }
            catch (SQLException | TransformerException | IOException e)
            {
                getDelegate().log(Level.SEVERE, "Could not save tool", e);
            }
        }
        return toolSaved;
    }

    public void uninit()
    {
        // Removing the listener stops further checks from being queued. Clearing the
        // tool-to-component map also empties the used-tool list through its listener, and the
        // final clear covers a list filled in any other way.
        getAllExternalToolIDs().clear();
        getAllExternalTools().clear();
        CorbitServer.getWComponentManager().removeWComponentManagerListener(getListenerWComponentManager());
        getMapComponentExternalTool().clear();
        getMapExternalToolComponent().clear();
        getCheckList().clear();
        getAllExternalToolsUsed().clear();
    }

    public class CheckPluginExternalToolThread  extends LThread
    {

        public CheckPluginExternalToolThread(int iThreadID, ThreadIDHolder manager, String strThreadClass)
        {
            super(iThreadID, manager, strThreadClass, "Check plugin external tool");
        }

        /**
         * fChanged gathers changes across the whole run, so only one usage event fires, after the
         * check list is drained or when the thread is interrupted.
         */
        public void runImpl()
        {
            List<String> lstToolID = null;
            List<String> lstToolOld = null;
            IWComponentModel mod = null;
            String strVCID = null;
            boolean fHasPlugin = false;
            boolean fChanged = false;

            try
            {
                // A first pause lets a burst of component events fill the check list before it is
                // processed; a short pause follows before each item.
                sleepAndCheck(50);
                while (getCheckList().size() > 0)
                {
                    sleepAndCheck(2);
                    synchronized (getCheckList())
                    {
                        mod = getCheckList().remove(0);
                    }
                    strVCID = mod.getVCID();
                    // A component counts only while the manager still knows its VCID and at least
                    // one workflow uses it. Otherwise, if it was indexed, it is removed from every
                    // tool's VCID list, and tools left with no component lose their key.
                    fHasPlugin = CorbitServer.getWComponentManager().getModelWithVCID(strVCID) != null;
                    fHasPlugin = fHasPlugin && CorbitServerUtil.getWorkflowUsage(mod).size() > 0;

                    if (fHasPlugin == false && getMapComponentExternalTool().containsKey(strVCID) == true)
                    {
                        fChanged = true;
                        lstToolID = getMapComponentExternalTool().remove(strVCID);
                        int iM = lstToolID == null ? 0 : lstToolID.size();
                        for (int i = 0; i < iM; i++)
                        {
                            if (getMapExternalToolComponent().get(lstToolID.get(i)) != null)
                            {
                                getMapExternalToolComponent().get(lstToolID.get(i)).remove(strVCID);
                                if (getMapExternalToolComponent().get(lstToolID.get(i)).size() == 0)
                                    getMapExternalToolComponent().remove(lstToolID.get(i));
                            }
                        }
                    }
                    else if (fHasPlugin)
                    {
                        // Compares the needed tools with the ones stored last time. Example: old
                        // [exif, im], new [exif, ffmpeg]. ffmpeg is new, so the VCID goes into
                        // ffmpeg's list, which is created if absent. im is no longer needed, so
                        // the VCID leaves im's list, and im's key is dropped if that list empties.
                        // exif is untouched.
                        lstToolOld = getMapComponentExternalTool().get(strVCID);
                        lstToolID = mod.getExternalToolsNeeded();
                        int iM = lstToolID == null ? 0 : lstToolID.size();
                        for (int i = 0; i < iM; i++)
                        {
                            if (lstToolOld == null || lstToolOld.contains(lstToolID.get(i)) == false)
                            {
                                fChanged = true;
                                if (getMapExternalToolComponent().get(lstToolID.get(i)) == null)
                                    getMapExternalToolComponent().put(lstToolID.get(i), new ArrayList<String>());
                                getMapExternalToolComponent().get(lstToolID.get(i)).add(strVCID);
                            }
                        }

                        int iM1 = lstToolOld == null ? 0 : lstToolOld.size();
                        for (int i = 0; i < iM1; i++)
                        {
                            if ((lstToolID == null || lstToolID.contains(lstToolOld.get(i)) == false) && getMapExternalToolComponent().get(lstToolOld.get(i)) != null)
                            {
                                fChanged = true;
                                getMapExternalToolComponent().get(lstToolOld.get(i)).remove(strVCID);
                                if (getMapExternalToolComponent().get(lstToolOld.get(i)).size() == 0)
                                    getMapExternalToolComponent().remove(lstToolOld.get(i));
                            }
                        }

                        // An empty or null needs list removes the component from the reverse
                        // index, so an unused component leaves no entry.
                        if (lstToolID == null || lstToolID.size() < 1)
                            getMapComponentExternalTool().remove(strVCID);
                        else
                            getMapComponentExternalTool().put(strVCID, lstToolID);
                    }
                }

                if (fChanged)
                    fireExternalToolUsageChanged();
            }
            catch (InterruptedException e)
            {
                // The thread can end through InterruptedException part way through the list, and
                // changes already made to the maps are still announced.
                if (fChanged)
                    fireExternalToolUsageChanged();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            lstToolID = null;
            lstToolOld = null;
            mod = null;
            strVCID = null;
        }

    }

}

package se.obmevo.corbit.client;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import org.w3c.dom.Element;
import se.obmevo.corbit.client.cargo.ClientCargoServerModel;
import se.obmevo.corbit.client.googleAdManager.ClientGAMServerModel;
import se.obmevo.corbit.client.login.LoginProgressPane;
import se.obmevo.corbit.client.manager.ClientSMTPManager;
import se.obmevo.corbit.client.manager.ClientSystemBucketManager;
import se.obmevo.corbit.client.manager.ClientUserManager;
import se.obmevo.corbit.client.manager.ClientWComponentManager;
import se.obmevo.corbit.client.manager.ClientWorkflowSetupManager;
import se.obmevo.corbit.client.manager.ClientXMPManager;
import se.obmevo.corbit.client.source.ASourceScanSetupPane;
import se.obmevo.corbit.client.source.SourceListPane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionAppleScriptPane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionBackupPane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionBucketPane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionCLIPane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionCargoPane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionCopyPane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionDatabasePane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionDeletePane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionEmailPane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionFTPPane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionForEachAssetPane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionForEachPane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionGAMPane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionIPTCPane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionImageMagickPane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionObmevoDisplayAdsPane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionMovePane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionPDFMergePane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionPDFSplitPane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionPortfolioPane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionRESTPane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionStopWorkflowPane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionTextFilePane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionUnzipPane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionWaitPane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionXMPPane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionZipPane;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.FilterEmailPane;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.FilterFilePane;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.FilterFolderPane;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.FilterMiscPane;
import se.obmevo.corbit.client.workflowcomponent.filter.setup.FilterTimerPane;
import se.obmevo.corbit.client.workflowcomponent.source.setup.SourceEmailPane;
import se.obmevo.corbit.client.workflowcomponent.source.setup.SourceFTPPane;
import se.obmevo.corbit.client.workflowcomponent.source.setup.SourceFolderPane;
import se.obmevo.corbit.client.workflowcomponent.source.setup.SourceMultiFolderPane;
import se.obmevo.corbit.client.workflowcomponent.source.setup.SourcePortfolioCatalogPane;
import se.obmevo.corbit.client.workflowcomponent.source.setup.SourceTimerPane;
import se.obmevo.corbit.common.AWComponentModel;
import se.obmevo.corbit.common.IPTCModel;
import se.obmevo.corbit.common.ScheduleModel;
import se.obmevo.corbit.common.WorkflowComponentIDModel;
import se.obmevo.corbit.common.cargo.CargoServerModel;
import se.obmevo.corbit.common.googleAdManager.GAMServerModel;
import se.obmevo.corbit.common.util.FTUtil;
import se.obmevo.corbit.common.xmp.XMPModel;
import se.obmevo.core.AVersionModel;
import se.obmevo.core.layout.LayoutUtil;
import se.obmevo.external.ClientExifTool;
import se.obmevo.external.ClientFFmpeg;
import se.obmevo.external.ClientImageMagick;
import se.obmevo.external.IExternalTool;
import se.obmevo.external.pdftoolbox.ClientCallasPDFToolbox;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;
import se.obmevo.util.TextUtil;

/**
 * Static holder for the client's lazily created managers, panes, timers and properties, plus
 * helpers for schedule text, duplicate VIIDs and loading XML elements into their managers.
 */
public class CorbitClientUtil 
{
    private static ObjectProperty<LicenseInformation> mpropLicense;
    private static Timer mtimerUpdate;
    private static Timer mtimerPing;
    private static ClientSMTPManager mmgrSMTP;
    private static ClientSystemBucketManager mmgrSystemBucket;
    private static ClientUserManager mmgrUser;
    private static ClientWorkflowSetupManager mmgrWorkflow;
    private static ClientWComponentManager mmgrWorkflowComponent;
    private static SourceListPane mpnlSourceList;
    
    /**
     * A time range whose two ends are public and mutable, so all holders of a shared instance see
     * each other's changes.
     */
    public static class MinMaxTime
    {
        public LocalDateTime mtimeMin;
        public LocalDateTime mtimeMax;
        
        /**
         * Defaults to the current day from 00:00:00 to 23:59:59; any fraction of a second after
         * 23:59:59 falls outside the range.
         */
        public MinMaxTime()
        {
            this(LocalDate.now().atStartOfDay(),
                 LocalDate.now().atTime(23, 59, 59));            
        }

        public MinMaxTime(LocalDateTime timeMin,
                          LocalDateTime timeMax)
        {
            this.mtimeMin = timeMin;
            this.mtimeMax = timeMax;
        }

    }
    
    /**
     * Builds the readable schedule summary from localized texts. A null schedule gives an empty
     * string, and so does any task not handled in the switch, apart from the additional-setup
     * note.
     */
    public static String getScheduleText(final ScheduleModel schd)
    {
        String strStandard = "";
        String strResult = "";
        StringBuffer str = null;
        
        if (schd != null)
        {
            switch (schd.getScheduleTask())
            {
                case AUTO:
                    strResult = new StringBuilder(strStandard)
                                        .append(TextUtil.get("automatedScan"))
                                        .toString();
                    
                    break;
                case SECONDS:
                    strResult = new StringBuilder(strStandard)
                                        .append(TextUtil.get("every"))
                                        .append(" ")
                                        .append(schd.getInterval())
                                        .append(" ")
                                        .append(TextUtil.get("second_s"))
                                        .toString();
                    break;
                case HOURS:
                    strResult = new StringBuilder(strStandard)
                                        .append(TextUtil.get("every"))
                                        .append(" ")
                                        .append(schd.getInterval())
                                        .append(" ")
                                        .append(TextUtil.get("hour_s"))
                                        .toString();
                    break;
                // Hour and minute are zero-padded to two digits, so hour 9 and minute 5 become
                // "09:05", while values of 10 or more are appended unchanged. The interval, the
                // unit and the time fill the three arguments of the "everyAt" text.
                case DAYS:
                    strResult = new StringBuilder(strStandard)
                                        .append(TextUtil.get("everyAt",
                                                new String[] {
                                                    new StringBuilder()
                                                            .append(schd.getInterval())
                                                            .toString(),
                                                    TextUtil.get("day_s"),
                                                    new StringBuilder(schd.getStartTimeHour() < 10 ? "0" : "")
                                                            .append(schd.getStartTimeHour())
                                                            .append(":")
                                                            .append(schd.getStartTimeMin() < 10 ? "0" : "")
                                                            .append(schd.getStartTimeMin())
                                                            .toString()
                                                }))
                                        .toString();
                    
                    break;
                case WEEKS:
                    // create a list of selected days
                    str = new StringBuffer();
                    // Index i of the selected-days array maps to WEEK_DAYS[i], so the array must
                    // not be longer than WEEK_DAYS.
                    for (int i = 0; i < schd.getSelectedDays().length; i++)
                    {
                        if (schd.getSelectedDays()[i]) 
                        {
                            // The separator goes only before the second and later days, so three
                            // selected days read "a, b, c" with no leading comma.
                            str.append((str.length() > 0) 
                                            ? ", " 
                                            : "");
                            str.append(ASourceScanSetupPane.WEEK_DAYS[i]);
                        }
                    }
                    
                    // Same text as the daily case, followed by the selected days in parentheses;
                    // with no day selected the parentheses are empty.
                    strResult = new StringBuilder(strStandard)
                                        .append(TextUtil.get("everyAt",
                                                new String[] {
                                                    new StringBuilder()
                                                            .append(schd.getInterval())
                                                            .toString(),
                                                    TextUtil.get("week_s"),
                                                    new StringBuilder(schd.getStartTimeHour() < 10 ? "0" : "")
                                                            .append(schd.getStartTimeHour())
                                                            .append(":")
                                                            .append(schd.getStartTimeMin() < 10 ? "0" : "")
                                                            .append(schd.getStartTimeMin())
                                                            .toString()
                                                }))
                                        .append(" (")
                                        .append(str)
                                        .append(")")
                                        .toString();
                    
                    break;
            }
            
            // check if we have additional schedule settings and tell that to the user
            if (schd.getScheduleParts().size() > 0)
            {
                // Extra schedule parts are only flagged, not spelled out, and the note is appended
                // even when the switch produced no text.
                strResult = new StringBuilder(strResult)
                                    .append(" (")
                                    .append(TextUtil.get("additionalSetupIsPresent"))
                                    .append(")")
                                    .toString();
            }
        }
        str = null;
        
        return strResult;
    }
    
    /**
     * This getter and the similar ones below create their instance on the first call and return
     * that same instance afterwards; nothing in this class ever clears them.
     */
    public static ClientSMTPManager getSMTPManager()
    {
        if (mmgrSMTP == null)
        {
            mmgrSMTP = new ClientSMTPManager();            
        }
        
        return mmgrSMTP;
    }

    public static SourceListPane getSourceList()
    {
        if (mpnlSourceList == null)
        {
            mpnlSourceList = new SourceListPane();
        }
        
        return mpnlSourceList;
    }
    
    public static ClientSystemBucketManager getSystemBucketManager()
    {
        if (mmgrSystemBucket == null)
        {
            mmgrSystemBucket = new ClientSystemBucketManager();
        }
        
        return mmgrSystemBucket;        
    }
    
    /**
     * A java.util.Timer made with the no-argument constructor runs on a non-daemon thread, which
     * keeps the JVM alive until the timer is cancelled.
     */
    private static Timer getTimerPing()
    {
        if (mtimerPing == null)
        {
            mtimerPing = new Timer();
        }
        
        return mtimerPing;
    }
    
    private static Timer getTimerUpdate()
    {
        if (mtimerUpdate == null)
        {
            mtimerUpdate = new Timer();
            
        }
        
        return mtimerUpdate;
    }
    
    /**
     * Maps a workflow component's category to its transfer type. A null model, any other model
     * type or an unlisted category gives null.
     */
    private static TransferType getTransferTypeForModel(final AVersionModel mod)
    {
        if (mod instanceof AWComponentModel)
        {
            switch (((AWComponentModel)mod).getCategory())
            {
                case ACTION:
                    return TransferType.ACTION;
                case FILTER:
                    return TransferType.FILTER;
                case SOURCE:
                    return TransferType.SOURCE;
            }
        }
        
        return null;
    }
    
    public static ClientUserManager getUserManager()
    {
        if (mmgrUser == null)
        {
            mmgrUser = new ClientUserManager();
        }
        
        return mmgrUser;
    }
    
    /**
     * Returns each VIID that occurs more than once, listed a single time; for example, VIIDs A, B,
     * A, C, A give {A}. A null iterable gives an empty set.
     */
    public static Set<String> getVIIDDoubles(final Iterable<WorkflowComponentIDModel> workflowItems)
    {
        List<String> lstVIID = new ArrayList<>();
        
        return getVIIDDoubles(workflowItems, lstVIID);
    }
    
    /**
     * lstVIID collects every VIID seen and is filled as a side effect, so VIIDs already in a
     * caller-supplied list also count as duplicates.
     */
    private static Set<String> getVIIDDoubles(final Iterable<WorkflowComponentIDModel> workflowItems,
                                              final List<String> lstVIID)
    {
        Set<String> lstVIIDDouble = new HashSet<>();
        
        if (workflowItems == null)
        {
            return lstVIIDDouble;
        }
        
        // List.contains is a linear scan, so this check grows quadratically with the number of
        // items.
        for (WorkflowComponentIDModel mod : workflowItems)
        {
            // check if we already have this VIID
            if (lstVIID.contains(mod.getVIID()))
            {
                // yes, we do so add it to the double list
                lstVIIDDouble.add(mod.getVIID());
            }
            
            // add it to the list and continue
            lstVIID.add(mod.getVIID());
        }
        
        return lstVIIDDouble;
    }
    
    public static ClientWComponentManager getWComponentManager()
    {
        if (mmgrWorkflowComponent == null)
        {
            mmgrWorkflowComponent = new ClientWComponentManager();
        }
        
        return mmgrWorkflowComponent;
    }
    
    public static ClientWorkflowSetupManager getWorkflowSetupManager()
    {
        if (mmgrWorkflow == null)
        {
            mmgrWorkflow = new ClientWorkflowSetupManager();
        }
        
        return mmgrWorkflow;
    }
    
    private static ObjectProperty<MinMaxTime> mpropHandledMinMaxTime;

    /**
     * Created on the first call with today's full-day range. Its bean is the workflow setup
     * manager, so this call also creates that manager.
     */
    public static ObjectProperty<MinMaxTime> handledMinMaxTimeProperty()
    {
        if (mpropHandledMinMaxTime == null)
        {
            mpropHandledMinMaxTime = new SimpleObjectProperty<>(getWorkflowSetupManager(), "handled min/max time", new MinMaxTime());
        }
        return mpropHandledMinMaxTime;
    }

    /**
     * Wires up client-wide helpers and registers every setup pane with the component manager. Each
     * call adds another server listener and starts another timer.
     */
    public static void init()
    {
        // initialize the macro UI utility
        new CorbitMacroUIUtil();

        FTUtil.setXMPManager(new ClientXMPManager());

        LayoutUtil.setLayoutUtilDelegate(getLayoutDelegate());
        
        // preload source components
        getWComponentManager().registerSetupPane(new SourceEmailPane());
        getWComponentManager().registerSetupPane(new SourceFolderPane());
        getWComponentManager().registerSetupPane(new SourceFTPPane());
        getWComponentManager().registerSetupPane(new SourceMultiFolderPane());
        getWComponentManager().registerSetupPane(new SourcePortfolioCatalogPane());
        getWComponentManager().registerSetupPane(new SourceTimerPane());
        
        // filters
        getWComponentManager().registerSetupPane(new FilterEmailPane());
        getWComponentManager().registerSetupPane(new FilterFilePane());
        getWComponentManager().registerSetupPane(new FilterFolderPane());
        getWComponentManager().registerSetupPane(new FilterMiscPane());
        getWComponentManager().registerSetupPane(new FilterTimerPane());
        
        // actions
        getWComponentManager().registerSetupPane(new ActionAppleScriptPane());
        getWComponentManager().registerSetupPane(new ActionBackupPane());
        getWComponentManager().registerSetupPane(new ActionBucketPane());
        getWComponentManager().registerSetupPane(new ActionCargoPane());
        getWComponentManager().registerSetupPane(new ActionCLIPane());
        getWComponentManager().registerSetupPane(new ActionCopyPane());
        getWComponentManager().registerSetupPane(new ActionDatabasePane());
        getWComponentManager().registerSetupPane(new ActionDeletePane());
        getWComponentManager().registerSetupPane(new ActionEmailPane());
        getWComponentManager().registerSetupPane(new ActionForEachPane());
        getWComponentManager().registerSetupPane(new ActionForEachAssetPane());
        getWComponentManager().registerSetupPane(new ActionFTPPane());
        getWComponentManager().registerSetupPane(new ActionGAMPane());
        getWComponentManager().registerSetupPane(new ActionImageMagickPane());
        getWComponentManager().registerSetupPane(new ActionIPTCPane());
        getWComponentManager().registerSetupPane(new ActionObmevoDisplayAdsPane());
        getWComponentManager().registerSetupPane(new ActionMovePane());
        getWComponentManager().registerSetupPane(new ActionPortfolioPane());
        getWComponentManager().registerSetupPane(new ActionPDFMergePane());
        getWComponentManager().registerSetupPane(new ActionPDFSplitPane());
        getWComponentManager().registerSetupPane(new ActionRESTPane());
        getWComponentManager().registerSetupPane(new ActionStopWorkflowPane());
        getWComponentManager().registerSetupPane(new ActionTextFilePane());
        getWComponentManager().registerSetupPane(new ActionUnzipPane());
        getWComponentManager().registerSetupPane(new ActionWaitPane());
        getWComponentManager().registerSetupPane(new ActionXMPPane());
        getWComponentManager().registerSetupPane(new ActionZipPane());
        
        // A JavaFX ChangeListener fires only on later changes, so the server location current at
        // this point is not passed to onServerChanged.
        CorbitClient.serverProperty().addListener((ChangeListener<ServerLocation>)(observable, oldValue, newValue) 
                -> onServerChanged(observable, oldValue, newValue));
        
        // blink every 30 seconds, starting after 30 seconds
        final Timer myTimer = new Timer();
        // Both the delay and the period are 30000 ms. The task runs on the timer's own background
        // thread, not on the JavaFX application thread, and the timer is never cancelled here.
        myTimer.schedule(new TimerTask() {
            @Override
            public void run()
            {
                CorbitClientUtil.blink5000();
            }
        }, 30000L, 30000L);
    }
    
    /**
     * Reads readOnlyProperty on each call, so the result always reflects the property's current
     * value.
     */
    public static boolean isReadOnly()
    {
        return readOnlyProperty().get();
    }

    /**
     * Created lazily and holds null until a license is set.
     */
    public static ObjectProperty<LicenseInformation> licenseProperty()
    {
        if (mpropLicense == null)
        {
            mpropLicense = new SimpleObjectProperty<>();
        }
        return mpropLicense;
    }

    /**
     * This loader and the ones below catch Throwable, so a broken element is logged and skipped
     * without stopping the caller. The progress counter is bumped after setXML succeeds but before
     * the manager change, so an element whose change fails is still counted.
     */
    private static void loadCargoServerElement(final Element elXML)
    {
        CargoServerModel cmp = null;
        try
        {
            cmp = new ClientCargoServerModel();
            cmp.setXML(elXML);
            LoginProgressPane.addLoadedCargoServer();

            getCargoServerManager().change(cmp);
        } catch (Throwable e)
        {
            System.err.println("Could not load Cargo Server from XML");
            // If formatting the element fails, the log entry is skipped, but both stack traces are
            // still printed.
            try
            {
                System.err.println(StringUtil.formatXML(elXML));
                LogUtil.log(Level.SEVERE, new Object[] {
                            "Could not load Cargo Server from XML<br /><i>" + StringUtil.formatXML(elXML) + "</i>",
                            e
                        });
            } catch (TransformerException e1)
            {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }        
    }

    private static void loadCustomizedIPTCElement(final Element elXML)
    {
        IPTCModel cmp = null;
        try
        {
            cmp = new IPTCModel();
            cmp.setXML(elXML);
            LoginProgressPane.addLoadedCustomizedIPTC();

            getCustomIPTCManager().change(cmp);
        } catch (Throwable e)
        {
            System.err.println("Could not load customized IPTC from XML");
            try
            {
                System.err.println(StringUtil.formatXML(elXML));
                LogUtil.log(Level.SEVERE, new Object[] {
                            "Could not load customized IPTC from XML<br /><i>" + StringUtil.formatXML(elXML) + "</i>",
                            e
                        });
            } catch (TransformerException e1)
            {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }        
    }
    
    private static void loadCustomXMPElement(final Element elXML)
    {
        XMPModel cmp = null;
        try
        {
            cmp = new XMPModel();
            cmp.setXML(elXML);
            LoginProgressPane.addLoadedCustomizedXMP();
            
            getCustomXMPManager().change(cmp);
        } catch (Throwable e)
        {
            System.err.println("Could not load customized XMP from XML");
            try
            {
                System.err.println(StringUtil.formatXML(elXML));
                LogUtil.log(Level.SEVERE, new Object[] {
                            "Could not load customized XMP from XML<br /><i>" + StringUtil.formatXML(elXML) + "</i>",
                            e
                        });
            } catch (TransformerException e1)
            {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
        
    }    
    /**
     * Default XMP goes through addDefaultXMP rather than change, and it does not bump the login
     * progress counter.
     */
    private static void loadDefaultXMPElement(final Element elXML)
    {
        XMPModel cmp = null;
        try
        {
            cmp = new XMPModel();
            cmp.setXML(elXML);
            
            getCustomXMPManager().addDefaultXMP(cmp);
        } catch (Throwable e)
        {
            System.err.println("Could not load default XMP from XML");
            try
            {
                System.err.println(StringUtil.formatXML(elXML));
                LogUtil.log(Level.SEVERE, new Object[] {
                            "Could not load default XMP from XML<br /><i>" + StringUtil.formatXML(elXML) + "</i>",
                            e
                        });
            } catch (TransformerException e1)
            {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
        
    }

    /**
     * Applies a setup element to the external tool named by its tool-id attribute, creating that
     * tool first if it is not yet known.
     */
    private static void loadExternalTool(final Element elXML)
    {
        IExternalTool o = null;
        String strToolID = null;
        
        try
        {
            strToolID = (String)StringUtil.getXPathResult(elXML, "./@tool-id", null, XPathConstants.STRING);
            
            // find this tool among the already known external tools
            for (IExternalTool toolTmp : getExternalToolManager().getAllExternalTools())
            {
                // The loop does not stop at the first match, so if two tools share an id, the last
                // matching one is used.
                if (toolTmp.getExternalToolID().equals(strToolID))
                {
                    o = toolTmp;
                }
            }
            
            // if not found, we must create it!
            if (o == null)
            {
                // create a new External Tool setup instance based on the ID
                switch (strToolID)
                {
                    case "callas-pdftoolbox":
                        o = new ClientCallasPDFToolbox();
                        break;
                    case "imagemagick":
                        o = new ClientImageMagick();
                        break;
                    case "exiftool":
                        o = new ClientExifTool();
                        break;
                    case "ffmpeg":
                        o = new ClientFFmpeg();
                        break;
                }
                
                // A newly created tool is added to the collection returned by getAllExternalTools
                // before its setup is applied.
                if (o != null)
                {
                    // then add the tool to the external tool manager
                    getExternalToolManager().getAllExternalTools().add((IExternalTool)o);                    
                }
            }
            
            // apply the setup to the found or created tool
            if (o != null)
            {
                // The setup is applied the same way whether the tool was found or just created.
                o.setSetupXML(elXML, true, true);
            }
        } catch (Throwable e)
        {
            System.err.println("Could not load external tool from XML");
            try
            {
                System.err.println(StringUtil.formatXML(elXML));
                LogUtil.log(Level.SEVERE, new Object[] {
                            "Could not load external tool from XML<br /><i>" + StringUtil.formatXML(elXML) + "</i>",
                            e
                        });
            } catch (TransformerException e1)
            {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
    }
    
    private static void loadGAMServerElement(final Element elXML)
    {
        GAMServerModel cmp = null;
        try
        {
            cmp = new ClientGAMServerModel();
            cmp.setXML(elXML);
            LoginProgressPane.addLoadedGAMServer();
            
            getGAMServerManager().change(cmp);
        } catch (Throwable e)
        {
            System.err.println("Could not load GAM Server from XML");
            try
            {
                System.err.println(StringUtil.formatXML(elXML));
                LogUtil.log(Level.SEVERE, new Object[] {
                    "Could not load GAM Server from XML<br /><i>" + StringUtil.formatXML(elXML) + "</i>",
                    e
                });
            } catch (TransformerException e1)
            {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }        
    }


}

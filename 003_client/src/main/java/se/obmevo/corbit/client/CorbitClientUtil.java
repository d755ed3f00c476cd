package se.obmevo.corbit.client;

import com.vladsch.flexmark.parser.Parser;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.IndexRange;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;
import org.controlsfx.control.decoration.Decoration;
import org.markdownwriterfx.options.MarkdownExtensions;
import org.markdownwriterfx.options.Options;
import org.markdownwriterfx.preview.MarkdownPreviewPane;
import org.w3c.dom.Document;

import se.obmevo.corbit.client.action.ActionListPane;
import se.obmevo.corbit.client.filter.FilterListPane;
import se.obmevo.corbit.client.manager.ClientCargoServerManager;
import se.obmevo.corbit.client.manager.ClientCustomIPTCManager;
import se.obmevo.corbit.client.manager.ClientCustomXMPManager;
import se.obmevo.corbit.client.manager.ClientGAMServerManager;
import se.obmevo.corbit.client.manager.ClientIntegrationManager;
import se.obmevo.corbit.client.manager.ClientLiveWorkflowManager;
import se.obmevo.corbit.client.manager.ClientPortfolioServerManager;
import se.obmevo.corbit.client.manager.ClientSMTPManager;
import se.obmevo.corbit.client.manager.ClientSystemBucketManager;
import se.obmevo.corbit.client.manager.ClientUserManager;
import se.obmevo.corbit.client.manager.ClientWComponentManager;
import se.obmevo.corbit.client.manager.ClientWorkflowSetupManager;
import se.obmevo.corbit.client.source.SourceListPane;
import se.obmevo.corbit.common.AWComponentModel;
import se.obmevo.corbit.common.CorbitUserModel;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.WorkflowComponentIDModel;
import se.obmevo.corbit.common.WorkflowMapModel;
import se.obmevo.corbit.common.WorkflowSetupModel;
import se.obmevo.corbit.common.util.CorbitUtil;
import se.obmevo.core.IVersionModel;
import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.external.IExternalTool;
import se.obmevo.fx.ASetupPane;
import se.obmevo.fx.OkCancelListener;
import se.obmevo.fx.StageUtil;
import se.obmevo.fx.menu.StageMenuItem;
import se.obmevo.macro.IMacro;
import se.obmevo.util.OSUtil;
import se.obmevo.util.TextUtil;

public class CorbitClientUtil {
    /**
     * Buffer collecting the current error output line.
     */
    private static final StringBuffer       mstrErr                         = new StringBuffer();

    /**
     * CSS class for the content pane of a titled pane.
     */
    public static final String              CSS_TITLED_PANE_CONTENT         = "titled-content";                                                                    //$NON-NLS-1$

    /**
     * Stylesheets select this state as :compulsory-value-missing.
     */
    public static final PseudoClass         PSEUDO_CLASS_COMPULSORY_VALUE_MISSING =
                                                                                  PseudoClass.getPseudoClass("compulsory-value-missing");                   //$NON-NLS-1$

    /**
     * The character used for bullets.
     */
    public static String                    BULLET                          = "\u2022";                                                                            //$NON-NLS-1$

    /**
     * Data format used for copy and paste.
     */
    public static final DataFormat          DATAFORMAT_WORKFLOW_COMPONENT   = new DataFormat("object/workflowcomponent");                                          //$NON-NLS-1$

    /**
     * Data format used for links.
     */
    public static final DataFormat          DATAFORMAT_WCMP_LINK            = new DataFormat("object/workflowcomponentlink");                                      //$NON-NLS-1$

    /**
     * Scale used for zoomed editors.
     */
    public static final double              POP_HELP_SCALE                  = 0.8;

    /**
     * Delay (in milliseconds) used when starting imported workflows.
     */
    public static final long    DELAY_IMPORTED_WORKFLOW_STARTUP = Long.MAX_VALUE;

    public static final Duration            FADE_DURATION                   = Duration.millis(300);

    public static double                    CONTROL_BUTTON_SIZE             = 18.0D;

    /**
     * Client side transfer version to use when transferring exported Workflows.
     */
    public static int                       TRANSFER_VERSION                = 1;

    /**
     * The URL to the user guide.
     */
    public static String             URL_USER_GUIDE                 = "http://docs.vendor.example/corbit/manual/_LOCALE_/index.html";

    /**
     * Min/max time range.
     *
     */
    public static class MinMaxTime
    {
        public LocalDateTime mtimeMin;
        public LocalDateTime mtimeMax;

        public MinMaxTime()
        {
            // Defaults to today from 00:00:00 through 23:59:59.
            this(LocalDate.now().atStartOfDay(), LocalDate.now().atTime(23, 59, 59));
        }

        public MinMaxTime(LocalDateTime timeMin, LocalDateTime timeMax)
        {
            mtimeMin = timeMin;
            mtimeMax = timeMax;
        }
    }

    /**
     * The CORBIT license.
     */
    private static ObjectProperty<LicenseInformation> mpropLicense;

    /**
     * Property holding the user settings when user is logged on; {@code null} when not logged on.
     */
    private static ObjectProperty<CorbitUserModel> mpropUser;

    /**
     * Flag telling if client is in read-only mode or not.
     */
    private static BooleanProperty mpropReadOnly;

    /**
     * String representation of the backend server version.
     */
    private static StringProperty mpropServerVersion;

    /**
     * Version number of the backend server version.
     */
    private static DoubleProperty mpropServerVersionNumber;

    /**
     * Date formatter used for the server start time.
     */
    private static SimpleDateFormat mdfStartTime;

    /**
     * Time when server was started property.
     */
    private static ObjectProperty<Date> mpropServerStartTime;
    /**
     * Milliseconds subtracted from the locally measured elapsed time when computing server uptime.
     */
    private static long mlTimeDiff;
    private static StringProperty mpropServerUptimeText;
    private static Timer mtimerUpdate;
    private static Timer mtimerPing;

    /**
     * Name of server this CORBIT belongs to.
     */
    private static StringProperty mpropBroadcastServer;
    private static StringProperty mpropBroadcastServerBackup;

    private static ClientIntegrationManager mmgrExternalTool;

    private static ClientCustomIPTCManager mmgrCustomizedIPTC;
    private static ClientCustomXMPManager mmgrCustomizedXMP;
    private static ClientSMTPManager mmgrSMTP;
    private static ClientCargoServerManager mmgrCargoServer;
    private static ClientGAMServerManager mmgrGAMServer;
    private static ClientLiveWorkflowManager mmgrLiveWorkflow;
    private static ClientPortfolioServerManager mmgrPortfolioServer;
    private static ClientSystemBucketManager mmgrSystemBucket;
    private static ClientUserManager mmgrUser;
    private static ClientWorkflowSetupManager mmgrWorkflow;
    private static ClientWComponentManager mmgrWorkflowComponent;

    private static ObservableList<IMacro> mlstMacroBasic;
    private static ObservableList<IMacro> mlstMacroFull;

    /**
     * The main pane.
     */
    private static CorbitClientPane mpnlMain;
    private static SourceListPane mpnlSourceList;
    private static FilterListPane mpnlFilterList;
    private static ActionListPane mpnlActionList;

    /**
     * Delegate performing the basic layout of the CORBIT client.
     */
    private static CorbitLayoutUtilDelegate mdelegateLayout;

    /**
     * Image used for drag overlays when no image applies.
     */
    private static Image                    mimgDragEmpty;

    /**
     * Queue carrying changes to to be saved to the backend.
     */
    private static ObservableList<UpdateToBackend>    mlstSaveToDatabaseQueue;

    private static CorbitClientLoggerManager mmgrLogger;

    private static ServerConfigPane         mpnlServerConfig;

    private static Stage mdlgRestore;
    /**
     * Restore dialog pane.
     */
    private static RestoreSystemBackupPane mpnlRestore;

    private static BooleanProperty mpropShowWorkflowErrorHandling;
    private static Decoration mdecorationCompulsory;
    private static Map<String, DebugScene> mmapDebugScene;
    private static ObjectProperty<MinMaxTime> mpropHandledMinMaxTime;
    private static BooleanProperty mpropServerConnected;

    // Create the empty drag image up front.
    static {
        // The empty drag image is made when the class loads.
        getEmptyDragImage();
    }

    public static void addForSave(IExternalTool model)
    {
        // The scan and the add both run while holding the queue's monitor, so two calls for the
        // same tool ID cannot both add an entry. An entry already queued for the same ID is reset
        // with the new model instead, so this method keeps at most one entry per external tool ID.
        // The model's tool ID must not be null, since equals is called on it.
        synchronized (getQueueForBackend()) {
            boolean   fFound = false;

            for (UpdateToBackend update : getQueueForBackend()) {
                if (update.getObject() instanceof IExternalTool) {
                    if (model.getExternalToolID().equals(((IExternalTool)update.getObject()).getExternalToolID())) {
                        update.reset(model);
                        fFound = true;
                        break;
                    }
                }
            }
            if (!fFound)
                getQueueForBackend().add(new UpdateToBackend(model));
        }
    }
    /**
     * Binds the given {@code StringProperty} to the model property and updates the {@code StringProperty} on model property
     * change events.
     * <p>
     * The given default value is set as default when initializing the property, if the model property is null.
     *
     * @param prop                  The property to bind.
     * @param mod                   Model.
     * @param strPropertyName       Name of model property.
     * @param strDefault            Default value.
     */
    public static final void bind(StringProperty prop, ILayoutComponentModel mod, String strPropertyName, String strDefault)
    {
        prop.set(mod.getModelProperty(strPropertyName, strDefault));
        mod.addPropertyChangeListener(strPropertyName, new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                // Every later change overwrites prop with the text of the new value, so the model
                // must not fire a null new value. The default applies only to the initial value.
                prop.set(evt.getNewValue().toString());
            }
        });
    }

    public static void blink5000()
    {
        // The deadlock report is written to this stream. Bulk writes are logged as one record each
        // and echoed to standard error; single-byte writes are echoed and collected in mstrErr
        // until a line break, so each line becomes one record.
        CorbitUtil.checkDeadlocks(new PrintStream(new OutputStream() {
            @Override
            public void write(byte[] b, int off, int len) throws IOException
            {
                CorbitClient.debug(DebugScene.createErrLogRecord(new String(b, off, len)));
                System.err.println(new String(b, off, len));
            }
            @Override
            public void write(int ch) throws IOException
            {
                // Each byte becomes one char, so a multi-byte character arrives as several chars.
                // A line break with an empty buffer logs nothing, so CR followed by LF yields one
                // record, not two.
                System.err.print(new String(new char[] { (char)ch }));
                if (ch == '\n' || ch == '\r') {
                    if (mstrErr.length() > 0)
                        CorbitClient.debug(DebugScene.createErrLogRecord(mstrErr.toString()));
                    mstrErr.setLength(0);
                }
                else {
                    mstrErr.append((char)ch);
                }
            }}));

        System.gc();
    }

    /**
     * Property representing the backup "broadcast server" for this CORBIT instance.
     *
     * @return          The property.
     */
    public static StringProperty broadcastServerBackupProperty()
    {
        // Created on the first call; the listener is attached only then, so it is registered once.
        if (mpropBroadcastServerBackup == null) {
            mpropBroadcastServerBackup = new SimpleStringProperty();
            mpropBroadcastServerBackup.addListener((observable, oldValue, newValue) -> _lambda$0(observable, oldValue, newValue));
        }
        return mpropBroadcastServerBackup;
    }

    /**
     * Property representing the "broadcast server" for this CORBIT instance.
     *
     * @return          The property.
     */
    public static StringProperty broadcastServerProperty()
    {
        // Created lazily in the same way as the backup property, with its listener attached once.
        if (mpropBroadcastServer == null) {
            mpropBroadcastServer = new SimpleStringProperty();
            mpropBroadcastServer.addListener((observable, oldValue, newValue) -> _lambda$1(observable, oldValue, newValue));
        }
        return mpropBroadcastServer;
    }

    private static String calculateServerUptime()
    {
        Date dateStart = serverStartTimeProperty().get();
        long lSec, lMin, lHours, lDays;
        long lUptime = -1;
        String strResult = "";

        if (dateStart != null) {
            // Uptime is the local time now minus the server start time, corrected by mlTimeDiff.
            // With no start time, lUptime stays -1 and the result is an empty string.
            lUptime = System.currentTimeMillis() - dateStart.getTime() - mlTimeDiff;

            // Each unit is first taken from the whole uptime and then reduced by the next larger
            // unit. Example: 90061000 ms gives 1501 minutes, 25 hours and 1 day, which reduce to 1
            // minute and 1 hour, shown as 1 day 1 hour 1 minute.
            lSec = lUptime / 1000;
            lMin = lUptime / 60000;
            lHours = lUptime / (60L * 60000L);
            lDays = lUptime / (24L * 60L * 60000L);

            lSec -= lMin * 60L;
            lMin -= lHours * 60L;
            lHours -= lDays * 24L;

            if (lDays > 0) {
                strResult += lDays + " " + (lDays == 1 ? TextUtil.get("day") : TextUtil.get("days")) + " ";
            }
            // Once a larger unit is shown, every smaller unit down to minutes is shown too, even
            // when zero, as in 1 day 0 hours 0 minutes. Seconds are never part of the text.
            if (strResult.length() > 0 || lHours > 0) {
                strResult += lHours + " " + (lHours == 1 ? TextUtil.get("hour") : TextUtil.get("hours")) + " ";
            }
            if (strResult.length() > 0 || lMin > 0) {
                strResult += lMin + " " + (lMin == 1 ? TextUtil.get("minute") : TextUtil.get("minutes"));
            }
        }
        // From 1 ms up to 59999 ms the fixed text replaces the empty result. Zero or a negative
        // uptime, as when mlTimeDiff exceeds the elapsed time, gives an empty string.
        return lUptime > 0 && lUptime < 60000 ? TextUtil.get("lessThanOneMinute") : strResult;
    }

    public static boolean checkIfDnDContainsValidTransfer(DragEvent event)
    {
        // A drag counts as valid when at least one of its documents has a transfer version above
        // zero; an empty document list gives false.
        for (Document docDnD : getDnDDocument(event)) {
            if (getDnDTransferVersion(docDnD) > 0)
                return true;
        }
        return false;
    }

    /**
     * Runs through {@code WorkflowComponentModel}s and checks the V*IDs with Workflow Components in the backend.
     * <p>
     * If any Workflow Components have colliding Workflow Component V*IDs a conflict pane is shown, otherwise
     * the listener is called with OK directly.
     *
     * @param mod               The workflow setup to import.
     * @param lstWC             The Workflow Components to import.
     * @param wndParent         The parent window. Needed to set the position of the modal import dialog window.
     * @param listener          Listener handling the results of any conflict pane.
     */
    private static void checkImportComponentsWithUser(WorkflowSetupModel mod, List<AWComponentModel> lstWC, Window wndParent, OkCancelListener listener)
    {
        Map<IWComponentModel, List<IWComponentModel>> mapVIID = new HashMap<>();
        Map<IWComponentModel, List<IWComponentModel>> mapVCID = new HashMap<>();

        checkImportComponentsWithUserImpl(mod, lstWC, mapVIID, mapVCID);

        // With no collisions the listener is called with OK before this method returns. Otherwise
        // it is handed to the conflict dialog and called only from there.
        if (mapVIID.isEmpty() && mapVCID.isEmpty())
            listener.ocResult(OkCancelListener.BUTTON.OK, null);
        else {
            // A random UUID keeps the stage ID distinct for every import.
            String  strStageID = "import-" + UUID.randomUUID().toString();
            ImportConflictPane pnlConflict = new ImportConflictPane(mod, lstWC, mapVIID, mapVCID);
            AppScene   scene = new AppScene(new AppMenuRoot(CorbitClientUtil.createMenuBarImportWorkflow(),
                    createStageRootImport(strStageID, pnlConflict, listener),
                    false,
                    false),
                    false);
            // The stage is created hidden because initOwner and initModality must be called before
            // a JavaFX stage is first shown.
            Stage stageImport = StageUtil.getStage(strStageID, true /* fCreateHidden */, scene);

            stageImport.setTitle(TextUtil.get("import"));
            stageImport.initOwner(wndParent);
            stageImport.initModality(Modality.APPLICATION_MODAL);
            stageImport.initStyle(StageStyle.DECORATED);
            stageImport.setResizable(true);

            stageImport.show();
        }
    }

    private static void checkImportComponentsWithUserImpl(WorkflowSetupModel mod, List<AWComponentModel> lstWC, Map<IWComponentModel,List<IWComponentModel>> mapVIID, Map<IWComponentModel,List<IWComponentModel>> mapVCID)
    {
        checkImportComponentsWithUserImpl(mod.getWorkflowMap(), lstWC, mapVIID, mapVCID);
    }

    /**
     * Walks the item IDs of the workflow map and, for each imported component placed on it,
     * compares that component with every local component. A VIID match goes to mapVIID and a VCID
     * match to mapVCID, both keyed by the imported component, so one local component can land in
     * both maps. Components holding a workflow map of their own are searched recursively with the
     * same maps.
     */
    private static void checkImportComponentsWithUserImpl(WorkflowMapModel mapWorkflow, List<AWComponentModel> lstWC, Map<IWComponentModel,List<IWComponentModel>> mapVIID, Map<IWComponentModel,List<IWComponentModel>> mapVCID)
    {
        List<IWComponentModel> lstT = null;
        for (WorkflowComponentIDModel wcid : mapWorkflow.getWorkflowItemIDs()) {
            for (IWComponentModel modC : lstWC) {
                if (modC.getVIID().equals(wcid.getVIID())) {
                    for (IWComponentModel modLocal : CorbitClientUtil.getWComponentManager().getDataModels()) {
                        if (modC.getVIID().equals(modLocal.getVIID())) {
                            lstT = getOrCreateListFromMap(mapVIID, modC);
                            lstT.add(modLocal);
                        }
                        if (modC.getVCID().equals(modLocal.getVCID())) {
                            lstT= getOrCreateListFromMap(mapVCID, modC);
                            lstT.add(modLocal);                        }
                    }
                    if (modC instanceof WorkflowMapHolderClient) {
                        checkImportComponentsWithUserImpl(((WorkflowMapHolderClient)modC).getWorkflowMap(), lstWC, mapVIID, mapVCID);
                    }
                }
            }
        }
    }

    /**
     * Builds a new bar on every call, since a JavaFX node can belong to only one scene graph at a
     * time.
     */
    private static final MenuBar createBasicMenuBar()
    {
        MenuBar     bar = new MenuBar();

        // On macOS the bar is shown in the system menu bar, so it is left unmanaged and takes no
        // space in the scene's layout.
        bar.setUseSystemMenuBar(true);
        bar.setManaged(!OSUtil.isMacOSX());

        // Only Windows gets a File menu with an exit item.
        if (OSUtil.isWindows()) {
            Menu    menuFile = new Menu(TextUtil.get("menuFile"));
            MenuItem  itemQuit = new MenuItem(TextUtil.get("exit"));
            itemQuit.addEventHandler(ActionEvent.ACTION, event -> _lambda$2(event));
            menuFile.getItems().add(itemQuit);
            bar.getMenus().add(menuFile);
        }
        Menu    menuWindow = new Menu(TextUtil.get("menuWindow"));
        StageMenuItem itemStage = new StageMenuItem(StageUtil.getPrimaryStage());
        menuWindow.getItems().add(itemStage);
        // The Window menu is rebuilt from scratch on every change to the stage map: the primary
        // stage first, then each registered stage. Each call of this method adds one more listener
        // to that shared map.
        StageUtil.getStages().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable)
            {
                menuWindow.getItems().clear();
                StageMenuItem itemStage = new StageMenuItem(StageUtil.getPrimaryStage());
                menuWindow.getItems().add(itemStage);
                for (Stage stage : StageUtil.getStages().values()) {
                    itemStage = new StageMenuItem(stage);
                    menuWindow.getItems().add(itemStage);
                }
            }
        });
        bar.getMenus().add(menuWindow);
        Menu    menuHelp = new Menu(TextUtil.get("menuHelp"));
        MenuItem  itemUserGuide = new MenuItem(TextUtil.get("userGuide"));
        itemUserGuide.addEventHandler(ActionEvent.ACTION, event -> _lambda$3(event));
        menuHelp.getItems().add(itemUserGuide);
        bar.getMenus().add(menuHelp);

        return bar;
    }

    /**
     * Creates an edit scene for the given pane and ends by calling the OK/Cancel listener if the user clicks OK or Cancel.
     *
     * @param strStageUID       The local UID used to identify the stage.
     * @param pnlSetup          Pane to show in the scene.
     * @param listenerOC        OK/Cancel listener handling the editing result.
     * @return                  The scene.
     */
    public static Scene createEditScene(String strStageUID, ASetupPane<? extends IVersionModel> pnlSetup, OkCancelListener listenerOC)
    {
        AppScene scene = new AppScene(new AppMenuRoot(CorbitClientUtil.createMenuBarEdit(),
                createStageRoot(strStageUID, pnlSetup, listenerOC, false),
                false,
                false),
                true);
        return scene;
    }

    /**
     * Creates an edit scene for the given pane used when importing, without any OK/Cancel listener.
     *
     * @param strStageUID       The local UID used to identify the stage.
     * @param pnlSetup          Pane to show in the scene.
     * @return                  The scene.
     */
    public static Scene createEditSceneForImport(String strStageUID, ASetupPane<? extends IVersionModel> pnlSetup)
    {
        // Unlike createEditScene, no OK/Cancel listener is passed, the stage root is marked as an
        // import stage and the last AppScene argument is false.
        AppScene scene = new AppScene(new AppMenuRoot(CorbitClientUtil.createMenuBarEdit(),
                                                      createStageRoot(strStageUID,
                                                              pnlSetup,
                                                              null /* listenerOC */,
                                                              true /* fImportStage */),
                false,
                false),
                false);
        return scene;
    }

    /**
     * Creates and decorates (adds style) a {@code FadeTransition} with fixed fader time.
     *
     * @param nodeFade          Node to fade.
     * @return                  The fader.
     */
    public static FadeTransition createFader(Node nodeFade)
    {
        // Fades once from fully opaque to fully transparent over FADE_DURATION, easing in and out.
        FadeTransition fader = new FadeTransition(FADE_DURATION, nodeFade);

        fader.setInterpolator(Interpolator.EASE_BOTH);
        fader.setCycleCount(1);
        fader.setFromValue(1.0);
        fader.setToValue(0.0);
        return fader;
    }

    public static Node createMarkdownRenderer(String strMarkdownText)
    {
        MarkdownPreviewPane pnlRenderer = new MarkdownPreviewPane();

        pnlRenderer.setRendererType(Options.RendererType.CommonMark);
        pnlRenderer.setType(MarkdownPreviewPane.Type.Web);
        // The parser uses the same CommonMark extensions as the renderer, and both the text and
        // its parsed tree are set on the pane.
        Parser parser = Parser.builder()
                .extensions(MarkdownExtensions.getFlexmarkExtensions(Options.RendererType.CommonMark)).build();
        pnlRenderer.editorSelectionProperty().set(new IndexRange(0, 0));
        com.vladsch.flexmark.ast.Document document = parser.parse(strMarkdownText);
        pnlRenderer.markdownTextProperty().set(strMarkdownText);
        pnlRenderer.markdownASTProperty().set(document);
        return pnlRenderer.getNode();
    }

    /**
     * Creates the menu bar for the debug scene.
     *
     * @return  The menu bar.
     */
    public static MenuBar createMenuBarDebug()
    {
        MenuBar     menuBar = createBasicMenuBar();

        return menuBar;
    }

    /**
     * Creates the menu bar for the edit scene(s).
     *
     * @return  The menu bar.
     */
    public static MenuBar createMenuBarEdit()
    {
        MenuBar     menuBar = createBasicMenuBar();

        return menuBar;
    }

    /**
     * Creates the menu bar for the export workflow scene.
     *
     * @return  The menu bar.
     */
    public static MenuBar createMenuBarExportWorkflow()
    {
        MenuBar     menuBar = createBasicMenuBar();

        return menuBar;
    }

    /**
     * Creates the menu bar for the export workflow wizard scene.
     *
     * @return  The menu bar.
     */
    public static MenuBar createMenuBarExportWorkflowWizard()
    {
        MenuBar     menuBar = createBasicMenuBar();

        return menuBar;
    }

    /**
     * Creates the menu bar for the import workflow scene.
     *
     * @return  The menu bar.
     */
    public static MenuBar createMenuBarImportWorkflow()
    {
        MenuBar     menuBar = createBasicMenuBar();

        return menuBar;
    }

    /**
     * Creates the menu bar for the login scene.
     *
     * @return  The menu bar.
     */
    public static MenuBar createMenuBarLogin()
    {
        MenuBar     menuBar = createBasicMenuBar();

        return menuBar;
    }

    /**
     * Creates the menu bar for the main scene.
     *
     * @return  The menu bar.
     */
    public static MenuBar createMenuBarMain()
    {
        MenuBar     menuBar = createBasicMenuBar();

        return menuBar;
    }

    /**
     * Creates the menu bar for the restore scene.
     *
     * @return  The menu bar.
     */
    public static MenuBar createMenuBarRestore()
    {
        MenuBar     menuBar = createBasicMenuBar();

        return menuBar;
    }

    /**
     * Creates the menu bar for the server config scene.
     *
     * @return  The menu bar.
     */
    public static MenuBar createMenuBarServerConfig()
    {
        MenuBar     menuBar = createBasicMenuBar();

        return menuBar;
    }
}

/*
 * Holds the client's shared state as static fields: managers, panes, timers and properties are
 * each created on the first call to their getter and then reused. After login, startup reads the
 * server info element and fills the version, configuration, user, clock offset, license and
 * broadcast addresses. It then starts the uptime and ping timers and calls loadSystemSetup, which
 * feeds every model in the server's setup response into its manager. Other paths import dropped
 * transfer XML, build setup and import-conflict stages that report OK or CANCEL to a listener,
 * mirror setup controls into layout models, and save models through the common server bridge. init
 * runs first, and shutdown cancels the timers again.
 */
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
import javafx.beans.WeakInvalidationListener;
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
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.transformation.SortedList;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javax.xml.xpath.XPathExpressionException;
import se.obmevo.corbit.client.action.ActionRenderer;
import se.obmevo.corbit.client.filter.FilterRenderer;
import se.obmevo.corbit.client.source.SourceRenderer;
import se.obmevo.corbit.common.WorkflowComponentCategoryType;
import se.obmevo.core.NotificationData;
import se.obmevo.core.NotificationType;
import se.obmevo.fx.LBorderPane;
import se.obmevo.util.FileUtil;
import se.obmevo.util.StringUtil;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.io.UncheckedIOException;
import java.util.stream.Stream;
import java.util.ArrayList;
import java.util.Optional;
import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javax.xml.xpath.XPathConstants;
import org.w3c.dom.Element;
import se.obmevo.corbit.client.workflow.WorkflowImportDialog;
import se.obmevo.corbit.client.workflow.WorkflowTransferWizard;
import se.obmevo.corbit.client.workflow.control.WorkflowMapView;
import se.obmevo.corbit.common.DatabaseParameterPlacementType;
import se.obmevo.corbit.common.DatabaseParameterType;
import se.obmevo.corbit.common.cargo.CargoTask;
import se.obmevo.corbit.common.util.CorbitWorkflowMapUtil;
import se.obmevo.core.AVersionModel;
import se.obmevo.database.DatabaseConnectionType;
import se.obmevo.database.DatabaseDestinationType;
import se.obmevo.fx.util.KeyboardUtil;
import se.obmevo.fx.NavigatorItem;
import se.obmevo.fx.PseudoClassDecoration;
import se.obmevo.fx.util.AlertUtil;
import se.obmevo.corbit.client.macro.FTMacroCASE;
import se.obmevo.corbit.client.macro.FTMacroD;
import se.obmevo.corbit.client.macro.FTMacroDATE_COMPARE;
import se.obmevo.corbit.client.macro.FTMacroMATH;
import se.obmevo.corbit.client.macro.FTMacroReplacement;
import se.obmevo.corbit.common.DatabaseParameterValueType;
import se.obmevo.corbit.common.HandlingStatus;
import se.obmevo.corbit.common.IPTCEditOption;
import se.obmevo.corbit.common.IPTCModel;
import se.obmevo.corbit.common.SchedulePartModel;
import se.obmevo.corbit.common.XMPEditOption;
import se.obmevo.corbit.common.googleAdManager.GAMCreativeType;
import se.obmevo.corbit.common.googleAdManager.GAMTask;
import se.obmevo.corbit.common.portfolio.PortfolioFieldValueChangeAction;
import se.obmevo.corbit.common.portfolio.PortfolioQueryOperator;
import se.obmevo.corbit.common.portfolio.PortfolioTask;
import se.obmevo.corbit.common.xmp.XMPModel;
import se.obmevo.core.IPropertyModel;
import se.obmevo.core.LUtil;
import se.obmevo.core.layout.ILayoutUtilDelegate;
import se.obmevo.fx.LFXUtil;
import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;
import java.util.logging.Level;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javax.xml.transform.TransformerException;
import se.obmevo.corbit.client.cargo.ClientCargoServerModel;
import se.obmevo.corbit.client.googleAdManager.ClientGAMServerModel;
import se.obmevo.corbit.client.login.LoginProgressPane;
import se.obmevo.corbit.client.manager.ClientXMPManager;
import se.obmevo.corbit.client.source.ASourceScanSetupPane;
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
import se.obmevo.corbit.common.ScheduleModel;
import se.obmevo.corbit.common.cargo.CargoServerModel;
import se.obmevo.corbit.common.googleAdManager.GAMServerModel;
import se.obmevo.corbit.common.util.FTUtil;
import se.obmevo.core.layout.LayoutUtil;
import se.obmevo.external.ClientExifTool;
import se.obmevo.external.ClientFFmpeg;
import se.obmevo.external.ClientImageMagick;
import se.obmevo.external.pdftoolbox.ClientCallasPDFToolbox;
import se.obmevo.util.LogUtil;
import javafx.beans.property.SimpleBooleanProperty;
import org.w3c.dom.NodeList;
import se.obmevo.corbit.client.portfolio.ClientPortfolioServerModel;
import se.obmevo.corbit.common.BucketModel;
import se.obmevo.corbit.common.LiveWorkflowModel;
import se.obmevo.corbit.common.SMTPModel;
import se.obmevo.corbit.common.portfolio.PortfolioServerModel;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import org.controlsfx.control.ToggleSwitch;
import se.obmevo.corbit.client.layout.component.CorbitLayoutFTPActionConnection;
import se.obmevo.corbit.client.layout.component.CorbitLayoutFTPSourceConnection;
import se.obmevo.corbit.client.layout.component.CorbitLayoutMacroBrowseFolderTextField;
import se.obmevo.corbit.client.layout.component.CorbitLayoutMacroTextField;
import se.obmevo.corbit.client.layout.component.CorbitLayoutTextArea;
import se.obmevo.corbit.client.layout.component.CorbitLayoutTextField;
import se.obmevo.corbit.client.layout.component.CorbitLayoutToggleSwitch;
import se.obmevo.corbit.client.workflow.LayoutComponentType;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionFTPConnectionSetupPane;
import se.obmevo.corbit.client.workflowcomponent.source.setup.SourceFTPConnectionSetupPane;
import se.obmevo.fx.control.MacroBrowseTextField;
import se.obmevo.fx.control.MacroTextField;
import java.text.ParseException;
import java.util.Comparator;
import javafx.beans.property.SimpleDoubleProperty;
import se.obmevo.corbit.client.broadcast.CorbitClientBroadcast;
import se.obmevo.corbit.client.manager.ClientServerConfigurationManager;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.AWorkflowFilterModel;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.WorkflowMapHolder;
import se.obmevo.ui.LGUtil;
import se.obmevo.corbit.common.util.CorbitWorkflowComponentUtil;
import se.obmevo.www.LHttpNotification;
import javafx.beans.value.ObservableValue;
import javafx.stage.WindowEvent;
import org.controlsfx.control.decoration.Decorator;
import se.obmevo.corbit.common.CorbitUserRole;

/**
 * Static helpers for the client UI: mini lists of workflow components, notification tooltip text,
 * and the roots of the setup and import stages.
 * <p>
 * Static helpers for the client. Each shared manager, pane, image and dialog is created on the
 * first call to its getter and then reused.
 * <p>
 * Client utilities: human-readable labels for enum and model values, time and
 * schedule formatting, lazily created shared managers and panes, and macro lists.
 * <p>
 * Static holder for the client's lazily created managers, panes, timers and properties, plus
 * helpers for schedule text, duplicate VIIDs and loading XML elements into their managers.
 * <p>
 * Static helpers that bind setup components to transferable layout inputs and save configuration
 * models through the common server bridge.
 */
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
     * Set on fields whose compulsory value is missing, through the decoration from
     * getDecorationCompulsory.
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

    /**
     * Used by every fader that createFader builds, so changing it changes the length of all of
     * those fades at once.
     */
    public static final Duration            FADE_DURATION                   = Duration.millis(300);

    public static double                    CONTROL_BUTTON_SIZE             = 18.0D;

    /**
     * Client side transfer version to use when transferring exported Workflows.
     * Highest transfer version this client imports without asking. Files above it need
     * confirmation, and files below 1 are refused.
     */
    public static int                       TRANSFER_VERSION                = 1;

    /**
     * The URL to the user guide.
     */
    public static String             URL_USER_GUIDE                 = "http://docs.vendor.example/corbit/manual/_LOCALE_/index.html";

    /**
     * Min/max time range.
     * A time range whose two ends are public and mutable, so all holders of a shared instance see
     * each other's changes. The default runs over the current day from 00:00:00 to 23:59:59; any
     * fraction of a second after 23:59:59 falls outside the range.
     *
     */
    public static class MinMaxTime
    {
        public LocalDateTime mtimeMin;
        public LocalDateTime mtimeMax;

        public MinMaxTime()
        {
            // Each call reads today's date when the object is built, so the range is fixed from
            // then on. An instance made at 23:00 still covers that same day after midnight.
            this(LocalDate.now().atStartOfDay(), LocalDate.now().atTime(23, 59, 59));
        }

        /**
         * Stores both ends as given. Nothing checks that the minimum is before the maximum, and
         * null ends are kept as they are.
         */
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
     * Local clock minus server clock in milliseconds, set by startup. For example, a local time of
     * 10:00:05.000 against a server time of 10:00:00.000 gives 5000. It stays 0 if the server time
     * cannot be parsed.
     */
    private static long mlTimeDiff;
    /**
     * Filled on the JavaFX thread by the update timer that startup schedules. It is null until
     * that timer first fires.
     */
    private static StringProperty mpropServerUptimeText;
    /**
     * Created by getTimerUpdate, then cancelled and cleared by shutdown. A cancelled
     * java.util.Timer rejects new tasks, so clearing the field lets the next startup get a fresh
     * timer.
     */
    private static Timer mtimerUpdate;
    /**
     * Same lifecycle as the update timer. It drives the ping task that refreshes
     * serverConnectedProperty every 10 seconds.
     */
    private static Timer mtimerPing;

    /**
     * Name of server this CORBIT belongs to.
     */
    private static StringProperty mpropBroadcastServer;
    /**
     * Backup broadcast address, built by startup from the text of the Broadcast element and its
     * TCP port. Its listener only logs the new value.
     */
    private static StringProperty mpropBroadcastServerBackup;

    /**
     * This manager and the ones below are each created by their getter on first use and kept for
     * the whole process. shutdown closes the workflow setup and component managers but clears none
     * of these fields.
     */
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

    /**
     * Filled once by getMacroListBasic with the fixed basic macros.
     */
    private static ObservableList<IMacro> mlstMacroBasic;
    /**
     * Starts as a copy of the basic list's elements when first requested. Later edits to either
     * list are not mirrored into the other.
     */
    private static ObservableList<IMacro> mlstMacroFull;

    /**
     * The main pane.
     */
    private static CorbitClientPane mpnlMain;
    /**
     * The three list panes are created on their first request and reused after that.
     */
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

    /**
     * Created on first use by getLogManager.
     */
    private static CorbitClientLoggerManager mmgrLogger;

    /**
     * Created on first use by getPaneServerConfig and then reused.
     */
    private static ServerConfigPane         mpnlServerConfig;

    /**
     * Built once by getDialogRestore. Its owner window and modality are fixed by the first caller.
     */
    private static Stage mdlgRestore;
    /**
     * Restore dialog pane.
     */
    private static RestoreSystemBackupPane mpnlRestore;

    /**
     * Starts false when first requested.
     */
    private static BooleanProperty mpropShowWorkflowErrorHandling;
    /**
     * One decoration instance is shared by every Save button that updateCompulsoryDecoration
     * marks. Its presence is checked with contains on each button's decoration list.
     */
    private static Decoration mdecorationCompulsory;
    /**
     * Debug scenes keyed by debug ID. Each ID gets one scene, created by getDebugScene.
     */
    private static Map<String, DebugScene> mmapDebugScene;
    /**
     * Created lazily with today's full-day range as its value.
     */
    private static ObjectProperty<MinMaxTime> mpropHandledMinMaxTime;
    /**
     * Starts true and is refreshed by the ping timer from its background thread.
     */
    private static BooleanProperty mpropServerConnected;

    // Create the empty drag image up front.
    static {
        // getEmptyDragImage calls Platform.runLater, which throws IllegalStateException when the
        // JavaFX toolkit is not running. This class must therefore first be loaded after the
        // toolkit has started.
        getEmptyDragImage();
    }

    /**
     * Keeps at most one queued update per external tool ID. An entry for the same tool is reset to
     * the new model in place; otherwise a new entry is appended at the end of the queue.
     */
    public static void addForSave(IExternalTool model)
    {
        // The queue list itself is the lock, so the search and the append happen as one step for
        // every writer that locks the same list.
        synchronized (getQueueForBackend()) {
            boolean   fFound = false;

            for (UpdateToBackend update : getQueueForBackend()) {
                if (update.getObject() instanceof IExternalTool) {
                    // Uses equals on the given model's ID, so that ID must be non-null. Entries
                    // holding anything other than an IExternalTool are skipped.
                    if (model.getExternalToolID().equals(((IExternalTool)update.getObject()).getExternalToolID())) {
                        update.reset(model);
                        fFound = true;
                        break;
                    }
                }
            }
            // Only reached when no queued entry matched, so a tool is never queued twice through
            // this method.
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
        // The first value comes from the model, with strDefault used when the model property is
        // null.
        prop.set(mod.getModelProperty(strPropertyName, strDefault));
        // The listener is never removed. The model therefore keeps prop reachable and updates it
        // for as long as the model lives.
        mod.addPropertyChangeListener(strPropertyName, new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                // Stores the text of the new value. A change event must therefore carry a non-null
                // new value.
                prop.set(evt.getNewValue().toString());
            }
        });
    }

    /**
     * Routes the text that CorbitUtil.checkDeadlocks prints both to standard error and, as error
     * log records, to the debug output, then requests a garbage collection.
     */
    public static void checkDeadlocks()
    {
        // The anonymous OutputStream decides how the printed text is cut into debug records. Bulk
        // writes and single-character writes are handled differently.
        CorbitUtil.checkDeadlocks(new PrintStream(new OutputStream() {
            @Override
            public void write(byte[] b, int off, int len) throws IOException
            {
                // A bulk write becomes one record and one stderr line, even if the chunk holds
                // several line breaks.
                CorbitClient.debug(DebugScene.createErrLogRecord(new String(b, off, len)));
                System.err.println(new String(b, off, len));
            }
            @Override
            public void write(int ch) throws IOException
            {
                // Single characters are echoed and collected in mstrErr until a line break. For
                // example, "ab\r\n" gives one record "ab": the \r flushes it, and the \n then
                // finds the buffer empty.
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

        // Runs after the check has finished printing.
        System.gc();
    }

    /**
     * Property representing the backup "broadcast server" for this CORBIT instance.
     *
     * @return          The property.
     */
    public static StringProperty broadcastServerBackupProperty()
    {
        // Created on the first call with a listener that logs each new address. startup sets it on
        // every login.
        if (mpropBroadcastServerBackup == null) {
            mpropBroadcastServerBackup = new SimpleStringProperty();
            mpropBroadcastServerBackup.addListener((observable, oldValue, newValue) -> onBroadcastBackupServerChanged(observable, oldValue, newValue));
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
        // Same lazy creation as the backup property. startup fills it from the servlet host and
        // the broadcast TCP port, or with an empty string on failure.
        if (mpropBroadcastServer == null) {
            mpropBroadcastServer = new SimpleStringProperty();
            mpropBroadcastServer.addListener((observable, oldValue, newValue) -> onBroadcastServerChanged(observable, oldValue, newValue));
        }
        return mpropBroadcastServer;
    }

    /**
     * Builds the uptime text from the server start time and the clock offset. It returns an empty
     * string when no start time is known yet.
     */
    private static String calculateServerUptime()
    {
        Date dateStart = serverStartTimeProperty().get();
        long lSec, lMin, lHours, lDays;
        long lUptime = -1;
        String strResult = "";

        if (dateStart != null) {
            // The start time comes from the server's clock. Subtracting the offset gives the
            // current server time, so clock skew does not change the uptime.
            lUptime = System.currentTimeMillis() - dateStart.getTime() - mlTimeDiff;

            // Each count is the full uptime in that unit. For example, 90061000 ms gives minutes
            // 1501, hours 25 and days 1 before the reductions below.
            lSec = lUptime / 1000;
            lMin = lUptime / 60000;
            lHours = lUptime / (60L * 60000L);
            lDays = lUptime / (24L * 60L * 60000L);

            // Turns the counts into remainders: minutes 1501 − 25·60 = 1, hours 25 − 24 = 1. The
            // example reads "1 day 1 hour 1 minute"; seconds never appear.
            lSec -= lMin * 60L;
            lMin -= lHours * 60L;
            lHours -= lDays * 24L;

            // Once a larger unit has been written, each smaller unit is written too, even at zero,
            // as in "1 day 0 hours 5 minutes".
            if (lDays > 0) {
                strResult += lDays + " " + (lDays == 1 ? TextUtil.get("day") : TextUtil.get("days")) + " ";
            }
            if (strResult.length() > 0 || lHours > 0) {
                strResult += lHours + " " + (lHours == 1 ? TextUtil.get("hour") : TextUtil.get("hours")) + " ";
            }
            if (strResult.length() > 0 || lMin > 0) {
                strResult += lMin + " " + (lMin == 1 ? TextUtil.get("minute") : TextUtil.get("minutes"));
            }
        }
        // Any uptime between 1 ms and 59999 ms shows the less-than-one-minute text. An uptime of
        // zero or below, or no start time, gives an empty string.
        return lUptime > 0 && lUptime < 60000 ? TextUtil.get("lessThanOneMinute") : strResult;
    }

    /**
     * True as soon as one dropped document reports a transfer version above 0. Every qualifying
     * file is read and parsed again on each call.
     */
    public static boolean checkIfDnDContainsValidTransfer(DragEvent event)
    {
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
        // Each key is an imported component; its list holds the local components that share its
        // VIID or, in the second map, its VCID.
        Map<IWComponentModel, List<IWComponentModel>> mapVIID = new HashMap<>();
        Map<IWComponentModel, List<IWComponentModel>> mapVCID = new HashMap<>();

        checkImportComponentsWithUserImpl(mod, lstWC, mapVIID, mapVCID);

        // The listener is told OK right away, on the same call stack, when there are no
        // collisions.
        if (mapVIID.isEmpty() && mapVCID.isEmpty())
            listener.ocResult(OkCancelListener.BUTTON.OK, null);
        else {
            // A random stage ID gives every conflict dialog its own stage, so two imports never
            // share one.
            String  strStageID = "import-" + UUID.randomUUID().toString();
            ImportConflictPane pnlConflict = new ImportConflictPane(mod, lstWC, mapVIID, mapVCID);
            AppScene   scene = new AppScene(new AppMenuRoot(CorbitClientUtil.createMenuBarImportWorkflow(),
                    createStageRootImport(strStageID, pnlConflict, listener),
                    false,
                    false),
                    false);
            // The stage is created hidden, so owner, modality and style can still be set. JavaFX
            // refuses initOwner and initModality once a stage has been shown.
            Stage stageImport = StageUtil.getStage(strStageID, true /* fCreateHidden */, scene);

            stageImport.setTitle(TextUtil.get("import"));
            stageImport.initOwner(wndParent);
            stageImport.initModality(Modality.APPLICATION_MODAL);
            stageImport.initStyle(StageStyle.DECORATED);
            stageImport.setResizable(true);

            // show does not block. The listener is called later, from the Save button or from the
            // window's hiding handler.
            stageImport.show();
        }
    }

    /**
     * Starts the scan from the workflow's own map.
     */
    private static void checkImportComponentsWithUserImpl(WorkflowSetupModel mod, List<AWComponentModel> lstWC, Map<IWComponentModel,List<IWComponentModel>> mapVIID, Map<IWComponentModel,List<IWComponentModel>> mapVCID)
    {
        checkImportComponentsWithUserImpl(mod.getWorkflowMap(), lstWC, mapVIID, mapVCID);
    }

    /**
     * Fills both maps for every imported component that is placed in this map. It recurses into
     * nested maps of components that hold their own maps.
     */
    private static void checkImportComponentsWithUserImpl(WorkflowMapModel mapWorkflow, List<AWComponentModel> lstWC, Map<IWComponentModel,List<IWComponentModel>> mapVIID, Map<IWComponentModel,List<IWComponentModel>> mapVCID)
    {
        List<IWComponentModel> lstT = null;
        for (WorkflowComponentIDModel wcid : mapWorkflow.getWorkflowItemIDs()) {
            for (IWComponentModel modC : lstWC) {
                // Only imported components placed in the map are checked. Unplaced entries of
                // lstWC never reach the maps.
                if (modC.getVIID().equals(wcid.getVIID())) {
                    // Each imported component is compared with every local component, so one local
                    // model can appear in both maps.
                    for (IWComponentModel modLocal : CorbitClientUtil.getWComponentManager().getDataModels()) {
                        if (modC.getVIID().equals(modLocal.getVIID())) {
                            lstT = getOrCreateListFromMap(mapVIID, modC);
                            lstT.add(modLocal);
                        }
                        // The VCID check is separate from the VIID check. A local model matching
                        // both lands in both lists, and an item placed twice adds its matches
                        // twice.
                        if (modC.getVCID().equals(modLocal.getVCID())) {
                            lstT= getOrCreateListFromMap(mapVCID, modC);
                            lstT.add(modLocal);                        }
                    }
                    // Nested maps add into the same two result maps, so conflicts from every level
                    // are shown in one dialog.
                    if (modC instanceof WorkflowMapHolderClient) {
                        checkImportComponentsWithUserImpl(((WorkflowMapHolderClient)modC).getWorkflowMap(), lstWC, mapVIID, mapVCID);
                    }
                }
            }
        }
    }

    /**
     * Builds a new bar on every call. Every createMenuBar method returns one of these, each with
     * its own Window menu listener.
     */
    private static final MenuBar createBasicMenuBar()
    {
        MenuBar     bar = new MenuBar();

        // Asks JavaFX to use the platform's system menu bar where one exists.
        bar.setUseSystemMenuBar(true);
        // On macOS the bar is unmanaged, so the in-window bar takes no layout space while the
        // system bar is used.
        bar.setManaged(!OSUtil.isMacOSX());

        // The File menu with Exit is only added on Windows. Exit ends the process through
        // exitApplication.
        if (OSUtil.isWindows()) {
            Menu    menuFile = new Menu(TextUtil.get("menuFile"));
            MenuItem  itemQuit = new MenuItem(TextUtil.get("exit"));
            itemQuit.addEventHandler(ActionEvent.ACTION, event -> exitApplication(event));
            menuFile.getItems().add(itemQuit);
            bar.getMenus().add(menuFile);
        }
        Menu    menuWindow = new Menu(TextUtil.get("menuWindow"));
        StageMenuItem itemStage = new StageMenuItem(StageUtil.getPrimaryStage());
        menuWindow.getItems().add(itemStage);
        // The Window menu is rebuilt from scratch on every change to the stage map: the primary
        // stage first, then each registered stage. The shared map holds the listener only weakly;
        // the bar keeps it alive, so it goes away together with the bar.
        InvalidationListener listenerStages = new InvalidationListener() {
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
        };
        // The bar's properties map holds the listener strongly. This strong reference is what
        // keeps the weakly registered listener alive.
        bar.getProperties().put(InvalidationListener.class, listenerStages);
        // The stage map holds only a weak reference, so a discarded bar and its Window menu do not
        // stay registered.
        StageUtil.getStages().addListener(new WeakInvalidationListener(listenerStages));
        bar.getMenus().add(menuWindow);
        Menu    menuHelp = new Menu(TextUtil.get("menuHelp"));
        MenuItem  itemUserGuide = new MenuItem(TextUtil.get("userGuide"));
        itemUserGuide.addEventHandler(ActionEvent.ACTION, event -> showManualAction(event));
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
        // The stage root gets the OK/Cancel listener and the normal edit buttons. The scene is
        // created with the last AppScene flag set to true.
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
        // Built without a listener, so closing this stage reports nothing. The import layout
        // replaces Save with a second Close.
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
        // Fades once from fully opaque to fully transparent with ease-in and ease-out. The caller
        // plays it and must restore the opacity if the node is reused.
        FadeTransition fader = new FadeTransition(FADE_DURATION, nodeFade);

        fader.setInterpolator(Interpolator.EASE_BOTH);
        fader.setCycleCount(1);
        fader.setFromValue(1.0);
        fader.setToValue(0.0);
        return fader;
    }

    /**
     * Renders CommonMark text into a preview node with the same flexmark extensions the preview
     * pane uses.
     */
    public static Node createMarkdownRenderer(String strMarkdownText)
    {
        MarkdownPreviewPane pnlRenderer = new MarkdownPreviewPane();

        pnlRenderer.setRendererType(Options.RendererType.CommonMark);
        pnlRenderer.setType(MarkdownPreviewPane.Type.Web);
        // The parser uses the extensions listed for the CommonMark renderer, so the AST matches
        // what the pane expects.
        Parser parser = Parser.builder()
                .extensions(MarkdownExtensions.getFlexmarkExtensions(Options.RendererType.CommonMark)).build();
        // An empty selection at offset 0, so nothing is marked as selected in the preview.
        pnlRenderer.editorSelectionProperty().set(new IndexRange(0, 0));
        com.vladsch.flexmark.ast.Document document = parser.parse(strMarkdownText);
        // The raw text and its AST are both handed to the pane. The AST is set after the text,
        // from this method's own parse.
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
        // Each scene-specific menu bar method here returns a new basic bar. Scenes differ only in
        // which method they call.
        return createBasicMenuBar();
    }

    /**
     * Creates the menu bar for the edit scene(s).
     *
     * @return  The menu bar.
     */
    public static MenuBar createMenuBarEdit()
    {
        return createBasicMenuBar();
    }

    /**
     * Creates the menu bar for the export workflow scene.
     *
     * @return  The menu bar.
     */
    public static MenuBar createMenuBarExportWorkflow()
    {
        return createBasicMenuBar();
    }

    /**
     * Creates the menu bar for the export workflow wizard scene.
     *
     * @return  The menu bar.
     */
    public static MenuBar createMenuBarExportWorkflowWizard()
    {
        return createBasicMenuBar();
    }

    /**
     * Creates the menu bar for the import workflow scene.
     *
     * @return  The menu bar.
     */
    public static MenuBar createMenuBarImportWorkflow()
    {
        return createBasicMenuBar();
    }

    /**
     * Creates the menu bar for the login scene.
     *
     * @return  The menu bar.
     */
    public static MenuBar createMenuBarLogin()
    {
        return createBasicMenuBar();
    }

    /**
     * Creates the menu bar for the main scene.
     *
     * @return  The menu bar.
     */
    public static MenuBar createMenuBarMain()
    {
        return createBasicMenuBar();
    }

    /**
     * Creates the menu bar for the restore scene.
     *
     * @return  The menu bar.
     */
    public static MenuBar createMenuBarRestore()
    {
        return createBasicMenuBar();
    }

    /**
     * Creates the menu bar for the server config scene.
     *
     * @return  The menu bar.
     */
    public static MenuBar createMenuBarServerConfig()
    {
        return createBasicMenuBar();
    }



    /**
     * Builds a list of renderers, one per workflow component of the category, in natural sort
     * order. Each renderer is made through its public no-argument constructor.
     */
    public static <E extends IStationComponentRenderer<V>, V extends IWComponentModel> ListView<E> createMiniList(WorkflowComponentCategoryType type, Class<E> clsRenderer, EventHandler<MouseEvent> handlerMouseClick) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        ListView<E> lst = new ListView<E>();


        ObservableList<V> lstData = null;
        // Picks the manager's live list for the category. The casts only change the static type;
        // no copy is made.
        switch (type) {
            case ACTION:
                lstData = (ObservableList<V>) (ObservableList) getWComponentManager().actionList();
                break;
            case FILTER:
                lstData = (ObservableList<V>) (ObservableList) getWComponentManager().filterList();
                break;
            case SOURCE:
                lstData = (ObservableList<V>) (ObservableList) getWComponentManager().sourceList();
                break;
            default:
                break;
        }

        // sorted() uses natural ordering, so the models must be Comparable or the sort throws
        // ClassCastException.
        SortedList<V> lstSorted = lstData.sorted();

        ObservableList<E> lstRenderer = FXCollections.<E>observableArrayList();

        E renderer = null;
        // Renderers are created by reflection and cast to Node. A renderer class needs a public
        // no-argument constructor and must extend Node.
        for (V s : lstSorted) {
            renderer = clsRenderer.getConstructor().newInstance();
            ((Node) renderer).getStyleClass().add("small");
            // The click handler is optional and is added to each renderer separately.
            if (handlerMouseClick != null) ((Node) renderer).addEventHandler(MouseEvent.MOUSE_CLICKED, handlerMouseClick);
            renderer.setStationComponentModel(s);
            lstRenderer.add(renderer);
        }

        // The items are a snapshot. Components added to or removed from the manager later do not
        // show up in this list.
        lst.setItems(lstRenderer);

        lstData = null;
        lstSorted = null;
        lstRenderer = null;
        renderer = null;

        return lst;
    }

    /**
     * Action mini list with ActionRenderer cells.
     */
    public static ListView<ActionRenderer> createMiniListAction(EventHandler<MouseEvent> handlerMouseClick) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        return CorbitClientUtil.createMiniList(WorkflowComponentCategoryType.ACTION, ActionRenderer.class, handlerMouseClick);
    }

    /**
     * Filter mini list with FilterRenderer cells.
     */
    public static ListView<FilterRenderer> createMiniListFilter(EventHandler<MouseEvent> handlerMouseClick) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        return CorbitClientUtil.createMiniList(WorkflowComponentCategoryType.FILTER, FilterRenderer.class, handlerMouseClick);
    }

    /**
     * Source mini list with SourceRenderer cells.
     */
    public static ListView<SourceRenderer> createMiniListSource(EventHandler<MouseEvent> handlerMouseClick) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        return CorbitClientUtil.createMiniList(WorkflowComponentCategoryType.SOURCE, SourceRenderer.class, handlerMouseClick);
    }

    /**
     * Returns a two-element array: index 0 holds the warnings block and index 1 the errors block.
     * Types other than WARNING and ERROR are left out, and an empty list gives two empty strings.
     */
    public static String[] createNotificationTooltip(List<NotificationData> notifications) {
        StringBuffer strWarning = new StringBuffer();
        StringBuffer strError = new StringBuffer();

        for (NotificationData data : notifications) {
            if (data.getType() == NotificationType.WARNING) {
                if (strWarning.length() > 0) strWarning.append("\n");
                // Each line is a tab, the bullet, a space, "[source] " when the source is not
                // empty, and the text.
                strWarning.append("\t").append(BULLET).append(" ").append((data.getSource().isEmpty()) ? "" : "[" + data.getSource() + "] ").append(data.getText());
            }
            if (data.getType() == NotificationType.ERROR) {
                if (strError.length() > 0) strError.append("\n");
                strError.append("\t").append(BULLET).append(" ").append((data.getSource().isEmpty()) ? "" : "[" + data.getSource() + "] ").append(data.getText());
            }
        }

        // The title is only prepended when at least one warning was found.
        if (strWarning.length() > 0) strWarning.insert(0, TextUtil.get("dialogTitleWarning") + "\n");
        if (strError.length() > 0) {
            // The blank-line separator is inserted after the error title, so it ends up in front
            // of the title. It is added only when a warnings block precedes it.
            strError.insert(0, TextUtil.get("dialogTitleError") + "\n");
            // For one warning "w" from source "S" and one error "e" with no source, the result is
            // ["<warning title>\n\t• [S] w", "\n\n<error title>\n\t• e"].
            if (strWarning.length() > 0) strError.insert(0, "\n\n");
        }

        // Callers get both blocks separately and can style or join them.
        return new String[]{strWarning.toString(), strError.toString()};
    }


    /**
     * Builds the edit stage body: the setup pane in a scroll pane, plus a bottom row with the
     * pane's dialog-bottom node and the Close, Cancel and Save buttons.
     */
    private static Region createStageRoot(String strStageUID, ASetupPane<? extends IVersionModel> pnlSetup, OkCancelListener listenerOC, boolean fImportStage) {
        LBorderPane pnlSetupContainer = new LBorderPane();
        // Without a listener no hiding handler is attached, so closing the window reports neither
        // OK nor CANCEL.
        if (listenerOC != null) {
            pnlSetupContainer.sceneProperty().addListener((observable, oldScene, newScene) -> attachSetupPaneCloseHandler(pnlSetup, listenerOC, observable, oldScene, newScene));
        }

        ScrollPane scrollSetup = new ScrollPane();
        scrollSetup.getStyleClass().addAll("setup-scroll");

        // Lets the pane grow without limit, so the fit-to-size settings below can stretch it to
        // the viewport.
        pnlSetup.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        scrollSetup.contentProperty().set(pnlSetup);
        scrollSetup.setFitToWidth(true);
        scrollSetup.setFitToHeight(true);

        pnlSetupContainer.setCenter(scrollSetup);

        HBox pnlSetupButton = new HBox();
        pnlSetupButton.setSpacing(13);
        pnlSetupButton.setAlignment(Pos.CENTER_RIGHT);

        Button btnClose = new Button();
        btnClose.setCancelButton(true);
        btnClose.setText(TextUtil.get("close"));
        // Close shows only while the pane is clean. Binding managed to visible makes hidden
        // buttons take no space.
        btnClose.visibleProperty().bind(pnlSetup.dirtyProperty().not());
        btnClose.managedProperty().bind(btnClose.visibleProperty());
        btnClose.setOnAction(event -> closeStageOnAction(strStageUID, event));

        Button btnCancelEdit = new Button();
        btnCancelEdit.setCancelButton(true);
        btnCancelEdit.setText(TextUtil.get("cancel"));
        // Cancel shows only while the pane has unsaved changes. It closes the stage just as Close
        // does.
        btnCancelEdit.visibleProperty().bind(pnlSetup.dirtyProperty());
        btnCancelEdit.managedProperty().bind(btnCancelEdit.visibleProperty());
        btnCancelEdit.setOnAction(event -> closeOtherStageOnAction(strStageUID, event));

        Button btnSave = new Button();
        btnSave.getStyleClass().add("save-button");
        btnSave.setDefaultButton(true);
        btnSave.setText(TextUtil.get("save"));
        btnSave.visibleProperty().bind(pnlSetup.dirtyProperty());
        btnSave.managedProperty().bind(btnSave.visibleProperty());
        // Save is enabled only when the pane is both dirty and able to save.
        btnSave.disableProperty().bind(pnlSetup.dirtyProperty().not().or(pnlSetup.canSaveProperty().not()));
        btnSave.setOnAction(event -> saveSetupPaneAndClose(pnlSetup, listenerOC, strStageUID, event));

        // Marks the Save button with the compulsory decoration whenever canSave turns false. The
        // listener only reacts to changes, not to the starting value.
        pnlSetup.canSaveProperty().addListener((observable, oldValue, newValue) -> updateCompulsoryDecoration(btnSave, observable, oldValue, newValue));


        // Import stages get no Save button, and the Cancel button is relabelled Close.
        if (fImportStage) {
            btnCancelEdit.setText(TextUtil.get("close"));
            pnlSetupButton.getChildren().addAll(btnClose, btnCancelEdit);
        } else {

            pnlSetupButton.getChildren().addAll(btnClose, btnCancelEdit, btnSave);
        }


        LBorderPane pnlB = new LBorderPane();
        pnlB.getStyleClass().addAll("setup-button-container");

        HBox pnlDB = new HBox();
        // The dialog-bottom node is read once here. A node set on the pane later is not shown.
        if (pnlSetup.dialogBottomProperty().get() != null) {
            pnlDB.getChildren().add(pnlSetup.dialogBottomProperty().get());
        }

        // The bottom node may use the width left over by the buttons. With width 800, buttons 200
        // and insets 10 and 10, the maximum is 800 − 200 − 20 − 2 = 578.
        pnlDB.maxWidthProperty().bind(Bindings.createDoubleBinding(
                () -> pnlSetupContainer.getWidth() - pnlSetupButton.prefWidth(-1) - 0d - pnlB.getInsets().getLeft() - pnlB.getInsets().getRight() - 2d,
                pnlSetupContainer.widthProperty(), pnlSetupButton.prefWidthProperty(), pnlSetup.dirtyProperty()
        ));


        pnlB.setCenter(pnlDB);
        pnlB.setRight(pnlSetupButton);
        HBox.setHgrow(pnlSetupButton, Priority.ALWAYS);
        StackPane.setAlignment(pnlDB, Pos.BASELINE_LEFT);
        StackPane.setAlignment(pnlSetupButton, Pos.BASELINE_RIGHT);
        HBox.setHgrow(pnlSetupButton, Priority.ALWAYS);

        pnlSetupContainer.setBottom(pnlB);

        return pnlSetupContainer;
    }

    /**
     * Builds the stepped conflict dialog: the conflict pane in a scroll pane, plus Cancel,
     * Previous, Next and Save buttons driven by the pane's step properties.
     */
    private static Region createStageRootImport(String strStageUID, ImportConflictPane pnlSetup, OkCancelListener listenerOC) {
        LBorderPane pnlSetupContainer = new LBorderPane();
        if (listenerOC != null) {
            // The listener is told CANCEL when the window hides before Save has marked the pane as
            // done.
            pnlSetupContainer.sceneProperty().addListener((observable, oldScene, newScene) -> attachImportConflictCloseHandler(pnlSetup, listenerOC, observable, oldScene, newScene));
        }

        ScrollPane scrollSetup = new ScrollPane();
        scrollSetup.getStyleClass().addAll("setup-scroll");

        pnlSetup.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        scrollSetup.contentProperty().set(pnlSetup);
        scrollSetup.setFitToWidth(true);
        scrollSetup.setFitToHeight(true);

        pnlSetupContainer.setCenter(scrollSetup);

        HBox pnlSetupButton = new HBox();
        pnlSetupButton.setSpacing(13);
        pnlSetupButton.setAlignment(Pos.CENTER_RIGHT);

        Button btnCancelEdit = new Button();
        btnCancelEdit.setCancelButton(true);
        btnCancelEdit.setText(TextUtil.get("cancel"));
        btnCancelEdit.managedProperty().bind(btnCancelEdit.visibleProperty());
        // Cancel only closes the stage; the hiding handler reports the cancel.
        btnCancelEdit.setOnAction(event -> closeImportStageOnAction(strStageUID, event));

        Button btnPrevious = new Button();
        btnPrevious.setCancelButton(false);
        btnPrevious.setText(TextUtil.get("previous"));
        // Previous is disabled on step 0 and hidden when the pane has at most one step.
        btnPrevious.disableProperty().bind(pnlSetup.currentStepProperty().greaterThan(0).not());
        btnPrevious.visibleProperty().bind(pnlSetup.totalStepsProperty().greaterThan(1));
        btnPrevious.managedProperty().bind(btnPrevious.visibleProperty());
        btnPrevious.setOnAction(event -> stepPreviousAction(pnlSetup, event));

        Button btnNext = new Button();
        btnNext.setCancelButton(false);
        btnNext.setText(TextUtil.get("next"));
        // getTotalSteps() is read once when the button is built. With 2 total steps, Next shows on
        // steps 0 and 1 and hides on step 2.
        btnNext.disableProperty().bind(pnlSetup.currentStepProperty().lessThan(pnlSetup.getTotalSteps()).not());
        btnNext.visibleProperty().bind(pnlSetup.currentStepProperty().lessThan(pnlSetup.getTotalSteps()));
        btnNext.managedProperty().bind(btnNext.visibleProperty());
        btnNext.setOnAction(event -> stepNextAction(pnlSetup, event));

        Button btnSave = new Button();
        btnSave.getStyleClass().add("save-button");
        btnSave.setDefaultButton(true);
        btnSave.setText(TextUtil.get("save"));
        // Save shows only on the step equal to the total read at build time. With 2 total steps it
        // appears on step 2, as Next disappears.
        btnSave.visibleProperty().bind(pnlSetup.currentStepProperty().isEqualTo(pnlSetup.getTotalSteps()));
        btnSave.managedProperty().bind(btnSave.visibleProperty());
        btnSave.setOnAction(event -> saveImportConflictAndClose(pnlSetup, listenerOC, strStageUID, event));
        // Same compulsory marking as the setup stage, applied to this Save button.
        pnlSetup.canSaveProperty().addListener((observable, oldValue, newValue) -> updateCompulsoryDecorationForImport(btnSave, observable, oldValue, newValue));


        // Buttons appear left to right in this order. Hidden buttons take no space because managed
        // follows visible.
        pnlSetupButton.getChildren().addAll(btnCancelEdit, btnPrevious, btnNext, btnSave);


        HBox pnlB = new HBox(8);
        pnlB.getStyleClass().addAll("setup-button-container");

        LBorderPane pnlDB = new LBorderPane();
        // The conflict pane's dialog-bottom node is read once, at build time.
        if (pnlSetup.dialogBottomProperty().get() != null) {
            pnlDB.setLeft(pnlSetup.dialogBottomProperty().get());
        }
        pnlB.getChildren().add(pnlDB);
        HBox.setHgrow(pnlDB, Priority.ALWAYS);

        pnlB.getChildren().add(pnlSetupButton);

        AnchorPane.setLeftAnchor(pnlDB, 13d);
        AnchorPane.setTopAnchor(pnlDB, 13d);
        AnchorPane.setRightAnchor(pnlSetupButton, 13d);
        AnchorPane.setTopAnchor(pnlSetupButton, 8d);
        AnchorPane.setBottomAnchor(pnlSetupButton, 8d);

        pnlSetupContainer.setBottom(pnlB);

        return pnlSetupContainer;
    }

    /**
     * Every node later set as content gets the titled-content style class. The class is not
     * removed from a node that is replaced.
     */
    public static TitledPane createTitledPane() {
        TitledPane pnl = new TitledPane();
        pnl.contentProperty().addListener((observable, oldNode, newNode) -> addTitledContentStyle(observable, oldNode, newNode));
        pnl.setMaxHeight(Double.MAX_VALUE);
        return pnl;
    }

    /**
     * A plain label holding the given title.
     */
    public static Label createTitleLabel(String strTitle) {
        Label lbl = new Label();
        lbl.setText(strTitle);
        return lbl;
    }

    /**
     * Imports one file that was dropped on the client. Any failure while reading, parsing or
     * importing is caught and only logged, so no exception leaves this method.
     */
    public static void doImport(File file) throws IOException, XPathExpressionException, IllegalArgumentException {
        Document doc = null;
        CorbitClient.debug("File is dropped: " + file);

        try {
            // The whole file is read into memory and parsed as XML before doImport checks the
            // transfer version.
            doc = StringUtil.getXMLDocument(FileUtil.readFile(file));
            CorbitClientUtil.doImport(file.getName(), doc, false);
        } catch (Throwable e) {
            CorbitClient.debug("Import error", e);
        }
    }





    /**
     * Checks the transfer version, shows the matching navigator item, rebuilds the model from the
     * transfer XML and, for workflows, runs the duplicate and conflict checks before saving or
     * opening the wizard.
     */
    public static void doImport( final String strFileName, final Document doc, final boolean fPreview ) throws IOException, XPathExpressionException, IllegalArgumentException
    {
        Object                              objResult;
        int                                 iTransferVersion = -1;
        boolean                             fImport;
        TransferType                        type;

        CorbitClient.debug( "Imports " + strFileName );

        // Returns -1 when the version attribute is missing or not a number.
        iTransferVersion = getDnDTransferVersion( doc );
        fImport          = true;

        // Versions below 1, including the -1 for an unreadable version, are refused with an error
        // alert.
        if( iTransferVersion < 1 )
        {
            AlertUtil.alert( Alert.AlertType.ERROR,
                             TextUtil.get( "dialogTitleError" ),
                             TextUtil.get( "dndDialogTextNoValidTransferFile", strFileName ) );
            fImport = false;
        }
        else if( iTransferVersion > TRANSFER_VERSION )
        {
            // A newer version than this client knows is only imported when the user picks this
            // Continue button.
            ButtonType                      btnContinue = new ButtonType( TextUtil.get("buttonContinue"), ButtonBar.ButtonData.OK_DONE);
            Optional<ButtonType>            result = AlertUtil.alert( Alert.AlertType.WARNING,
                    TextUtil.get( "dialogTitleWarning" ),
                                                                               TextUtil.get( "dndDialogTextNewerTransferFile", strFileName ),
                                                                               btnContinue,
                                                                               ButtonType.CANCEL );
            
            // Compares against the button instance made above, so only that exact Continue choice
            // keeps the import going.
            if( result.get() != btnContinue )
            {
                fImport = false;
            }
            
        }

        if( fImport )
        {
            // Null when the transfer type cannot be read, in which case no navigator item matches
            // and nothing is imported.
            type = CorbitClientUtil.getDnDTransferType( doc );

            // The break below stops after the first navigator item whose transfer type matches.
            for( NavigatorItem item : CorbitClientUtil.getMainPane().getItems() )
            {
                if( ( item instanceof CorbitTransferableNavigatorItem ) && ( ((CorbitTransferableNavigatorItem) item).getTransferType() == type ) )
                {
                    CorbitTransferableNavigatorItem itemTransfer;
                    AVersionModel                   mod;
                    itemTransfer = (CorbitTransferableNavigatorItem) item;
                    CorbitClientUtil.getMainPane().showContent( item );
                    // Reads the component-type attribute that createDefaultModel needs to choose
                    // the model.
                    objResult = StringUtil.getXPathResult( doc.getDocumentElement(), "//corbit-transfer/@component-type", null, XPathConstants.STRING );
                    mod       = itemTransfer.createDefaultModel( (String) objResult );
                    // The first element under setup holds the model's XML.
                    objResult = StringUtil.getXPathResult( doc.getDocumentElement(), "//corbit-transfer/setup/*[1]", null, XPathConstants.NODE );
                    mod.setXML( (Element) objResult );

                    // fImport is always true inside this block, so this check never skips
                    // anything.
                    if( fImport )
                    {
                        // Only WORKFLOW transfers go on to a save or a wizard. Other types stop
                        // after the model is built and the item is shown.
                        switch( type)
                        {
                            case WORKFLOW:
                            {
                                Element                             elWizard;
                                List<AWComponentModel>              lstWC;
                                List<AWComponentModel>              lstWCPreferred;
                                OkCancelListener                    okCancelListener;
                                WorkflowSetupModel                  modWorkflowLocal;
                                Alert                               alert;

                                // When an import-wizard element is present, the final step hands
                                // over to WorkflowImportDialog instead of saving directly.
                                objResult = StringUtil.getXPathResult( doc.getDocumentElement(), "//corbit-transfer/import-wizard", null, XPathConstants.NODE );
                                elWizard  = (Element) objResult;

                                // The components the map uses, found from the map and the
                                // transfer's preferred resources, are the ones checked for ID
                                // conflicts and saved.
                                lstWCPreferred = WorkflowTransferWizard.importMapResources( doc.getDocumentElement() );
                                lstWC          = CorbitWorkflowMapUtil.getMapComponents( ((WorkflowSetupModel) mod).getWorkflowMap(), lstWCPreferred );

                                // Runs once the conflict step has finished, or at once for a
                                // preview. CANCEL only logs the cancel.
                                okCancelListener = new OkCancelListener()
                                {
                                    @Override
                                    public void ocResult( OkCancelListener.BUTTON btn, Object obj )
                                    {
                                        if( btn == OkCancelListener.BUTTON.CANCEL )
                                        {
                                            CorbitClient.debug( "User did cancel the import" );
                                        }
                                        else if( elWizard != null )
                                        {
                                            // The wizard gets the whole transfer document and the
                                            // preview flag.
                                            WorkflowImportDialog.doImport( strFileName, (WorkflowSetupModel) mod, lstWC, doc.getDocumentElement(), fPreview );
                                        }
                                        else
                                        {
                                            // Without a wizard, a preview only shows a
                                            // notification and nothing is saved.
                                            if( fPreview == false )
                                            {
                                                for( AWComponentModel modT : lstWC )
                                                {
                                                    CorbitClient.debug("Imported workflow saves individual component '" + modT.getName() + "'");
                                                    // Components are saved one by one before the
                                                    // workflow that refers to them.
                                                    saveWorkflowComponentToBackend( modT );
                                                }

                                                CorbitClient.debug( "Saves imported workflow " + mod.toString() );
                                                // Long.MAX_VALUE is passed as the delay argument for
                                                // the imported workflow.
                                                saveWorkflowToBackend( (WorkflowSetupModel) mod, Long.MAX_VALUE );
                                                notifySuccessfulImport( strFileName );
                                            }
                                            else
                                            {
                                                AlertUtil.notification(
                                                        TextUtil.get( "dialogTitleSuccessfulImport" ),
                                                        TextUtil.get( "dialogTextSuccessfulImportWithougWizardPreview" ) ).
                                                showInformation();
                                            }
                                        }
                                    }
                                };

                                // a preview neither checks for an existing copy nor asks about the components
                                if( !fPreview )
                                {
                                    // An existing local workflow with the same VCID means the
                                    // transfer is a copy of one already on the server.
                                    modWorkflowLocal = CorbitClientUtil.getWorkflowSetupManager().getModelWithVCID( mod.getVCID() );

                                    if( modWorkflowLocal != null )
                                    {

                                        alert = new Alert( Alert.AlertType.WARNING, TextUtil.get( "importedWorkflowExistsConfirmation", modWorkflowLocal.getName() ),
                                                           new ButtonType( TextUtil.get( "continue" ), ButtonBar.ButtonData.OK_DONE ),
                                                           new ButtonType( TextUtil.get( "cancel" ), ButtonBar.ButtonData.CANCEL_CLOSE ) );
                                        alert.setHeaderText( TextUtil.get( "importedWorkflowExists" ) );
                                        alert.setTitle( TextUtil.get( "confirmWorkflowImportDuplicate" ) );
                                        alert.initOwner( StageUtil.getPrimaryStage().getScene().getWindow() );
                                        // If the user cancels here, the listener is never called
                                        // and nothing is saved.
                                        alert.showAndWait()
                                             .filter( response -> response.getButtonData() == ButtonBar.ButtonData.OK_DONE )
                                             .ifPresent( response -> {
                                                 // New random VIID and VCID values let the imported
                                                 // workflow be saved next to the existing one instead
                                                 // of under its IDs.
                                                 mod.setVIID( UUID.randomUUID().toString() );
                                                 mod.setVCID( UUID.randomUUID().toString() );
                                                 checkImportComponentsWithUser( (WorkflowSetupModel) mod, lstWC, StageUtil.getPrimaryStage(), okCancelListener );
                                             } );
                                    }
                                    else
                                    {
                                        // With no local workflow sharing the VCID, the component
                                        // conflict check starts at once.
                                        checkImportComponentsWithUser( (WorkflowSetupModel) mod, lstWC, StageUtil.getPrimaryStage(), okCancelListener );
                                    }
                                }
                                else okCancelListener.ocResult( OkCancelListener.BUTTON.OK, null );
                                break;
                            }
                        }
                    }

                    itemTransfer = null;
                    break;
                }
            }
        }
    }

    /**
     * Opens the setup stage for a component, with the stage keyed by the component's VIID. Null
     * components, and components without a registered setup pane, do nothing.
     */
    public static void editWorkflowComponent( IWComponentModel        componentModel )
    {
        if( componentModel != null )
        {
            Stage                                       stage;
            AWorkflowComponentSetupPane<IWComponentModel> pnlSetup;


            AWorkflowComponentSetupPane<IWComponentModel> pnlSetupTmp;

            // The manager supplies the setup pane registered for the model's type.
            pnlSetupTmp = (AWorkflowComponentSetupPane<IWComponentModel>) getWComponentManager().getSetupPaneForModel( componentModel );

            if( pnlSetupTmp != null )
            {
                pnlSetup = pnlSetupTmp;
                // The model must be set before the scene is built around the pane.
                pnlSetup.setDataModel( componentModel );

                // No OK/Cancel listener is passed, so closing this editor reports nothing back.
                stage = StageUtil.getStage( componentModel.getVIID(), true, CorbitClientUtil.createEditScene( componentModel.getVIID(), pnlSetup, null ) );

                if( stage != null )
                {
                    // Every key event on this stage updates the shared ALT flag that the title
                    // binding watches.
                    stage.addEventFilter( KeyEvent.ANY, evt -> syncAltKeyState( evt ) );
                    // While ALT is held, the title shows the VCID in brackets. The only dependency
                    // is the ALT flag, so a change to the pane's window title appears the next
                    // time ALT changes.
                    stage.titleProperty().bind( Bindings.createStringBinding( () -> {
                        return pnlSetup.windowTitleProperty().get() +
                                ( KeyboardUtil.keyALTPressedProperty().get() ? " [" + componentModel.getVCID() + "]" : "" );
                    }, KeyboardUtil.keyALTPressedProperty() ) );
                    // toFront brings an existing stage forward when it is already open behind
                    // other windows.
                    stage.show();
                    stage.toFront();
                }
            }
        }
    }

    public static ActionListPane getActionList()
    {
        if(mpnlActionList == null)
        {
            mpnlActionList =  new ActionListPane();
        }
        return mpnlActionList;
    }
    public static ClientCargoServerManager getCargoServerManager()
    {
        if(mmgrCargoServer == null)
        {
            mmgrCargoServer = new ClientCargoServerManager();
        }
        return mmgrCargoServer;
    }

    /**
     * Central[Point] of the node in map coordinates
     */
    public static Point2D getCenterPointInMap( final Region node )
    {
        Point2D                         point;
        Node                            nodeT;

        // Starts from the centre of the node's own bounds, moved into its parent's coordinates.
        point = node.localToParent( new Point2D( (node.getWidth() / 2), (node.getHeight() / 2) ) );
        nodeT = node.getParent();

        // Climbs the parents and transforms at each step, so the result is in the local
        // coordinates of the nearest WorkflowMapView ancestor. Without such an ancestor, it passes
        // through every ancestor up to the topmost.
        while( (nodeT != null) && !(nodeT instanceof WorkflowMapView) )
        {

            point = nodeT.localToParent( point );
            nodeT = nodeT.getParent();
        }

        nodeT = null;

        return point;
    }

    /**
    * search for css style sheets as resources of this class
    */
    public static String getCSS (String strCSSName)
    {
        URL                             url;
        // The name is resolved against this class's package unless it starts with "/". A missing
        // resource makes getResource return null, so toString throws.
        url = CorbitClientUtil.class.getResource(strCSSName);
        return url.toString();
    }

    public static ClientCustomIPTCManager getCustomIPTCManager()
    {
        if(mmgrCustomizedIPTC == null)
        {
            mmgrCustomizedIPTC = new ClientCustomIPTCManager();
        }
        return mmgrCustomizedIPTC;
    }
    public static ClientCustomXMPManager getCustomXMPManager()
    {
        if(mmgrCustomizedXMP == null)
        {
            mmgrCustomizedXMP = new ClientCustomXMPManager();
        }
        return mmgrCustomizedXMP;
    }

    public static SimpleDateFormat getDateFormatStartTime()
    {
        // Uses the default locale pattern until startup applies the server's start-time pattern.
        if( mdfStartTime == null )
        {
            mdfStartTime = new SimpleDateFormat(  );
        }

        return mdfStartTime;
    }

    /**
     * The first request for an ID decides fOnlyDebugIfVisible. Later calls with the same ID get
     * the cached scene, whatever flag they pass.
     */
    public static DebugScene getDebugScene( final String strDebugID, final boolean fOnlyDebugIfVisible )
    {
        DebugScene                      scene;

        scene = getDebugSceneMap().get( strDebugID );

        if( scene == null )
        {
            scene = new DebugScene( strDebugID, fOnlyDebugIfVisible );
            getDebugSceneMap().put( strDebugID, scene );
        }

        return scene;
    }

    /**
     * A plain HashMap, created on first use and never cleared here.
     */
    public static Map<String, DebugScene> getDebugSceneMap()
    {
        if( mmapDebugScene == null )
        {
            mmapDebugScene = new HashMap<String, DebugScene>( );
        }

        return mmapDebugScene;
    }

    /**
     * Built once and shared. The pseudo class it sets is the compulsory-value-missing state.
     */
    private static Decoration getDecorationCompulsory()
    {
        if( mdecorationCompulsory == null )
        {
            mdecorationCompulsory = new PseudoClassDecoration( PSEUDO_CLASS_COMPULSORY_VALUE_MISSING );
        }

        return mdecorationCompulsory;
    }

    /**
     * Builds the restore stage once, using the restore pane and a restore menu bar.
     */
    private static Stage getDialogRestore( final Window owner )
    {
        if( mdlgRestore == null )
        {
            mdlgRestore = StageUtil.getStage( "restore",
                                              true,
                                              new AppScene( new AppMenuRoot( CorbitClientUtil.createMenuBarRestore(), CorbitClientUtil.getPaneRestore(), false, false ),
                                                            true ) );
            // Owner and modality are applied only when the stage is first built. Later callers'
            // owner windows are ignored.
            mdlgRestore.initOwner( owner );
            mdlgRestore.initModality( Modality.WINDOW_MODAL );
            mdlgRestore.initStyle( StageStyle.UTILITY );
            mdlgRestore.setTitle( TextUtil.get( "restoreFromBackup" ) );
        }

        return mdlgRestore;
    }

    /**
     * Collects parsed documents from the dropped files that look like transfer files. Anything
     * else is skipped silently.
     */
    private static List<Document> getDnDDocument( final DragEvent evt )
    {
        List<Document>           lst;
        Document                 docTmp;

        lst    = new ArrayList<Document>();
        docTmp = null;

        // Drags without files give an empty list.
        if( evt.getDragboard().hasFiles() )
        {
            for( File file : evt.getDragboard().getFiles() )
            {
                try
                {
                    // The name check is case-sensitive, so ".XML" files are skipped. The cheap
                    // line check runs before the whole file is read.
                    if( file.getName().endsWith( ".xml" ) && startsAsTransfer( file ) )
                    {
                        docTmp = StringUtil.getXMLDocument( FileUtil.readFile( file ) );
                        lst.add( docTmp );
                    }
                }
                catch( IOException | UncheckedIOException e )
                {
                    // just do not add the file because it's content can't be read properly
                }
            }
        }

        docTmp = null;

        return lst;
    }
    /**
     * True when one of the first five lines starts with the transfer element tag at column 0.
     * Leading whitespace or a later start does not count.
     */
    private static boolean startsAsTransfer( final File file ) throws IOException
    {
        try( Stream<String> lines = Files.lines( file.toPath() ) )
        {
            // Files.lines decodes as UTF-8 and throws UncheckedIOException on bad bytes, which the
            // caller catches and skips.
            return lines.limit( 5 ).anyMatch( text -> text.startsWith( "<corbit-transfer" ) );
        }
    }

    /**
     * Reads the transfer-type attribute of the root element and parses it. Any failure, including
     * a null document, gives null.
     */
    private static TransferType getDnDTransferType( final Document doc )
    {
        String              strTransferType;
        TransferType        typeTransfer;

        strTransferType = null;
        typeTransfer    = null;

        try
        {
            // The path is absolute, so the attribute must sit on the document's root element.
            strTransferType = ( doc == null )
                              ? null
                              : (String) StringUtil.getXPathResult( doc.getDocumentElement(), "/corbit-transfer/@transfer-type", null, XPathConstants.STRING );

            typeTransfer = TransferType.parse( strTransferType );
        }
        catch( Exception e )
        {
            typeTransfer = null;
        }

        return typeTransfer;
    }

    /**
     * Reads the transfer-version attribute of the root element. Any failure gives -1.
     */
    private static int getDnDTransferVersion( final Document doc )
    {
        String              strTransferVersion;
        int                 iVersion;

        strTransferVersion = null;
        iVersion           = -1;

        try
        {
            strTransferVersion = ( doc == null )
                                 ? null
                                 : (String) StringUtil.getXPathResult( doc.getDocumentElement(), "/corbit-transfer/@transfer-version", null, XPathConstants.STRING );
            // A missing attribute comes back as an empty string, which parseInt rejects, so the
            // result is -1. For example "2" gives 2.
            iVersion           = Integer.parseInt( strTransferVersion );
        }
        catch( Exception e )
        {
            iVersion = -1;
        }

        return iVersion;
    }

    /**
     * Returns a transparent zero-size snapshot used as an empty drag view. The snapshot is taken
     * later on the JavaFX thread, so until that has run this returns null.
     */
    public static Image getEmptyDragImage(){
        if( mimgDragEmpty == null )
        {
            // A zero-radius circle with no stroke or fill draws nothing.
            Circle                  circle = new Circle(0,0,0);
            circle.setStroke(Color.TRANSPARENT);
            circle.setFill(Color.TRANSPARENT);

            SnapshotParameters      param = new SnapshotParameters();

            param.setFill(Color.TRANSPARENT);
            // A 0×0 viewport with a transparent fill gives an empty image.
            param.setViewport(new Rectangle2D(0,0,0,0));
            // Snapshots must be taken on the JavaFX thread. Each call made while the field is
            // still null queues another snapshot.
            Platform.runLater(()->{
                mimgDragEmpty = circle.snapshot(param,null);
            });
        }
        return mimgDragEmpty;
    }

    public static ClientIntegrationManager getExternalToolManager()
    {
        if(mmgrExternalTool == null)
        {
            mmgrExternalTool = new ClientIntegrationManager();
        }
        return mmgrExternalTool;
    }

    public static FilterListPane getFilterList()
    {
        if(mpnlFilterList == null)
        {
            mpnlFilterList =  new FilterListPane();
        }
        return mpnlFilterList;
    }
    public static ClientGAMServerManager getGAMServerManager()
    {
        if(mmgrGAMServer == null)
        {
            mmgrGAMServer = new ClientGAMServerManager();
        }
        return mmgrGAMServer;
    }

    // Host part of the given servlet URL
    private static String getHost( final String strServlet ) throws URISyntaxException
    {
        // Parses the servlet URL and returns its host part, which is null when the URL has no
        // host.
        URI                uri;

        uri = new URI( strServlet);

        return uri.getHost();
    }

    /**
     * Maps each CargoTask to its localized label. A null argument throws NullPointerException in
     * the switch.
     */
    public static String getHumanName( final CargoTask item)
    {
        switch (item)
        {
            case ADD_FILE_TO_JOB:
                return TextUtil.get( "actionType-cargoAddFileToJob" );
            case ATTACH_FILE_TO_FILE:
                return TextUtil.get("actionType-cargoAttachFileToFile");
            case CREATE_JOB:
                return TextUtil.get( "actionType-cargoCreateJob" );
            case FORCE_UPDATE:
                return TextUtil.get( "actionType-cargoForceUpdate");
            case UPDATE_FILE:
                return TextUtil.get( "actionType-cargoUpdateFile" );
        }
        return "";
    }

    /**
     * Localized label for a database destination. Null or unmatched values give "".
     */
    public static String getHumanName( final DatabaseDestinationType item )
    {
        if( item != null )
        {

            switch( item )
            {
                case NONE:
                    return TextUtil.get( "none" );

                case SERVICE:
                    return TextUtil.get( "databaseConnectionDestination-service" );

                case SID:
                    return TextUtil.get( "databaseConnectionDestination-sid" );
            }
        }

        return "";
    }

    // Methods to get the string from the enum constants
    public static String getHumanName( final DatabaseConnectionType item )
    {
        // Only non-null values reach the switch. Every listed type maps to its localized name and
        // anything else gives "".
        if( item != null )
        {
             switch (item)
             {
                 case FILEMAKER:
                     return TextUtil.get("databaseType-filemaker");
                 case MYSQL:
                     return TextUtil.get("databaseType-mysql");
                 case NONE:
                     return TextUtil.get("none");
                 case MSSQL:
                     return TextUtil.get("databaseType-mssql");
                 case SQLSERVER:
                     return TextUtil.get("databaseType-sqlserver");
                 case ORACLE:
                     return TextUtil.get("databaseType-oracle");
                 case POSTGRESQL:
                     return TextUtil.get("databaseType-postgresql");
             }
        }

        return "";
    }

    /**
     * NONE and null both give "", so no empty option label is shown.
     */
    public static String getHumanName( final DatabaseParameterType item)
    {
        if( item != null )
        {
            switch ( item )
            {
                case INPUT:
                return TextUtil.get("databaseParameterType-input");
				case INPUT_OUTPUT:
					return TextUtil.get("databaseParameterType-inputOutput");
				case NONE:
					return "";

                case OUTPUT:
                    return TextUtil.get("databaseParameterType-output");
            }
        }

        return "";
    }
    /**
     * Localized label for a parameter placement; NONE and null give "".
     */
    public static String getHumanName( final DatabaseParameterPlacementType item)
    {
        if( item != null )
        {
            switch (item)
            {
                case INDEX:
                    return TextUtil.get("databaseParameterPlacement-index");
                case KEY:
                    return TextUtil.get("databaseParameterPlacement-key");
                case NONE:
                    return "";
            }
        }

        return "";
    }

    



	/**
	 * Maps each SQL value type to its localized label. NCHAR and null give "".
	 */
	public static String getHumanName(DatabaseParameterValueType item) {
		if (item != null) {
			switch (item) {
			case BIGINT:
				return TextUtil.get("databaseParameterValue-bigint");

			case BINARY:
				return TextUtil.get("databaseParameterValue-binary");

			case BIT:
				return TextUtil.get("databaseParameterValue-bit");

			case BLOB:
				return TextUtil.get("databaseParameterValue-blob");

			case BOOLEAN:
				return TextUtil.get("databaseParameterValue-boolean");

			case CHAR:
				return TextUtil.get("databaseParameterValue-char");

			case CLOB:
				return TextUtil.get("databaseParameterValue-clob");

			case DATE:
				return TextUtil.get("databaseParameterValue-date");

			case DECIMAL:
				return TextUtil.get("databaseParameterValue-decimal");

			case DISTINCT:
				return TextUtil.get("databaseParameterValue-distinct");

			case DOUBLE:
				return TextUtil.get("databaseParameterValue-double");

			case FLOAT:
				return TextUtil.get("databaseParameterValue-float");

			case INTEGER:
				return TextUtil.get("databaseParameterValue-integer");

			case LONGVARBINARY:
				return TextUtil.get("databaseParameterValue-longvarbinary");

			case LONGVARCHAR:
				return TextUtil.get("databaseParameterValue-longvarchar");

			case NCHAR:
				return "";

			case NULL:
				return TextUtil.get("databaseParameterValue-null");

			case NUMERIC:
				return TextUtil.get("databaseParameterValue-numeric");

			case REAL:
				return TextUtil.get("databaseParameterValue-real");

			case SMALLINT:
				return TextUtil.get("databaseParameterValue-smallint");

			case TIME:
				return TextUtil.get("databaseParameterValue-time");

			case TIMESTAMP:
				return TextUtil.get("databaseParameterValue-timestamp");

			case TINYINT:
				return TextUtil.get("databaseParameterValue-tinyint");

			case VARBINARY:
				return TextUtil.get("databaseParameterValue-varbinary");

			case VARCHAR:
				return TextUtil.get("databaseParameterValue-varchar");

			}
		}
		return "";
	}

	/**
	 * Only IMAGE has a label and other values give "". A null argument throws NullPointerException
	 * in the switch.
	 */
	public static String getHumanName(GAMCreativeType item) {
		switch (item) {
		case IMAGE:
			return TextUtil.get("GAMCreativeType-image");
		}
		return "";
	}

	/**
	 * Only ADD_CREATIVE_TO_LINE_ITEM has a label. A null argument throws NullPointerException.
	 */
	public static String getHumanName(GAMTask item) {
		switch (item) {
		case ADD_CREATIVE_TO_LINE_ITEM:
			return TextUtil.get("actionType-gamAddCreativeToLineItem");
		}
		return "";
	}

	/**
	 * Uses the same edit labels as the XMP variant; null gives "".
	 */
	public static String getHumanName(IPTCEditOption item) {

		if (item != null && item != null) {
			switch (item) {
			case APPEND:
				return TextUtil.get("edit-append");
			case PRECEDE:
				return TextUtil.get("edit-precede");
			case REPLACE:
				return TextUtil.get("edit-replace");
			}
		}
		return "";
	}

	/**
	 * Custom fields show their own name and built-in fields a localized name, both followed by the
	 * field in brackets. For field F that is "<name> [F]".
	 */
	public static String getHumanName(IPTCModel item) {
		if (item != null) {
			if (item.isCustom()) {
				return item.getName() + " [" + item.getField() + "]";
			} else {
				return TextUtil.get("IPTC_" + item.getField()) + " [" + item.getField() + "]";
			}
		}
		return "";
	}

	/**
	 * Localized operator label for each value-change action. A null argument throws
	 * NullPointerException.
	 */
	public static String getHumanName(PortfolioFieldValueChangeAction item) {
		switch (item) {
		case ADD:
			return TextUtil.get("actionOperator-add");

		case APPEND:
			return TextUtil.get("actionOperator-append");

		case DELETE:
			return TextUtil.get("actionOperator-delete");

		case DELETE_ALL_VALUES:
			return TextUtil.get("actionOperator-deleteAllValues");

		case REPLACE:
			return TextUtil.get("actionOperator-replace");

		case REPLACE_ALL_VALUES:
			return TextUtil.get("actionOperator-replaceallValues");

		}
		return "";
	}

	/**
	 * Localized label for each task. A null argument throws NullPointerException.
	 */
	public static String getHumanName(PortfolioTask item) {
		switch (item) {
		case GET_ASSET_DERIVATIVE:
			return TextUtil.get("portfolioTask-getAssetDerivative");

		case GET_ASSET_ORIGINAL:
			return TextUtil.get("portfolioTask-getAssetOriginal");

		case GET_ASSETS:
			return TextUtil.get("portfolioTask-getAssets");

		case LIST_CATALOGS:
			return TextUtil.get("portfolioTask-listCatalogs");

		case UPDATE_ASSETS:
			return TextUtil.get("portfolioTask-updateAssets");
		}
		return "";
	}

	/**
	 * Localized label for each query operator. A null argument throws NullPointerException.
	 */
	public static String getHumanName(PortfolioQueryOperator item) {
		switch (item) {
		case AND:
			return TextUtil.get("operator-and");

		case ASSETS_BY_ID:
			return TextUtil.get("operator-assetsById");

		case CONTAINS:
			return TextUtil.get("operator-contains");

		case ENDS_WITH:
			return TextUtil.get("operator-endsWith");

		case EQUALS:
			return TextUtil.get("operator-equals");

		case GREATER_THAN:
			return TextUtil.get("operator-greaterThan");

		case GREATER_THAN_OR_EQUALS:
			return TextUtil.get("operator-greaterThanOrEquals");

		case LESS_THAN:
			return TextUtil.get("operator-lessThan");

		case LESS_THAN_OR_EQUALS:
			return TextUtil.get("operator-lessThanOrEquals");

		case MATCH_UNPARSED_QUERY:
			return TextUtil.get("operator-matchUnparsedQuery");

		case NOT_CONTAINS:
			return TextUtil.get("operator-notContains");

		case NOT_ENDS_WITH:
			return TextUtil.get("operator-notEndsWith");

		case NOT_EQUALS:
			return TextUtil.get("operator-notEquals");

		case NOT_NULL:
			return TextUtil.get("operator-notNull");

		case NOT_STARTS_WITH:
			return TextUtil.get("operator-notStartsWith");

		case NULL:
			return TextUtil.get("operator-null");

		case OR:
			return TextUtil.get("operator-or");

		case STARTS_WITH:
			return TextUtil.get("operator-startsWith");
		}
		return "";
	}

	/**
	 * Same keys as the IPTC edit option labels; null gives "".
	 */
	public static String getHumanName(XMPEditOption item) {
		if (item != null) {
			switch (item) {
			case APPEND:
				return TextUtil.get("edit-append");
			case PRECEDE:
				return TextUtil.get("edit-precede");
			case REPLACE:
				return TextUtil.get("edit-replace");
			}
		}
		return "";
	}

	/**
	 * Joins the readable namespace and the property name with " - "; null gives "".
	 */
	public static String getHumanName(XMPModel item) {
		if (item != null) {
			return item.getNamespaceHuman() + " - " + item.getPropertyName();
		}
		return "";
	}

	/**
	 * Formats a duration in milliseconds as whole days, hours and minutes, each with its singular
	 * or plural label, followed by the remaining seconds as a decimal.
	 */
	public static String getHumanTime(long lTime) {

		long[] rglMulti = {
				1000 * 60 * 60 * 24,
				1000 * 60 * 60,
				1000 * 60
		};

		String[][] rgstrUnit = {
				{TextUtil.get("day"), TextUtil.get("days")},
				{TextUtil.get("hour"), TextUtil.get("hours")},
				{TextUtil.get("minute"), TextUtil.get("minutes")}
		};

		StringBuffer str = new StringBuffer();

		int iU = 0;
		long lT = lTime;

		int iM = rglMulti.length;
		for (int i = 0; i < iM; i++) {
			// Units with a count of zero are skipped. One day, no hours and 5 minutes reads "1 day
			// 5 minutes …".
			iU = (int) (lT / rglMulti[i]);
			if (iU > 0) {
				str.append(iU);
				str.append(" ");
				str.append(rgstrUnit[i][(iU == 1 ? 0 : 1)]);
				str.append(" ");

				// Only the remainder carries on to the smaller units.
				lT = lT % rglMulti[i];
			}
		}

		// For 3723500 ms this reads "1 hour 2 minutes 3.5" followed by the seconds label; the
		// seconds part is always present, even as 0.0.
		str.append(lT * 1.0d / 1000.0d);
		str.append(" ");
		str.append(TextUtil.get("second_s"));

		return str.toString();
	}

	/**
	 * Created once; init installs it as the layout delegate.
	 */
	private static ILayoutUtilDelegate getLayoutDelegate() {
		if (mdelegateLayout == null) {
			mdelegateLayout = new CorbitLayoutUtilDelegate();
		}
		return mdelegateLayout;
	}

	public static ClientLiveWorkflowManager getLiveWorkflowManager() {
		if (mmgrLiveWorkflow == null) {
			mmgrLiveWorkflow = new ClientLiveWorkflowManager();
		}
		return mmgrLiveWorkflow;
	}

	public static CorbitClientLoggerManager getLogManager() {
		if (mmgrLogger == null) {
			mmgrLogger = new CorbitClientLoggerManager();
		}
		return mmgrLogger;
	}

	/**
	 * The first call fills the list in a fixed order: two replacement macros, then CASE, D,
	 * DATE_COMPARE and MATH.
	 */
	public static ObservableList<IMacro> getMacroListBasic() {
		if (mlstMacroBasic == null) {
			mlstMacroBasic = FXCollections.observableArrayList();

			mlstMacroBasic.add(new FTMacroReplacement("%"));
			mlstMacroBasic.add(new FTMacroReplacement(",%"));
			mlstMacroBasic.add(new FTMacroCASE());
			mlstMacroBasic.add(new FTMacroD());
			mlstMacroBasic.add(new FTMacroDATE_COMPARE());
			mlstMacroBasic.add(new FTMacroMATH());
		}
		return mlstMacroBasic;
	}

	/**
	 * Copies the basic macros once when first built. Anything added to the full list stays out of
	 * the basic one.
	 */
	public static ObservableList<IMacro> getMacroListFull() {
		if (mlstMacroFull == null) {
			mlstMacroFull = FXCollections.observableArrayList();
			mlstMacroFull.addAll(getMacroListBasic());
		}
		return mlstMacroFull;
	}

	/**
	 * One main pane for the whole process. Import and showItemInUX search its navigator items.
	 */
	public static CorbitClientPane getMainPane() {
		if (mpnlMain == null) {
			mpnlMain = new CorbitClientPane();
		}
		return mpnlMain;
	}

	/**
	 * Returns null for HANDLED_ABRUPTED and MANUALLY_REMOVED, so callers must accept a missing graphic.
	 * A null status throws NullPointerException in the switch.
	 */
	public static Node getObjectStatusGraphic(HandlingStatus status) {
		// Every shown graphic is a 16-pixel circle icon whose look comes from the listed style
		// classes.
		switch (status) {
		case HANDLED_ABRUPTED:
			return null;
		case HANDLED_FAILED:
			return LFXUtil.createCircleIconPane(16, new String[]{"icon-bordered", "error"});
		case HANDLED_IGNORED:
			return LFXUtil.createCircleIconPane(16, new String[]{"icon-bordered", "ignored"});
		case HANDLED_OK:
			return LFXUtil.createCircleIconPane(16, new String[]{"icon-bordered", "ok"});
		case HANDLING:
			return LFXUtil.createCircleIconPane(16, new String[]{"processing"});
		case MANUALLY_REMOVED:
			return null;
		case QUEUED:
			return LFXUtil.createCircleIconPane(16, new String[]{"queue"});
		case SUSPENDED:
			return LFXUtil.createCircleIconPane(16, new String[]{"timeout"});
		}
		return null;
	}

	/**
	 * Relies on the key's equals and hashCode. Two equal models share one list.
	 */
	public static <T> List<T> getOrCreateListFromMap(Map<T, List<T>> map, T mod) {
		List<T> lstT = map.get(mod);
		if (lstT == null) {
			lstT = new ArrayList<T>();
			map.put(mod, lstT);
		}
		return lstT;
	}

	private static RestoreSystemBackupPane getPaneRestore() {
		if (mpnlRestore == null) {
			mpnlRestore = new RestoreSystemBackupPane();
		}
		return mpnlRestore;
	}

	public static ServerConfigPane getPaneServerConfig() {
		if (mpnlServerConfig == null) {
			mpnlServerConfig = new ServerConfigPane();
		}
		return mpnlServerConfig;
	}

	public static ClientPortfolioServerManager getPortfolioServerManager() {
		if (mmgrPortfolioServer == null) {
			mmgrPortfolioServer = new ClientPortfolioServerManager();
		}
		return mmgrPortfolioServer;
	}

	/**
	 * Lists up to six items as bullet lines. Longer lists show the first five plus a line counting
	 * the rest, and a null list gives "".
	 */
	public static String getPrettyList(List<? extends IPropertyModel> lstData) {
		StringBuilder str = new StringBuilder();
		str.append("");

		// Lists longer than six items show the first five and a "more items" line
		int iM = (lstData == null ? 0 : lstData.size() > 6 ? 5 : lstData.size());
		for (int i = 0; i < iM; i++) {
			str.append("\n\t").append("\u2022").append(" ").append(prettyPrint(lstData.get(i))).append("");
		}

		// For 8 items, items 1 to 5 are shown and the last line passes 3 to the more-items text.
		// Exactly 6 items are all shown.
		if (lstData != null && lstData.size() > 6) {
			str.append("\n\t").append("\u2022").append(" ").append(TextUtil.get("_moreItems_", new String[]{"" + (lstData.size() - 5)})).append("");
		}

		str.append("");
		return str.toString();
	}

	/**
	 * Created on first use. The list also serves as the lock in addForSave.
	 */
	private static ObservableList<UpdateToBackend> getQueueForBackend() {
		if (mlstSaveToDatabaseQueue == null) {
			mlstSaveToDatabaseQueue = FXCollections.observableArrayList();
		}
		return mlstSaveToDatabaseQueue;
	}

	/**
	 * Describes a schedule part as months, days of the month, weekdays and hours joined by commas.
	 * The basic schedule text is added unless an exact hour is set.
	 */
	public static String getSchedulePartString(SchedulePartModel part) {
		StringBuffer strResult = new StringBuffer();
		List<Map<String, String>> vData = null;

		Map<String, String> hsstrRestriction = null;
		Map<String, String> hsRestriction = null;
		String strID = null;
		String strValue = null;
		String strHourOfDay = "";
		String strDayOfWeek = "";
		String strDayOfMonth = "";
		String strMonthOfYear = "";

		boolean fExactTime = false;

		try {
			// If parsing fails the error is printed and the list stays null, so only the basic
			// schedule text remains.
			vData = LUtil.parseRestrictionData(part.getWhenXML());

		} catch (XPathExpressionException | IllegalArgumentException e) {
			e.printStackTrace();
		}

		// Each entry is a map with an id naming the restriction kind and a value holding its
		// setup.
		int iM = (vData == null ? 0 : vData.size());
		for (int i = 0; i < iM; i++) {
			hsstrRestriction = vData.get(i);

			// Entries without an id match none of the kinds below and are skipped.
			strID = (hsstrRestriction != null && hsstrRestriction.containsKey("id") ? hsstrRestriction.get("id") : null);
			strValue = (hsstrRestriction != null && hsstrRestriction.containsKey("value") ? hsstrRestriction.get("value") : null);

			//values
			if ("hourOfDay".equals(strID)) {
				// Each hour entry adds either its exact time or its from–to range; several entries
				// are joined with commas.
				hsRestriction = SchedulePartModel.parseHourOfDaySetup(strValue);
				// An exact time also turns off the basic schedule text at the end.
				if (hsRestriction.containsKey("exact")) {
					strHourOfDay += (strHourOfDay.length() > 0 ? ", " : "") + hsRestriction.get("exact");
					fExactTime = true;

				} else {
					strHourOfDay += (strHourOfDay.length() > 0 ? ", " : "") + hsRestriction.get("from") + " - " + hsRestriction.get("to");
				}
			}

			if ("dayOfWeek".equals(strID)) {
				hsRestriction = SchedulePartModel.parseDayOfWeekSetup(strValue);
				// Index 0 is Monday, so day0 matches Mon and day6 matches Sun.
				String[] strWeekDay = {TextUtil.get("shortDayMon"),
						TextUtil.get("shortDayTue"),
						TextUtil.get("shortDayWed"),
						TextUtil.get("shortDayThu"),
						TextUtil.get("shortDayFri"),
						TextUtil.get("shortDaySat"),
						TextUtil.get("shortDaySun")
				};

				for (int j = 0; j < strWeekDay.length; j++) {
					// A day is listed only when its entry is exactly the string "true".
					strDayOfWeek += ("true".equals(hsRestriction.get("day" + j)) ? ((strDayOfWeek.length() > 0 ? ", " : "") + strWeekDay[j]) : "");
				}
			}
			if ("dayOfMonth".equals(strID)) {
				hsRestriction = SchedulePartModel.parseDayOfMonthSetup(strValue);

				// Days are keyed date1 to date31. For example, true values for date1 and date15
				// give "1, 15".
				for (int j = 0; j < 31; j++) {
					strDayOfMonth += ("true".equals(hsRestriction.get("date" + (j + 1))) ? ((strDayOfMonth.length() > 0 ? ", " : "") + (j + 1)) : "");
				}
			}
			if ("monthOfYear".equals(strID)) {
				hsRestriction = SchedulePartModel.parseMonthOfYearSetup(strValue);
				String[] strMonth = {TextUtil.get("shortMonthJanuary"),
						TextUtil.get("shortMonthFebruary"),
						TextUtil.get("shortMonthMars"),
						TextUtil.get("shortMonthApril"),
						TextUtil.get("shortMonthMay"),
						TextUtil.get("shortMonthJune"),
						TextUtil.get("shortMonthJuly"),
						TextUtil.get("shortMonthAugust"),
						TextUtil.get("shortMonthSeptember"),
						TextUtil.get("shortMonthOctober"),
						TextUtil.get("shortMonthNovember"),
						TextUtil.get("shortMonthDecember")
				};
				for (int j = 0; j < strMonth.length; j++) {
					// Months are keyed month1 to month12 and matched to the short month names in
					// order.
					strMonthOfYear += ("true".equals(hsRestriction.get("month" + (j + 1))) ? ((strMonthOfYear.length() > 0 ? ", " : "") + strMonth[j]) : "");
				}
			}
		}

		// The groups are always joined in the order months, days of month, weekdays, hours. Blank
		// groups are left out.
		if (!strMonthOfYear.isBlank()) {
			strResult.append(strResult.length() > 0 ? ", " : "").append(strMonthOfYear);
		}
		if (!strDayOfMonth.isBlank()) {
			strResult.append(strResult.length() > 0 ? ", " : "").append(strDayOfMonth);
		}
		if (!strDayOfWeek.isBlank()) {
			strResult.append(strResult.length() > 0 ? ", " : "").append(strDayOfWeek);
		}
		if (!strHourOfDay.isBlank()) {
			strResult.append(strResult.length() > 0 ? ", " : "").append(strHourOfDay);
		}
		// Weekday 0 and 4 with an exact 08:00 hour give "Mon, Fri, 08:00" with no basic text. With
		// a from–to range instead, the schedule text of part follows.
		if (!fExactTime) {
			strResult.append(strResult.length() > 0 ? ", " : "").append(getScheduleText(part));
		}

		vData = null;
		hsstrRestriction = null;
		hsRestriction = null;
		strID = null;
		strValue = null;
		strHourOfDay = null;
		strDayOfWeek = null;
		strDayOfMonth = null;
		strMonthOfYear = null;

		return strResult.toString();
	}

    /**
     * Describes the main schedule setting. A null schedule, or a task not listed below, gives "",
     * apart from the note about extra parts.
     */
    public static String getScheduleText(final ScheduleModel schd)
    {
        String strStandard = "";
        String strResult = "";
        StringBuffer str = null;
        
        if (schd != null)
        {
            // A null task throws NullPointerException in the switch.
            switch (schd.getScheduleTask())
            {
                case AUTOMATED:
                    strResult = new StringBuilder(strStandard)
                                        .append(TextUtil.get("automatedScan"))
                                        .toString();
                    
                    break;
                case SECONDLY:
                    // Reads "every <interval> <seconds label>"; HOURLY uses the hours label the
                    // same way.
                    strResult = new StringBuilder(strStandard)
                                        .append(TextUtil.get("every"))
                                        .append(" ")
                                        .append(schd.getInterval())
                                        .append(" ")
                                        .append(TextUtil.get("second_s"))
                                        .toString();
                    break;
                case HOURLY:
                    strResult = new StringBuilder(strStandard)
                                        .append(TextUtil.get("every"))
                                        .append(" ")
                                        .append(schd.getInterval())
                                        .append(" ")
                                        .append(TextUtil.get("hour_s"))
                                        .toString();
                    break;
                case DAILY:
                    // The time is zero-padded to two digits each, so hour 7 and minute 5 give
                    // "07:05".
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
                case WEEKLY:
                    // create a list of selected days
                    str = new StringBuffer();
                    // Joins the labels of the selected days with commas, in the order of
                    // WEEK_DAYS.
                    for (int i = 0; i < schd.getSelectedDays().length; i++)
                    {
                        if (schd.getSelectedDays()[i]) 
                        {
                            str.append((str.length() > 0) 
                                            ? ", " 
                                            : "");
                            str.append(ASourceScanSetupPane.WEEK_DAYS[i]);
                        }
                    }
                    
                    // Same text as DAILY but with the week label, followed by the day list in
                    // parentheses.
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
                // Any extra schedule parts add a note in parentheses to whatever text was built.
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
     * Lazily created non-daemon timer. While it runs it keeps the JVM alive, until shutdown
     * cancels it.
     */
    private static Timer getTimerPing()
    {
        if (mtimerPing == null)
        {
            mtimerPing = new Timer();
        }
        
        return mtimerPing;
    }
    
    /**
     * Same lifecycle as the ping timer; it runs the uptime task.
     */
    private static Timer getTimerUpdate()
    {
        if (mtimerUpdate == null)
        {
            mtimerUpdate = new Timer();
            
        }
        
        return mtimerUpdate;
    }
    
    /**
     * Only workflow components map to a transfer type. Every other model, workflow setups
     * included, gives null.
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
     * Returns each VIID that occurs more than once, listed once. For [a, b, a, c, a] the result is
     * {a}.
     */
    public static Set<String> getVIIDDoubles(final Iterable<WorkflowComponentIDModel> workflowItems)
    {
        List<String> lstVIID = new ArrayList<>();
        
        return getVIIDDoubles(workflowItems, lstVIID);
    }
    
    private static Set<String> getVIIDDoubles(final Iterable<WorkflowComponentIDModel> workflowItems,
                                              final List<String> lstVIID)
    {
        // A null input gives an empty set.
        Set<String> lstVIIDDouble = new HashSet<>();
        
        if (workflowItems == null)
        {
            return lstVIIDDouble;
        }
        
        // The lookup in the list is linear, so the check grows with the square of the item count.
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
    

    public static ObjectProperty<MinMaxTime> handledMinMaxTimeProperty()
    {
        if (mpropHandledMinMaxTime == null)
        {
            // The workflow setup manager is the property's bean, so asking for this property
            // creates that manager too. The default range is today's, fixed at creation.
            mpropHandledMinMaxTime = new SimpleObjectProperty<>(getWorkflowSetupManager(), "handled min/max time", new MinMaxTime());
        }
        return mpropHandledMinMaxTime;
    }

    /**
     * Registers the XMP manager, the layout delegate and every setup pane, and starts the deadlock
     * check.
     */
    public static void init()
    {
        // initialize the macro UI utility
        new CorbitMacroUIUtil();

        // Gives FTUtil a fresh client XMP manager on every call.
        FTUtil.setXMPManager(new ClientXMPManager());

        // Must run before any layout code asks LayoutUtil for its delegate.
        LayoutUtil.setLayoutUtilDelegate(getLayoutDelegate());
        
        // preload source components
        getWComponentManager().registerSetupPane(new SourceEmailPane());
        // Each registered pane becomes the setup pane that editWorkflowComponent can find for
        // models of its kind.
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
        // this point is not passed to onServerLocationChanged.
        CorbitClient.serverProperty().addListener((ChangeListener<ServerLocation>)(observable, oldValue, newValue) 
                -> onServerLocationChanged(observable, oldValue, newValue));
        
        // check for deadlocks every 30 seconds, starting after 30 seconds
        final Timer timerDeadlockCheck = new Timer(true);
        // Both the delay and the period are 30000 ms. The task runs on the timer's own background
        // thread, not on the JavaFX application thread. init runs once per process while shutdown
        // runs at every logout, so the timer is not cancelled there; its daemon thread ends with
        // the JVM instead of keeping it alive.
        timerDeadlockCheck.schedule(new TimerTask() {
            @Override
            public void run()
            {
                CorbitClientUtil.checkDeadlocks();
            }
        }, 30000L, 30000L);
    }
    
    /**
     * True until a user whose role is not READ has been set, because the property starts true.
     */
    public static boolean isReadOnly()
    {
        return readOnlyProperty().get();
    }

    /**
     * The license from startup or updateLicense; null until one of them has run.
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
     * Builds a cargo server model from its XML, counts it on the login progress pane and hands it
     * to the manager. Any failure is logged with the element's XML and the load goes on.
     */
    private static void loadCargoServerElement(final Element elXML)
    {
        CargoServerModel cmp = null;
        try
        {
            cmp = new ClientCargoServerModel();
            cmp.setXML(elXML);
            // Counted before the manager call, so a failure inside change still counts as loaded.
            // A failure in setXML does not.
            LoginProgressPane.addLoadedCargoServer();

            // Hands the model to the manager's change method.
            getCargoServerManager().change(cmp);
        } catch (Throwable e)
        {
            // Errors go to stderr and the log together with the formatted element. If formatting
            // fails, only its stack trace is printed.
            System.err.println("Could not load Cargo Server from XML");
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

    /**
     * Same load-count-change pattern for a customized IPTC field.
     */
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
    
    /**
     * Same pattern for a custom XMP property, counted in the XMP progress.
     */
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
     * Default XMP entries are not counted on the progress pane; they are added to the XMP manager
     * as defaults.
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
     * Applies one integration tool's setup XML. A tool already known to the manager is updated;
     * otherwise a client tool is created for the ID and added first. Unknown IDs are ignored.
     */
    private static void loadExternalTool(final Element elXML)
    {
        IExternalTool o = null;
        String strToolID = null;
        
        try
        {
            // A missing tool-id attribute comes back as "", which matches no known tool and no
            // case below.
            strToolID = (String)StringUtil.getXPathResult(elXML, "./@tool-id", null, XPathConstants.STRING);
            
            // find this tool among the already known external tools
            for (IExternalTool toolTmp : getExternalToolManager().getAllExternalTools())
            {
                // The loop does not stop at a match, so when several tools share the ID the last
                // one is used.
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
                
                // Only created tools are added; an ID not listed above leaves o null and the
                // element is skipped.
                if (o != null)
                {
                    // then add the tool to the external tool manager
                    getExternalToolManager().getAllExternalTools().add(o);                    
                }
            }
            
            // apply the setup to the found or created tool
            if (o != null)
            {
                // The setup is applied to the tool, whether it was found or created.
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




	/**
	 * Same load-count-change pattern for a portfolio server.
	 */
	private static void loadPortfolioServerElement(Element elXML) {
		PortfolioServerModel cmp = null;
		try {
			cmp = new ClientPortfolioServerModel();
			cmp.setXML(elXML);
			LoginProgressPane.addLoadedPortfolioServer();
			getPortfolioServerManager().change(cmp);
		} catch (Throwable e) {
			System.err.println("Could not load Portfolio Server from XML");
			try {
				System.err.println(StringUtil.formatXML(elXML));
				LogUtil.log(Level.SEVERE,
						"Could not load Portfolio Server from XML<br /><i>" + StringUtil.formatXML(elXML) + "</i>", e);
			} catch (TransformerException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern for an SMTP setup.
	 */
	private static void loadSMTPElement(Element elXML) {
		SMTPModel cmp = null;
		try {
			cmp = new SMTPModel();
			cmp.setXML(elXML);
			LoginProgressPane.addLoadedSMTP();
			getSMTPManager().change(cmp);
		} catch (Throwable e) {
			System.err.println("Could not load SMTP from XML");
			try {
				System.err.println(StringUtil.formatXML(elXML));
				LogUtil.log(Level.SEVERE, "Could not load SMTP from XML<br /><i>" + StringUtil.formatXML(elXML) + "</i>", e);
			} catch (TransformerException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
	}

	/**
	 * Loads one workflow component. When the manager cannot build it, the category is still
	 * counted on the progress pane, guessed from the class ID in the XML text.
	 */
	private static void loadWComponentElement(Element elXML) {
		AWComponentModel cmp = null;
		String strClassID = null;
		try {
			// A null result means the manager built no component from this XML.
			cmp = getWComponentManager().createWComponent(elXML);
			if (cmp != null) {
				LoginProgressPane.addLoadedComponent(cmp.getCategory());
				getWComponentManager().change(cmp);
			} else {
				// still count the component, using the category found in its classID
				try {
					strClassID = StringUtil.formatXML(elXML);
					// Finds the classID property text, for example "a.b.action.Copy", by cutting
					// between the next '>' and the following '<'. Containing ".action" counts it
					// as an action.
					int iIndex = strClassID.indexOf("\"classID\">");
					iIndex = strClassID.indexOf(">", iIndex);
					strClassID = strClassID.substring(iIndex + 1, strClassID.indexOf("<", iIndex));
					if (strClassID.indexOf(".action") != -1) {
						LoginProgressPane.addLoadedComponent(WorkflowComponentCategoryType.ACTION);
					} else if (strClassID.indexOf(".filter") != -1) {
						LoginProgressPane.addLoadedComponent(WorkflowComponentCategoryType.FILTER);
					} else if (strClassID.indexOf(".source") != -1) {
						LoginProgressPane.addLoadedComponent(WorkflowComponentCategoryType.SOURCE);
					}
				} catch (Exception e) {
				}
			}
		} catch (Throwable e) {
			// The same class ID guess runs when building throws, so the counts match the server
			// totals either way. Guess failures are ignored.
			try {
				strClassID = StringUtil.formatXML(elXML);
				int iIndex = strClassID.indexOf("\"classID\">");
				iIndex = strClassID.indexOf(">", iIndex);
				strClassID = strClassID.substring(iIndex + 1, strClassID.indexOf("<", iIndex));
				if (strClassID.indexOf(".action") != -1) {
					LoginProgressPane.addLoadedComponent(WorkflowComponentCategoryType.ACTION);
				} else if (strClassID.indexOf(".filter") != -1) {
					LoginProgressPane.addLoadedComponent(WorkflowComponentCategoryType.FILTER);
				} else if (strClassID.indexOf(".source") != -1) {
					LoginProgressPane.addLoadedComponent(WorkflowComponentCategoryType.SOURCE);
				}
			} catch (Exception e1) {
			}
			System.err.println("Could not load workflow component from XML");
			try {
				System.err.println(StringUtil.formatXML(elXML));
				LogUtil.log(Level.SEVERE,
						"Could not load workflow component from XML<br /><i>" + StringUtil.formatXML(elXML) + "</i>", e);
			} catch (TransformerException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
	}

	/**
	 * Same load-count-change pattern for a system bucket.
	 */
	private static void loadSystemBucketElement(Element elXML) {
		BucketModel cmp = null;
		try {
			cmp = new BucketModel();
			cmp.setXML(elXML);
			LoginProgressPane.addLoadedSystemBucket();
			getSystemBucketManager().change(cmp);
		} catch (Throwable e) {
			System.err.println("Could not load system bucket from XML");
			try {
				System.err.println(StringUtil.formatXML(elXML));
				LogUtil.log(Level.SEVERE,
						"Could not load system bucket from XML<br /><i>" + StringUtil.formatXML(elXML) + "</i>", e);
			} catch (TransformerException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the system setup, registers the component class IDs, reads the total counts for the
	 * progress pane, then hands the response to parseSystemSetup.
	 */
	private static void loadSystemSetup() throws TransformerException, IOException {
		NodeList lst = null;
		String strClassID = null;
		LoginProgressPane.setProgress(LoginProgressPane.LoginProgressState.LOAD_SYSTEM_SETUP, 0.0f,
				TextUtil.get("loadingSystemSetup"));
		// One request returns the whole setup. Nothing here catches a failure of this call, so it
		// propagates.
		CorbitServerResponse response = ServerBridge.getCommonInstance().doGetSystemSetup();
		try {
			lst = (NodeList) StringUtil.getXPathResult(response.getResponseBodyElement(),
					"//workflowComponentClassList/workflowComponentClass", null, XPathConstants.NODESET);
		} catch (XPathExpressionException | IllegalArgumentException e1) {
			e1.printStackTrace();
		}
		// If the class list could not be read, nothing is registered and loading goes on.
		int iM = lst == null ? 0 : lst.getLength();
		for (int i = 0; i < iM; i++) {
			LoginProgressPane.setProgress(LoginProgressPane.LoginProgressState.LOAD_SYSTEM_SETUP, i * 1.0f / iM,
					TextUtil.get("loadingSystemSetup") + " " + strClassID);
			try {
				// Each class entry's text is its class ID. A failure is logged and skips only that
				// entry.
				strClassID = (String) StringUtil.getXPathResult((Element) lst.item(i), ".", null, XPathConstants.STRING);
				getWComponentManager().registerClassID(strClassID);
			} catch (Throwable e) {
				System.err.println("Could not load workflow component class");
				System.err.println(StringUtil.formatXML(lst.item(i)));
				e.printStackTrace();
				LogUtil.log(Level.SEVERE, "Could not load workflow component class<br /><i>" + StringUtil.formatXML(lst.item(i)) + "</i>",
						e);
			}
		}
		// prepare progress pane
		try {
			// Each total is read separately, so a missing or non-numeric count leaves only that
			// total unchanged.
			int iCountTmp = Integer.parseInt((String) StringUtil.getXPathResult(response.getResponseBodyElement(),
					"//wComponentListData/@sourceCount", null, XPathConstants.STRING));
			LoginProgressPane.sourceTotalCountProperty().set(iCountTmp);
		} catch (Exception e) {
		}
		try {
			int iCountTmp = Integer.parseInt((String) StringUtil.getXPathResult(response.getResponseBodyElement(),
					"//wComponentListData/@filterCount", null, XPathConstants.STRING));
			LoginProgressPane.filterTotalCountProperty().set(iCountTmp);
		} catch (Exception e) {
		}
		try {
			int iCountTmp = Integer.parseInt((String) StringUtil.getXPathResult(response.getResponseBodyElement(),
					"//wComponentListData/@actionCount", null, XPathConstants.STRING));
			LoginProgressPane.actionTotalCountProperty().set(iCountTmp);
		} catch (Exception e) {
		}
		try {
			int iCountTmp = Integer.parseInt((String) StringUtil.getXPathResult(response.getResponseBodyElement(),
					"//workflowListData/@workflowCount", null, XPathConstants.STRING));
			LoginProgressPane.stationTotalCountProperty().set(iCountTmp);
		} catch (Exception e) {
		}
		try {
			int iCountTmp = Integer.parseInt((String) StringUtil.getXPathResult(response.getResponseBodyElement(),
					"//cargoServerListData/@cargoServerCount", null, XPathConstants.STRING));
			LoginProgressPane.cargoServerTotalCountProperty().set(iCountTmp);
		} catch (Exception e) {
		}
		try {
			int iCountTmp = Integer.parseInt((String) StringUtil.getXPathResult(response.getResponseBodyElement(),
					"//GAMServerListData/@GAMServerCount", null, XPathConstants.STRING));
			LoginProgressPane.GAMServerTotalCountProperty().set(iCountTmp);
		} catch (Exception e) {
		}
		try {
			int iCountTmp = Integer.parseInt((String) StringUtil.getXPathResult(response.getResponseBodyElement(),
					"//smtpListData/@smtpCount", null, XPathConstants.STRING));
			LoginProgressPane.smtpTotalCountProperty().set(iCountTmp);
		} catch (Exception e) {
		}
		try {
			int iCountTmp = Integer.parseInt((String) StringUtil.getXPathResult(response.getResponseBodyElement(),
					"//portfolioServerListData/@portfolioServerCount", null, XPathConstants.STRING));
			LoginProgressPane.portfolioServerTotalCountProperty().set(iCountTmp);
		} catch (Exception e) {
		}
		try {
			int iCountTmp = Integer.parseInt((String) StringUtil.getXPathResult(response.getResponseBodyElement(),
					"//systemBucketListData/@systemBucketCount", null, XPathConstants.STRING));
			LoginProgressPane.systemBucketTotalCountProperty().set(iCountTmp);
		} catch (Exception e) {
		}
		try {
			int iCountTmp = Integer.parseInt((String) StringUtil.getXPathResult(response.getResponseBodyElement(),
					"//customizedIPTCListData/@dataCount", null, XPathConstants.STRING));
			LoginProgressPane.customizedIPTCTotalCountProperty().set(iCountTmp);
		} catch (Exception e) {
		}
		try {
			int iCountTmp = Integer.parseInt((String) StringUtil.getXPathResult(response.getResponseBodyElement(),
					"//customXMPListData/@dataCount", null, XPathConstants.STRING));
			LoginProgressPane.customizedXMPTotalCountProperty().set(iCountTmp);
		} catch (Exception e) {
		}
		try {
			int iCountTmp = Integer.parseInt((String) StringUtil.getXPathResult(response.getResponseBodyElement(),
					"//userListData/@dataCount", null, XPathConstants.STRING));
			LoginProgressPane.userTotalCountProperty().set(iCountTmp);
		} catch (Exception e) {
		}
		// Marks the system setup stage as complete before the models themselves are parsed.
		LoginProgressPane.setProgress(LoginProgressPane.LoginProgressState.LOAD_SYSTEM_SETUP, 1.0f,
				TextUtil.get("loadingSystemSetup"));

		// Done last, so the totals are set before the loaders begin counting.
		parseSystemSetup(response);
	}

	/**
	 * Same load-count-change pattern for a user.
	 */
	private static void loadUserElement(Element elXML) {
		CorbitUserModel cmp = null;
		try {
			cmp = new CorbitUserModel();
			cmp.setXML(elXML);
			LoginProgressPane.addLoadedUser();
			getUserManager().change(cmp);
		} catch (Throwable e) {
			System.err.println("Could not load user from XML");
			try {
				System.err.println(StringUtil.formatXML(elXML));
				LogUtil.log(Level.SEVERE, "Could not load user from XML<br /><i>" + StringUtil.formatXML(elXML) + "</i>", e);
			} catch (TransformerException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
	}

	/**
	 * Shows an information notification naming the imported file.
	 */
	public static void notifySuccessfulImport(String strFileName) {
		AlertUtil
				.notification(TextUtil.get("dialogTitleSuccessfulImport"),
						TextUtil.get("dialogTextDnDSuccess", new String[] { strFileName }))
				.showInformation();
	}

	/**
	 * Loads each model list from the setup response into its manager in a fixed order: servers,
	 * SMTP, buckets, IPTC, XMP, tools, users, components, then workflows and live workflows.
	 */
	private static void parseSystemSetup(CorbitServerResponse response) {
		NodeList lst = null;
		WorkflowSetupModel workflowSetup = null;
		LiveWorkflowModel liveWorkflow = null;
		try {

			// The same pattern repeats below: select the children of a list element and pass each
			// one to its loader, which handles its own errors.
			lst = (NodeList) StringUtil.getXPathResult(response.getResponseBodyElement(), "//cargoServerListData/*", null,
					XPathConstants.NODESET);
			int iMCargoServer = lst == null ? 0 : lst.getLength();
			for (int i = 0; i < iMCargoServer; i++) {
				loadCargoServerElement((Element) lst.item(i));
			}

			lst = (NodeList) StringUtil.getXPathResult(response.getResponseBodyElement(), "//GAMServerListData/*", null,
					XPathConstants.NODESET);
			int iMGAMServer = lst == null ? 0 : lst.getLength();
			for (int i = 0; i < iMGAMServer; i++) {
				loadGAMServerElement((Element) lst.item(i));
			}

			lst = (NodeList) StringUtil.getXPathResult(response.getResponseBodyElement(), "//smtpListData/*", null,
					XPathConstants.NODESET);
			int iMSMTP = lst == null ? 0 : lst.getLength();
			for (int i = 0; i < iMSMTP; i++) {
				loadSMTPElement((Element) lst.item(i));
			}

			lst = (NodeList) StringUtil.getXPathResult(response.getResponseBodyElement(), "//portfolioServerListData/*", null,
					XPathConstants.NODESET);
			int iMPortfolioServer = lst == null ? 0 : lst.getLength();
			for (int i = 0; i < iMPortfolioServer; i++) {
				loadPortfolioServerElement((Element) lst.item(i));
			}

			lst = (NodeList) StringUtil.getXPathResult(response.getResponseBodyElement(), "//systemBucketListData/*", null,
					XPathConstants.NODESET);
			int iMSystemBucket = lst == null ? 0 : lst.getLength();
			for (int i = 0; i < iMSystemBucket; i++) {
				loadSystemBucketElement((Element) lst.item(i));
			}

			lst = (NodeList) StringUtil.getXPathResult(response.getResponseBodyElement(), "//customizedIPTCListData/*", null,
					XPathConstants.NODESET);
			int iMCustomizedIPTC = lst == null ? 0 : lst.getLength();
			for (int i = 0; i < iMCustomizedIPTC; i++) {
				loadCustomizedIPTCElement((Element) lst.item(i));
			}

			lst = (NodeList) StringUtil.getXPathResult(response.getResponseBodyElement(), "//customXMPListData/*", null,
					XPathConstants.NODESET);
			int iMCustomXMP = lst == null ? 0 : lst.getLength();
			for (int i = 0; i < iMCustomXMP; i++) {
				loadCustomXMPElement((Element) lst.item(i));
			}

			lst = (NodeList) StringUtil.getXPathResult(response.getResponseBodyElement(), "//defaultXMPListData/*", null,
					XPathConstants.NODESET);
			int iMDefaultXMP = lst == null ? 0 : lst.getLength();
			for (int i = 0; i < iMDefaultXMP; i++) {
				loadDefaultXMPElement((Element) lst.item(i));
			}

			lst = (NodeList) StringUtil.getXPathResult(response.getResponseBodyElement(), "//integrationToolList/*", null,
					XPathConstants.NODESET);
			int iMExternalTool = lst == null ? 0 : lst.getLength();
			for (int i = 0; i < iMExternalTool; i++) {
				loadExternalTool((Element) lst.item(i));
			}

			lst = (NodeList) StringUtil.getXPathResult(response.getResponseBodyElement(), "//userListData/*", null,
					XPathConstants.NODESET);
			int iMUser = lst == null ? 0 : lst.getLength();
			for (int i = 0; i < iMUser; i++) {
				loadUserElement((Element) lst.item(i));
			}

			lst = (NodeList) StringUtil.getXPathResult(response.getResponseBodyElement(), "//wComponentListData/*", null,
					XPathConstants.NODESET);
			int iMWComponent = lst == null ? 0 : lst.getLength();
			for (int i = 0; i < iMWComponent; i++) {
				// Workflow components are all loaded before the workflow setups further down.
				loadWComponentElement((Element) lst.item(i));
			}
			// Sets every loaded count to its total on the JavaFX thread, so the progress pane
			// shows the categories as complete even when some elements failed.
			Platform.runLater(() -> {
				LoginProgressPane.cargoServerLoadedCountProperty().set(LoginProgressPane.cargoServerTotalCountProperty().get());
				LoginProgressPane.GAMServerLoadedCountProperty().set(LoginProgressPane.GAMServerTotalCountProperty().get());
				LoginProgressPane.customizedIPTCLoadedCountProperty()
						.set(LoginProgressPane.customizedIPTCTotalCountProperty().get());
				LoginProgressPane.customizedXMPLoadedCountProperty().set(LoginProgressPane.customizedXMPTotalCountProperty().get());
				LoginProgressPane.smtpLoadedCountProperty().set(LoginProgressPane.smtpTotalCountProperty().get());
				LoginProgressPane.portfolioServerLoadedCountProperty()
						.set(LoginProgressPane.portfolioServerTotalCountProperty().get());
				LoginProgressPane.sourceLoadedCountProperty().set(LoginProgressPane.sourceTotalCountProperty().get());
				LoginProgressPane.actionLoadedCountProperty().set(LoginProgressPane.actionTotalCountProperty().get());
				LoginProgressPane.filterLoadedCountProperty().set(LoginProgressPane.filterTotalCountProperty().get());
				LoginProgressPane.systemBucketLoadedCountProperty().set(LoginProgressPane.systemBucketTotalCountProperty().get());
				LoginProgressPane.userLoadedCountProperty().set(LoginProgressPane.userTotalCountProperty().get());
			});

			// Each workflowData element wraps the setup XML as its first child element.
			lst = (NodeList) StringUtil.getXPathResult(response.getResponseBodyElement(), "//workflowListData/workflowData", null,
					XPathConstants.NODESET);
			int iMWorkflow = lst == null ? 0 : lst.getLength();
			for (int i = 0; i < iMWorkflow; i++) {
				workflowSetup = new WorkflowSetupModel();
				try {
					if (LUtil.formatXML(lst.item(i)).indexOf("GAM Sample Station Transfer") > 0) {
						int i1 = 0;
					}
					// A setup that fails to parse or register is skipped without logging.
					workflowSetup.setXML((Element) StringUtil.getXPathResult((Element) lst.item(i), "./*[1]", null, XPathConstants.NODE));
					getWorkflowSetupManager().change(workflowSetup);
				} catch (Exception e) {
				}
				// Counted whether the setup loaded or not, so the station progress always reaches
				// the total.
				LoginProgressPane.addLoadedStation();
			}

			lst = (NodeList) StringUtil.getXPathResult(response.getResponseBodyElement(), "//liveWorkflowListData/liveWorkflowData",
					null, XPathConstants.NODESET);
			int iMLiveWorkflow = lst == null ? 0 : lst.getLength();
			for (int i = 0; i < iMLiveWorkflow; i++) {
				// Live workflows are counted on the same station counter as the workflow setups.
				liveWorkflow = new ClientLiveWorkflowModel();
				try {
					liveWorkflow.setXML((Element) StringUtil.getXPathResult((Element) lst.item(i), "./*[1]", null, XPathConstants.NODE));
					getLiveWorkflowManager().change(liveWorkflow);
				} catch (Exception e) {
				}
				LoginProgressPane.addLoadedStation();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		lst = null;
		workflowSetup = null;
		liveWorkflow = null;
	}

	/**
	 * Workflows get the localized workflow prefix, buckets show their key, and every other model
	 * shows its name. Null gives "".
	 */
	public static String prettyPrint(IPropertyModel data) {
		StringBuilder str = new StringBuilder();
		if (data != null) {
			if (data instanceof WorkflowSetupModel) {
				str.append(TextUtil.get("workflow"));
				str.append(": ");
				str.append(data.getName());
				str.append("");
			} else if (data instanceof BucketModel) {
				str.append(((BucketModel) data).getKey());
			} else {
				str.append(data.getName());
			}
		}
		return str.toString();
	}

	/**
	 * Starts true, so the client stays read-only until a user without the READ role is set.
	 */
	public static BooleanProperty readOnlyProperty() {
		if (mpropReadOnly == null) {
			mpropReadOnly = new SimpleBooleanProperty();
			mpropReadOnly.set(true);
		}
		;
		return mpropReadOnly;
	}



	/**
	 * Picks the registration that fits the control's type and returns the registered input. Types
	 * are tried in the order below and the first match wins; unsupported types and null give null.
	 */
	public static TransferableInputNode registerGeneralTransferComponent(Node cmp, ACorbitTransferableSetupPane<?> pnlSetup, String strInputKey, Node node) {
		if (cmp != null) {

			// node, when given, is registered in place of the control, while the control still
			// supplies the values.
			if (cmp instanceof ActionFTPConnectionSetupPane) {
				return registerTransferComponent((ActionFTPConnectionSetupPane) cmp, pnlSetup, strInputKey, node);
			} else

			if (cmp instanceof SourceFTPConnectionSetupPane) {
				return registerTransferComponent((SourceFTPConnectionSetupPane) cmp, pnlSetup, strInputKey, node);
			} else

			if (cmp instanceof MacroBrowseTextField) {
				return registerTransferComponent((MacroBrowseTextField) cmp, pnlSetup, strInputKey, node);
			} else

			if (cmp instanceof MacroTextField) {
				return registerTransferComponent((MacroTextField) cmp, pnlSetup, strInputKey, node);
			} else

			if (cmp instanceof TextArea) {
				return registerTransferComponent((TextArea) cmp, pnlSetup, strInputKey, node);
			} else

			if (cmp instanceof TextField) {
				return registerTransferComponent((TextField) cmp, pnlSetup, strInputKey, node);
			} else

			if (cmp instanceof ToggleSwitch) {
				return registerTransferComponent((ToggleSwitch) cmp, pnlSetup, strInputKey, node);
			}
		}
		// No listed type matched, so nothing is registered.
		return null;
	}

	@SuppressWarnings("rawtypes")
	private static TransferableInputNode registerTransferComponent(ActionFTPConnectionSetupPane cmp, ACorbitTransferableSetupPane<?> pnlSetup, String strInputKey, Node node) {
		// The FTP variants mirror the server address text and prompt into a copied layout
		// component.
		TransferableInputNode input = null;
		try {
			// Copies the layout template for this control type, so each registration owns its own
			// layout component.
			CorbitLayoutFTPActionConnection cmpTransfer = (CorbitLayoutFTPActionConnection) LayoutComponentType.FTP_ACTION_CONNECTION.getComponent().copyLayoutComponent();
			// Registered under the localized server-connection label rather than a prompt.
			input = TransferUtil.registerTransferableNode(pnlSetup, node == null ? cmp : node, strInputKey, TextUtil.get("serverConnection"), cmpTransfer);

			// Seeds the layout model with the current values before the listeners below take over.
			cmpTransfer.getLayoutModel().setServerAddressText(cmp.getServerAddress());
			cmpTransfer.getLayoutModel().setServerAddressPrompt(cmp.getTextFieldServerAddress().getPromptText());

			// Changes flow one way only, from the control to the layout model. These listeners are
			// never removed here.
			cmp.getTextFieldServerAddress().promptTextProperty().addListener((ChangeListener) ((observable, oldValue, newValue) -> {
				cmpTransfer.getLayoutModel().setServerAddressPrompt((String) newValue);
			}));

			cmp.getTextFieldServerAddress().textProperty().addListener((ChangeListener) ((observable, oldValue, newValue) -> {
				cmpTransfer.getLayoutModel().setServerAddressText((String) newValue);
			}));
		} catch (InstantiationException | IllegalAccessException | XPathExpressionException | IllegalArgumentException | IOException | NoSuchMethodException | SecurityException | InvocationTargetException e) {
			e.printStackTrace();
		}
		return input;
	}

	@SuppressWarnings("rawtypes")
	private static TransferableInputNode registerTransferComponent(SourceFTPConnectionSetupPane cmp, ACorbitTransferableSetupPane<?> pnlSetup, String strInputKey, Node node) {
		TransferableInputNode input = null;
		try {
			// Same steps as the action FTP variant, using the source FTP layout template.
			CorbitLayoutFTPSourceConnection cmpTransfer = (CorbitLayoutFTPSourceConnection) LayoutComponentType.FTP_SOURCE_CONNECTION.getComponent().copyLayoutComponent();
			input = TransferUtil.registerTransferableNode(pnlSetup, node == null ? cmp : node, strInputKey, TextUtil.get("serverConnection"), cmpTransfer);

			cmpTransfer.getLayoutModel().setServerAddressText(cmp.getServerAddress());
			cmpTransfer.getLayoutModel().setServerAddressPrompt(cmp.getTextFieldServerAddress().getPromptText());

			cmp.getTextFieldServerAddress().promptTextProperty().addListener((ChangeListener) ((observable, oldValue, newValue) -> {
				cmpTransfer.getLayoutModel().setServerAddressPrompt((String) newValue);
			}));

			cmp.getTextFieldServerAddress().textProperty().addListener((ChangeListener) ((observable, oldValue, newValue) -> {
				cmpTransfer.getLayoutModel().setServerAddressText((String) newValue);
			}));
		} catch (InstantiationException | IllegalAccessException | XPathExpressionException | IllegalArgumentException | IOException | NoSuchMethodException | SecurityException | InvocationTargetException e) {
			e.printStackTrace();
		}
		return input;
	}

	@SuppressWarnings("rawtypes")
	private static TransferableInputNode registerTransferComponent(MacroBrowseTextField cmp, ACorbitTransferableSetupPane<?> pnlSetup, String strInputKey, Node node) {
		TransferableInputNode input = null;
		try {
			// The browse field's prompt text also serves as the input's label.
			CorbitLayoutMacroBrowseFolderTextField cmpTransfer = (CorbitLayoutMacroBrowseFolderTextField) LayoutComponentType.MACRO_BROWSE_FOLDER_TEXT_FIELD.getComponent().copyLayoutComponent();
			input = TransferUtil.registerTransferableNode(pnlSetup, node == null ? cmp : node, strInputKey, cmp.getPromptText(), cmpTransfer);

			cmpTransfer.getLayoutModel().setPromptText(cmp.getPromptText());
			cmpTransfer.getLayoutModel().setText(cmp.getText());

			cmp.promptTextProperty().addListener((ChangeListener) ((observable, oldValue, newValue) -> {
				cmpTransfer.getLayoutModel().setPromptText((String) newValue);
			}));

			cmp.textProperty().addListener((ChangeListener) ((observable, oldValue, newValue) -> {
				cmpTransfer.getLayoutModel().setText((String) newValue);
			}));
		} catch (InstantiationException | IllegalAccessException | XPathExpressionException | IllegalArgumentException | IOException | NoSuchMethodException | SecurityException | InvocationTargetException e) {
			e.printStackTrace();
		}
		return input;
	}

	@SuppressWarnings("rawtypes")
	private static TransferableInputNode registerTransferComponent(MacroTextField cmp, ACorbitTransferableSetupPane<?> pnlSetup, String strInputReferenceUID, Node node) {
		TransferableInputNode input = null;
		try {
			// Same mirroring of prompt and text as the browse field, with the macro text field
			// template.
			CorbitLayoutMacroTextField cmpTransfer = (CorbitLayoutMacroTextField) LayoutComponentType.MACRO_TEXT_FIELD.getComponent().copyLayoutComponent();
			input = TransferUtil.registerTransferableNode(pnlSetup, node == null ? cmp : node, strInputReferenceUID, cmp.getPromptText(), cmpTransfer);

			cmpTransfer.getLayoutModel().setPromptText(cmp.getPromptText());
			cmpTransfer.getLayoutModel().setText(cmp.getText());

			cmp.promptTextProperty().addListener((ChangeListener) ((observable, oldValue, newValue) -> {
				cmpTransfer.getLayoutModel().setPromptText((String) newValue);
			}));

			cmp.textProperty().addListener((ChangeListener) ((observable, oldValue, newValue) -> {
				cmpTransfer.getLayoutModel().setText((String) newValue);
			}));
		} catch (InstantiationException | IllegalAccessException | XPathExpressionException | IllegalArgumentException | IOException | NoSuchMethodException | SecurityException | InvocationTargetException e) {
			e.printStackTrace();
		}
		return input;
	}

	@SuppressWarnings("rawtypes")
	private static TransferableInputNode registerTransferComponent(TextArea cmp, ACorbitTransferableSetupPane<?> pnlSetup, String strInputKey, Node node) {
		TransferableInputNode input = null;
		try {
			// Text areas mirror prompt and text into a copied text area layout component.
			CorbitLayoutTextArea cmpTransfer = (CorbitLayoutTextArea) LayoutComponentType.TEXT_AREA.getComponent().copyLayoutComponent();
			input = TransferUtil.registerTransferableNode(pnlSetup, node == null ? cmp : node, strInputKey, cmp.getPromptText(), cmpTransfer);

			cmpTransfer.getLayoutModel().setPromptText(cmp.getPromptText());
			cmpTransfer.getLayoutModel().setText(cmp.getText());

			cmp.promptTextProperty().addListener((ChangeListener) ((observable, oldValue, newValue) -> {
				cmpTransfer.getLayoutModel().setPromptText((String) newValue);
			}));

			cmp.textProperty().addListener((ChangeListener) ((observable, oldValue, newValue) -> {
				cmpTransfer.getLayoutModel().setText((String) newValue);
			}));
		} catch (InstantiationException | IllegalAccessException | XPathExpressionException | IllegalArgumentException | IOException | NoSuchMethodException | SecurityException | InvocationTargetException e) {
			e.printStackTrace();
		}
		return input;
	}

	@SuppressWarnings("rawtypes")
	private static TransferableInputNode registerTransferComponent(TextField cmp, ACorbitTransferableSetupPane<?> pnlSetup, String strInputKey, Node node) {
		TransferableInputNode input = null;
		try {
			// Plain text fields follow the same mirroring as text areas.
			CorbitLayoutTextField cmpTransfer = (CorbitLayoutTextField) LayoutComponentType.TEXT_FIELD.getComponent().copyLayoutComponent();
			input = TransferUtil.registerTransferableNode(pnlSetup, node == null ? cmp : node, strInputKey, cmp.getPromptText(), cmpTransfer);

			cmpTransfer.getLayoutModel().setPromptText(cmp.getPromptText());
			cmpTransfer.getLayoutModel().setText(cmp.getText());

			cmp.promptTextProperty().addListener((ChangeListener) ((observable, oldValue, newValue) -> {
				cmpTransfer.getLayoutModel().setPromptText((String) newValue);
			}));

			cmp.textProperty().addListener((ChangeListener) ((observable, oldValue, newValue) -> {
				cmpTransfer.getLayoutModel().setText((String) newValue);
			}));
		} catch (InstantiationException | IllegalAccessException | XPathExpressionException | IllegalArgumentException | IOException | NoSuchMethodException | SecurityException | InvocationTargetException e) {
			e.printStackTrace();
		}
		return input;
	}

	@SuppressWarnings("rawtypes")
	private static TransferableInputNode registerTransferComponent(ToggleSwitch cmp, ACorbitTransferableSetupPane<?> pnlSetup, String strInputKey, Node node) {
		TransferableInputNode input = null;
		try {
			CorbitLayoutToggleSwitch cmpTransfer = (CorbitLayoutToggleSwitch) LayoutComponentType.TOGGLE_SWITCH.getComponent().copyLayoutComponent();
			// Toggle switches use their own text as the label and mirror the selected state and
			// the text.
			input = TransferUtil.registerTransferableNode(pnlSetup, node == null ? cmp : node, strInputKey, cmp.getText(), cmpTransfer);

			cmpTransfer.getLayoutModel().setSelected(cmp.isSelected());
			cmpTransfer.getLayoutModel().setText(cmp.getText());

			cmp.selectedProperty().addListener((ChangeListener) ((observable, oldValue, newValue) -> {
				cmpTransfer.getLayoutModel().setSelected((boolean) newValue);
			}));

			cmp.textProperty().addListener((ChangeListener) ((observable, oldValue, newValue) -> {
				cmpTransfer.getLayoutModel().setText((String) newValue);
			}));
		} catch (InstantiationException | IllegalAccessException | XPathExpressionException | IllegalArgumentException | NoSuchMethodException | SecurityException | InvocationTargetException | IOException e) {
			e.printStackTrace();
		}
		return input;
	}

	/**
	 * Saves through the server and reads back the first element under savedModel. A copy built
	 * from it is handed to the manager and returned. A missing element gives null, and listed
	 * errors show a warning and give null.
	 */
	public static CargoServerModel saveCargoServerToBackend(CargoServerModel mod) {
		CorbitServerResponse response = null;
		CargoServerModel modSaved = null;
		try {
			response = ServerBridge.getCommonInstance().doSave(mod);
			// The returned model is the one built from the server's reply, not the argument.
			Element elMod = (Element) StringUtil.getXPathResult(response.getResponseBodyElement(), "//savedModel/*[1]", null, XPathConstants.NODE);
			if (elMod != null) {
				modSaved = new ClientCargoServerModel();
				modSaved.setXML(elMod);
				getCargoServerManager().change(modSaved);
			}
			elMod = null;
		} catch (TransformerException | IOException | XPathExpressionException | IllegalArgumentException e) {
			// Only the caught exception types become a notification. Other runtime exceptions
			// reach the caller.
			AlertUtil.notification(TextUtil.get("dialogTitleError"), TextUtil.get("dialogTextSaveCargoServerError", new String[] { mod.getName(), e.getLocalizedMessage() })).showWarning();
		}
		response = null;
		return modSaved;
	}

	/**
	 * Same save-and-read-back steps for a customized IPTC field.
	 */
	public static IPTCModel saveCustomizedIPTCToBackend(IPTCModel mod) {
		CorbitServerResponse response = null;
		IPTCModel modSaved = null;
		try {
			response = ServerBridge.getCommonInstance().doSave(mod);
			Element elMod = (Element) StringUtil.getXPathResult(response.getResponseBodyElement(), "//savedModel/*[1]", null, XPathConstants.NODE);
			if (elMod != null) {
				modSaved = new IPTCModel();
				modSaved.setXML(elMod);
				getCustomIPTCManager().change(modSaved);
			}
			elMod = null;
		} catch (TransformerException | IOException | XPathExpressionException | IllegalArgumentException e) {
			AlertUtil.notification(TextUtil.get("dialogTitleError"), TextUtil.get("dialogTextSaveIPTCError", new String[] { mod.getName(), e.getLocalizedMessage() })).showWarning();
		}
		response = null;
		return modSaved;
	}

	/**
	 * Same steps for a customized XMP property.
	 */
	public static XMPModel saveCustomizedXMPToBackend(XMPModel mod) {
		CorbitServerResponse response = null;
		XMPModel modSaved = null;
		try {
			response = ServerBridge.getCommonInstance().doSave(mod);
			Element elMod = (Element) StringUtil.getXPathResult(response.getResponseBodyElement(), "//savedModel/*[1]", null, XPathConstants.NODE);
			if (elMod != null) {
				modSaved = new XMPModel();
				modSaved.setXML(elMod);
				getCustomXMPManager().change(modSaved);
			}
			elMod = null;
		} catch (TransformerException | IOException | XPathExpressionException | IllegalArgumentException e) {
			AlertUtil.notification(TextUtil.get("dialogTitleError"), TextUtil.get("dialogTextSaveXMPError", new String[] { mod.getName(), e.getLocalizedMessage() })).showWarning();
		}
		response = null;
		return modSaved;
	}

	@SuppressWarnings("unchecked")
	public static <T extends IExternalTool> void saveExternalToolSetupToBackend(T mod) throws InstantiationException, IllegalAccessException {
		// Saves the tool's setup and passes the saved element to the manager by tool ID. Nothing
		// is returned to the caller.
		CorbitServerResponse response = null;
		try {
			response = ServerBridge.getCommonInstance().doSaveExternalToolSetup(mod);
			getExternalToolManager().change(mod.getExternalToolID(), (Element) StringUtil.getXPathResult(response.getResponseBodyElement(), "//savedModel/*[1]", null, XPathConstants.NODE), true, true, true);
		} catch (TransformerException | IOException | XPathExpressionException | IllegalArgumentException e) {
			AlertUtil.notification(TextUtil.get("dialogTitleError"), TextUtil.get("dialogTextSaveIntegrationToolSetupError", new String[] { mod.getExternalToolName(), e.getLocalizedMessage() })).showWarning();
		}
		response = null;
	}

	/**
	 * Same save-and-read-back steps for a GAM server.
	 */
	public static GAMServerModel saveGAMServerToBackend(GAMServerModel mod) {
		CorbitServerResponse response = null;
		GAMServerModel modSaved = null;
		try {
			response = ServerBridge.getCommonInstance().doSave(mod);
			Element elMod = (Element) StringUtil.getXPathResult(response.getResponseBodyElement(), "//savedModel/*[1]", null, XPathConstants.NODE);
			if (elMod != null) {
				modSaved = new ClientGAMServerModel();
				modSaved.setXML(elMod);
				getGAMServerManager().change(modSaved);
			}
			elMod = null;
		} catch (TransformerException | IOException | XPathExpressionException | IllegalArgumentException e) {
			AlertUtil.notification(TextUtil.get("dialogTitleError"), TextUtil.get("dialogTextSaveGAMServerError", new String[] { mod.getName(), e.getLocalizedMessage() })).showWarning();
		}
		response = null;
		return modSaved;
	}

	/**
	 * Same steps for a portfolio server.
	 */
	public static PortfolioServerModel savePortfolioServerToBackend(PortfolioServerModel mod) {
		CorbitServerResponse response = null;
		PortfolioServerModel modSaved = null;
		try {
			response = ServerBridge.getCommonInstance().doSave(mod);
			Element elMod = (Element) StringUtil.getXPathResult(response.getResponseBodyElement(), "//savedModel/*[1]", null, XPathConstants.NODE);
			if (elMod != null) {
				modSaved = new ClientPortfolioServerModel();
				modSaved.setXML(elMod);
				getPortfolioServerManager().change(modSaved);
			}
			elMod = null;
		} catch (TransformerException | IOException | XPathExpressionException | IllegalArgumentException e) {
			AlertUtil.notification(TextUtil.get("dialogTitleError"), TextUtil.get("dialogTextSavePortfolioServerError", new String[] { mod.getName(), e.getLocalizedMessage() })).showWarning();
		}
		response = null;
		return modSaved;
	}

	/**
	 * Sends the ID-to-value map and ignores the reply. Failures are not caught here.
	 */
	public static void saveServerConfigValueToBackend(Map<String, String> mapIDValue) {
		CorbitServerResponse response = null;
		response = ServerBridge.getCommonInstance().doSaveServerConfigValue(mapIDValue);
		response = null;
	}

	/**
	 * Same save-and-read-back steps for an SMTP setup.
	 */
	public static SMTPModel saveSMTPToBackend(SMTPModel mod) {
		CorbitServerResponse response = null;
		SMTPModel modSaved = null;
		try {
			response = ServerBridge.getCommonInstance().doSave(mod);
			Element elMod = (Element) StringUtil.getXPathResult(response.getResponseBodyElement(), "//savedModel/*[1]", null, XPathConstants.NODE);
			if (elMod != null) {
				modSaved = new SMTPModel();
				modSaved.setXML(elMod);
				getSMTPManager().change(modSaved);
			}
			elMod = null;
		} catch (TransformerException | IOException | XPathExpressionException | IllegalArgumentException e) {
			AlertUtil.notification(TextUtil.get("dialogTitleError"), TextUtil.get("dialogTextSaveSMTPError", new String[] { mod.getName(), e.getLocalizedMessage() })).showWarning();
		}
		response = null;
		return modSaved;
	}



    /**
     * Same steps for a system bucket.
     */
    public static BucketModel saveSystemBucketToBackend(BucketModel mod) {
        CorbitServerResponse response = null;
        BucketModel modSaved = null;
        try {
            response = ServerBridge.getCommonInstance().doSave(mod);
            Element elMod = (Element)
                    StringUtil.getXPathResult(response.getResponseBodyElement(), "//savedModel/*[1]", null, XPathConstants.NODE);
            if (elMod!=null) {
                modSaved = new BucketModel();
                modSaved.setXML(elMod);
                CorbitClientUtil.getSystemBucketManager().change(modSaved);
            }
            elMod = null;
        } catch (TransformerException | IOException | XPathExpressionException | IllegalArgumentException e) {
            AlertUtil.notification(TextUtil.get("dialogTitleError"), TextUtil.get("dialogTextSaveSystemBucketError", mod.getName(), e.getLocalizedMessage())).showWarning();
        }
        response = null;
        return modSaved;
    }

    /**
     * Same steps for a user.
     */
    public static CorbitUserModel saveUserToBackend(CorbitUserModel mod) {
        CorbitServerResponse response = null;
        CorbitUserModel modSaved = null;
        try {
            response = ServerBridge.getCommonInstance().doSave(mod);
            Element elMod = (Element)
                    StringUtil.getXPathResult(response.getResponseBodyElement(), "//savedModel/*[1]", null, XPathConstants.NODE);
            if (elMod!=null) {
                modSaved = new CorbitUserModel();
                modSaved.setXML(elMod);
                CorbitClientUtil.getUserManager().change(modSaved);
            }
            elMod = null;
        } catch (TransformerException | IOException | XPathExpressionException | IllegalArgumentException e) {
            AlertUtil.notification(TextUtil.get("dialogTitleError"), TextUtil.get("dialogTextSaveUserError", mod.getName(), e.getLocalizedMessage())).showWarning();
        }
        response = null;
        return modSaved;
    }

    /**
     * Saves a component and rebuilds it from the reply as a new instance of the same class. The
     * class needs a public no-argument constructor.
     */
    public static IWComponentModel saveWorkflowComponentToBackend(IWComponentModel mod) {
        CorbitServerResponse response = null;
        IWComponentModel modSaved = null;
        try {
            response = ServerBridge.getCommonInstance().doSave(mod);
            modSaved = mod.getClass().getConstructor().newInstance();
            // This path reads the propertyModel element under savedModel instead of the first
            // child.
            modSaved.setXML((Element)
                    StringUtil.getXPathResult(response.getResponseBodyElement(), "//savedModel/propertyModel", null, XPathConstants.NODE));
            CorbitClientUtil.getWComponentManager().change(modSaved);
        } catch (TransformerException | IOException | XPathExpressionException | IllegalArgumentException |
                InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException |
                SecurityException e)
        {
            AlertUtil.notification(TextUtil.get("dialogTitleError"), TextUtil.get("dialogTextSaveWorkflowComponentError", mod.getName(), e.getLocalizedMessage())).showWarning();
        }
        response = null;
        return modSaved;
    }

    public static WorkflowSetupModel saveWorkflowToBackend(WorkflowSetupModel mod, long lTempDelay) {
        CorbitServerResponse response = null;
        WorkflowSetupModel modSaved = null;
        try {
            // Clears the map's workflowComponentList property before sending.
            mod.getWorkflowMap().setModelProperty("workflowComponentList", null, false);
            response = ServerBridge.getCommonInstance().doSave(mod);
            Element elMod = (Element)
                    StringUtil.getXPathResult(response.getResponseBodyElement(), "//savedModel/*[1]", null, XPathConstants.NODE);
            if (elMod!=null) {
                modSaved = new WorkflowSetupModel();
                modSaved.setXML(elMod);
                CorbitClientUtil.getWorkflowSetupManager().change(modSaved);
            }
            elMod = null;
        } catch (TransformerException | IOException | XPathExpressionException | IllegalArgumentException e) {
            AlertUtil.notification(TextUtil.get("dialogTitleError"), TextUtil.get("dialogTextSaveWorkflowError", mod.getName(), e.getLocalizedMessage())).showWarning();
        }
        response = null;
        return modSaved;
    }

    /**
     * Starts true, so the client counts as connected until the first failed ping.
     */
    public static BooleanProperty serverConnectedProperty() {
        if (mpropServerConnected==null) {
            mpropServerConnected = new SimpleBooleanProperty(null, "server connected", true);
        }
        return mpropServerConnected;
    }

    public static ObjectProperty<Date> serverStartTimeProperty() {
        if (mpropServerStartTime==null) {
            mpropServerStartTime = new SimpleObjectProperty<Date>();
        }
        return mpropServerStartTime;
    }

    /**
     * Local minus server milliseconds. Server time is the local time minus this value.
     */
    public static long serverTimeDiff() {
        return mlTimeDiff;
    }

    public static StringProperty serverUptimeTextProperty() {
        if (mpropServerUptimeText==null) {
            mpropServerUptimeText = new SimpleStringProperty();
        }
        return mpropServerUptimeText;
    }

    public static StringProperty serverVersionProperty() {
        if (mpropServerVersion==null) {
            mpropServerVersion = new SimpleStringProperty();
        }
        return mpropServerVersion;
    }

    public static DoubleProperty serverVersionNumberProperty() {
        if (mpropServerVersionNumber == null) {
            mpropServerVersionNumber = new SimpleDoubleProperty();
            // Derived from the version text and kept bound, so calling set on it throws.
            mpropServerVersionNumber.bind(Bindings.createDoubleBinding(() -> {
                String str = serverVersionProperty().get();
                double d = 1.0d;
                try {
                    /* keep the leading digits and the first dot of the version name */
                    StringBuffer strV = new StringBuffer();
                    boolean fDot = false;
                    // Keeps leading digits and the first dot until any other character. For
                    // example, "2.5.1-beta" gives "2.5", which is 2.5.
                    int iM = str.length();
                    for (int i=0; i<iM; i++) {
                        if (str.charAt(i)=='.' && !fDot) {
                            strV.append(str.charAt(i));
                            fDot = true;
                        } else if (Character.isDigit(str.charAt(i))) {
                            strV.append(str.charAt(i));
                        } else {
                            break;
                        }
                    }
                    // Text with no leading number, such as "v3", or a null version, fails to parse
                    // and leaves 1.0.
                    d = Double.parseDouble(strV.toString());
                } catch (Exception ignored) {}
                return d;
            }, serverVersionProperty()));
        }
        return mpropServerVersionNumber;
    }

    /**
     * Shows and highlights the model in every navigator item of its transfer type. With
     * fOpenEditDialog it also starts editing when the item's node is a setup list view.
     */
    public static void showItemInUX(AVersionModel mod, boolean fOpenEditDialog) {
        for (NavigatorItem nav: CorbitClientUtil.getMainPane().getItems()) {
            // Every matching item is handled, since the loop has no break.
            if (nav instanceof CorbitTransferableNavigatorItem && (((CorbitTransferableNavigatorItem) nav).getTransferType()==getTransferTypeForModel(mod))) {
                CorbitClientUtil.getMainPane().showContent(nav);
                ((CorbitTransferableNavigatorItem) nav).highlightItem(mod);
                if (fOpenEditDialog && ((CorbitTransferableNavigatorItem) nav).getRegularNode() instanceof ACorbitSetupListView) {
                    ((ACorbitSetupListView) ((CorbitTransferableNavigatorItem) nav).getRegularNode()).startEdit(mod, null);
                }
            }
        }
    }

    /**
     * Opens the user guide for the server's locale, or "en" when none is set.
     */
    public static void showManual() {
        String strLocale = ServerBridge.getCommonInstance().getLocale();
        if (strLocale==null || strLocale.isEmpty()) {
            strLocale = "en";
        }
        // For locale "sv" the placeholder is replaced with "sv". Since replaceAll treats the
        // locale as a replacement string, it should hold no '$' or '\'.
        LGUtil.showURL(URL_USER_GUIDE.replaceAll("_LOCALE_", strLocale));
        strLocale = null;
    }

    public static void showRestoreDialog(Window owner) {
        // The pane is reset before each showing, so earlier input is cleared.
        CorbitClientUtil.getPaneRestore().reset();
        CorbitClientUtil.getDialogRestore(owner).show();
    }

    /**
     * Starts false on first request.
     */
    public static BooleanProperty showWorkflowErrorHandlingProperty() {
        if (mpropShowWorkflowErrorHandling==null) {
            mpropShowWorkflowErrorHandling = new SimpleBooleanProperty();
            mpropShowWorkflowErrorHandling.set(false);
        }
        return mpropShowWorkflowErrorHandling;
    }

    /**
     * Undoes what startup set going. The timers are cleared so startup can make new ones, but the
     * managers are only closed and are reused at the next login.
     */
    public static void shutdown() {
        if (mtimerUpdate!=null) {
            mtimerUpdate.cancel();
            mtimerUpdate = null;
        }
        if (mtimerPing!=null) {
            mtimerPing.cancel();
            mtimerPing = null;
        }
        // Only these two managers are closed; the others keep their loaded models.
        CorbitClientUtil.getWorkflowSetupManager().close();
        CorbitClientUtil.getWComponentManager().close();
        CorbitClientBroadcast.getInstance().stopBroadcastListen();
    }

    /**
     * Sets up the client session from the server info element. Each step fails on its own, leaving
     * defaults, so a missing part does not stop the rest; only a failed system setup load logs the
     * user out.
     */
    public static void startup(Element elServerInfo) {
        NodeList lstServerProp;
        Element elProp;
        try {
            // An XPath failure shows "-" as the version, and the version number property then
            // falls back to 1.0.
            CorbitClientUtil.serverVersionProperty().set((String)
                    StringUtil.getXPathResult(elServerInfo, "//server/@serverVersionName", null, XPathConstants.STRING));
        } catch (XPathExpressionException | IllegalArgumentException e) {
            CorbitClientUtil.serverVersionProperty().set("-");
        }
        try {
            lstServerProp = (NodeList)
                    StringUtil.getXPathResult(elServerInfo, "//server/properties/property", null, XPathConstants.NODESET);
            int iM = lstServerProp==null ? 0 : lstServerProp.getLength();
            for (int i = 0; i < iM; i++) {
                elProp = (Element) lstServerProp.item(i);
                // Each server property is passed on with its key, its text content and its default
                // attribute.
                ClientServerConfigurationManager.propertySet(
                        elProp.getAttribute("key"),
                        null,
                        (String)
                                StringUtil.getXPathResult(elProp, ".", null, XPathConstants.STRING),
                        elProp.getAttribute("default"));
            }
        } catch (XPathExpressionException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        lstServerProp = null;
        elProp = null;
        try {
            // A user that cannot be read becomes null, which keeps the client read-only.
            CorbitUserModel user = new CorbitUserModel();
            user.setXML(
                    (Element) StringUtil.getXPathResult(elServerInfo, "//user/data/*[1]", null, XPathConstants.NODE));
            CorbitClientUtil.userProperty().set(user);
        } catch (XPathExpressionException | IllegalArgumentException e) {
            // Setting the user fires onUserModelChanged through the listener added in userProperty.
            CorbitClientUtil.userProperty().set(null);
        }
        try {
            String strServerCurrentTime = (String)
                    StringUtil.getXPathResult(elServerInfo, "//server/@currentTime", null, XPathConstants.STRING);
            // The server sends its current time and the pattern it uses. Any parse failure leaves
            // the offset unchanged.
            SimpleDateFormat sdfCurrent = new SimpleDateFormat((String)
                    StringUtil.getXPathResult(elServerInfo, "//server/@currentTimeFormat", null, XPathConstants.STRING));
            /* serverTime = currentTimeMillis - serverTimeDiff */
            mlTimeDiff = System.currentTimeMillis()-sdfCurrent.parse(strServerCurrentTime).getTime();
            strServerCurrentTime = null;
            sdfCurrent = null;
        } catch (XPathExpressionException | IllegalArgumentException | ParseException ignored) {}
        try {
            // A failed read leaves the previous license in place.
            CorbitClientUtil.licenseProperty().set(new LicenseInformation(
                    (String) StringUtil.getXPathResult(elServerInfo, "//server/@license-type", null, XPathConstants.STRING),
                    (String) StringUtil.getXPathResult(elServerInfo, "//server/@license-holder", null, XPathConstants.STRING),
                    (String) StringUtil.getXPathResult(elServerInfo, "//server/@license-demoEndTime", null, XPathConstants.STRING)));
        } catch (XPathExpressionException | IllegalArgumentException ignored) {}
        try {
            // The start time is parsed with this pattern, so it must be applied first.
            CorbitClientUtil.getDateFormatStartTime().applyPattern(
                    (String) StringUtil.getXPathResult(elServerInfo, "//Statistics/StartTime/@format", null, XPathConstants.STRING));
        } catch (XPathExpressionException | IllegalArgumentException ignored) {}
        try {
            // Any failure leaves the start time unset, and the uptime text then stays empty.
            CorbitClientUtil.serverStartTimeProperty().set(CorbitClientUtil.getDateFormatStartTime().parse(
                    (String)
                            StringUtil.getXPathResult(elServerInfo, "//Statistics/StartTime/@value", null, XPathConstants.STRING)));
        } catch(Exception ignored) {}

        /* connect to broadcast service */
        LoginProgressPane.setProgress(
                LoginProgressPane.LoginProgressState.INITIATE_BROADCAST,
                0,
                TextUtil.get("connectingToServerBroadcast")+"…");
        try {
            CorbitClientUtil.broadcastServerProperty().set("tcp://"+CorbitClientUtil.getHost(ServerBridge.getCommonInstance().getServlet())+":"+StringUtil.getXPathResult(elServerInfo, "//Broadcast/@portTCP", null, XPathConstants.STRING));
        } catch(Exception ignored) {
            CorbitClientUtil.broadcastServerProperty().set("");
        }
        try {
            // The backup address uses the text of the Broadcast element as the host, with the same
            // port.
            CorbitClientUtil.broadcastServerBackupProperty().set("tcp://"+StringUtil.getXPathResult(elServerInfo, "//Broadcast", null, XPathConstants.STRING)+":"+StringUtil.getXPathResult(elServerInfo, "//Broadcast/@portTCP", null, XPathConstants.STRING));
        } catch(Exception ignored) {
            CorbitClientUtil.broadcastServerBackupProperty().set("");
        }

        try {
            // First runs after 1 second, then every 30 seconds. The text is set on the JavaFX
            // thread.
            CorbitClientUtil.getTimerUpdate().schedule(new TimerTask() {
                @Override
                public void run() {
                    Platform.runLater(() -> {
                        CorbitClientUtil.serverUptimeTextProperty().set(calculateServerUptime());
                    });
                }
            },1000,30000);
        } catch (Exception e) {
            System.err.println("Could not start update timer");
            e.printStackTrace();
        }

        try {
            // First ping after 20 seconds, then every 10. The property is set on the timer thread,
            // so its listeners run there.
            CorbitClientUtil.getTimerPing().schedule(new TimerTask() {
                @Override
                public void run() {
                    CorbitClientUtil.serverConnectedProperty().set(ServerBridge.getCommonInstance().doPing());
                }
            },20000,10000);
        } catch (Exception e) {
            System.err.println("Could not start update timer");
            e.printStackTrace();
        }

        // The broadcast connection is restarted after both addresses have been set above.
        CorbitClientBroadcast.getInstance().restartConnection();

        try {
            // A failed setup load logs the user out at once.
            loadSystemSetup();
        } catch (TransformerException | IOException e) {
            CorbitClient.logout(true);
        }
    }

    /**
     * Removes the registration only. The listeners added at registration stay on the control.
     */
    public static void unregisterTransferComponent(TransferableInputNode input) {
        TransferUtil.unregisterTransferableNode(input);
    }

    /**
     * Sends the license text and reads the license attributes back from the reply. A failed read
     * leaves the current license.
     */
    public static void updateLicense(String strLicense) {
        CorbitServerResponse response = null;
        response = ServerBridge.getCommonInstance().doUpdateLicense(strLicense);
        try {
            Element elRoot = response.getResponseBodyElement();
            CorbitClientUtil.licenseProperty().set(new LicenseInformation(
                    (String)
                            StringUtil.getXPathResult(elRoot, "//server/@license-type", null, XPathConstants.STRING),
                    (String)
                            StringUtil.getXPathResult(elRoot, "//server/@license-holder", null, XPathConstants.STRING),
                    (String)
                            StringUtil.getXPathResult(elRoot, "//server/@license-demoEndTime", null, XPathConstants.STRING)));
            elRoot = null;
        } catch (XPathExpressionException | IllegalArgumentException ignored) {}
        response = null;
    }

    /**
     * Private, so user changes go through startup. Its listener keeps the read-only flag in step
     * with the user.
     */
    private static ObjectProperty<CorbitUserModel> userProperty() {
        if (mpropUser==null) {
            mpropUser = new SimpleObjectProperty<CorbitUserModel>();
            mpropUser.addListener((o,oldV,newV) -> {
                CorbitClientUtil.onUserModelChanged(o,oldV,newV);
            });
        }
        return mpropUser;
    }

    /**
     * Each call returns a new live view sorted by name without regard to case, so changes in the
     * manager list show up in it.
     */
    public static SortedList<AWorkflowActionModel> wcActionList() {
        return new SortedList<AWorkflowActionModel>(CorbitClientUtil.getWComponentManager().actionList(), new Comparator<AWorkflowActionModel>() {
            @Override
            public int compare(AWorkflowActionModel o1, AWorkflowActionModel o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
    }

    /**
     * Same live sorted view for filters.
     */
    public static ObservableList<AWorkflowFilterModel> wcFilterList() {
        return new SortedList<AWorkflowFilterModel>(CorbitClientUtil.getWComponentManager().filterList(), new Comparator<AWorkflowFilterModel>() {
            @Override
            public int compare(AWorkflowFilterModel o1, AWorkflowFilterModel o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
    }

    /**
     * Same live sorted view for sources.
     */
    public static ObservableList<AWorkflowSourceModel> wcSourceList() {
        return new SortedList<AWorkflowSourceModel>(CorbitClientUtil.getWComponentManager().sourceList(), new Comparator<AWorkflowSourceModel>() {
            @Override
            public int compare(AWorkflowSourceModel o1, AWorkflowSourceModel o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
    }

    /**
     * Finds VIIDs used by more than one item in the holder's map and repairs each one. If any
     * copies were made, it saves the holder and warns the user, naming the new copies.
     */
    public static void workflowMapCheckAndFix(WorkflowMapHolder mod) {
        Set<String> lstVIIDDouble =
                CorbitClientUtil.getVIIDDoubles(mod.getWorkflowMap().getWorkflowItemIDs());

        List<IWComponentModel> lstFix = new ArrayList<IWComponentModel>();
        StringBuffer strList = new StringBuffer();

        // Only duplicates get any repair; a map with unique VIIDs is left untouched.
        if (lstVIIDDouble.size()>0) {
            /* there's at least one duplicate VIID in the WorkflowMap */
            for (String strVIID: lstVIIDDouble) {
                /* return list of updated (fixed) components within workflow */
                lstFix.addAll(workflowMapFixDoubleVIID(mod, strVIID));
            }

            if (!lstFix.isEmpty()) {
                for (IWComponentModel modT: lstFix) {
                    strList.append("\n   ").append(BULLET).append(" ").append(modT.getName());
                }
                // Saved only when at least one copy was created.
                CorbitClientUtil.workflowMapHolderSave(mod);
                AlertUtil.alert(
                        Alert.AlertType.WARNING,
                        TextUtil.get("dialogTitleWarning"),
                        TextUtil.get("dialogTextWorkflowMapDuplicateVIIDFixWithNames", strList.toString()),
                        ButtonType.OK);
            }
        }
        lstVIIDDouble = null;
    }



	/**
	 * Keeps the first workflow item carrying the given VIID and replaces every further
	 * one with a saved copy under a fresh VIID; the holder is saved when anything changed.
	 * Returns the models that were created.
	 */
	private static List<IWComponentModel> workflowMapFixDoubleVIID(WorkflowMapHolder cmp, String strVIID) {
		// Models created as copies, including those made in nested maps.
		List<IWComponentModel> lstChanged = new ArrayList<IWComponentModel>();
		boolean fFirst = true;
		List<IWComponentModel> lstToFix = new ArrayList<IWComponentModel>();
		IWComponentModel modT = null;
		try {
			// A map without items has nothing to repair.
			if (cmp.getWorkflowMap().getWorkflowItemIDs() == null) {
				return lstChanged;
			}
			for (WorkflowComponentIDModel child : cmp.getWorkflowMap().getWorkflowItemIDs()) {
				if (child.getVIID().equals(strVIID)) {
					// The model is looked up by the item's VCID.
					modT = CorbitWorkflowComponentUtil.getWorkflowComponentUtil()
							.getModelWithVCID(child.getVCID());
					// Nested maps are repaired first with the same VIID, and their copies join
					// this method's result.
					if (modT instanceof WorkflowMapHolderClient) {
						lstChanged.addAll(workflowMapFixDoubleVIID((WorkflowMapHolder) modT, strVIID));
					}
					if (modT != null) {
						// Each matching model is set to the shared VIID before being kept or
						// copied.
						modT.setVIID(child.getVIID());
						if (fFirst == true) {
							lstToFix.add(modT);
							fFirst = false;
						} else {
							try {
								// Every match after the first is replaced by a copy with a random
								// VIID. The copy keeps the original's VCID, gets the "*** " name
								// prefix and fixed starting positions.
								modT = modT.createCopy();
								modT.setVIID(UUID.randomUUID().toString());
								modT.setVCID(child.getVCID());
								modT.setName("*** " + modT.getName());
								modT.setModelProperty("temp.location.x.start", "0", true);
								modT.setModelProperty("temp.location.y.start", "300", true);
								modT.setModelProperty("temp.location.x", "32", true);
								modT.setModelProperty("temp.location.y", "332", true);
								lstToFix.add(modT);
								// Each copy is saved right away; a failed copy is only logged and
								// left out of both lists.
								ServerBridge.getCommonInstance().doSave(modT);
								lstChanged.add(modT);
							} catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException
									| NoSuchMethodException | InstantiationException | SecurityException
									| IOException | TransformerException e) {
								CorbitClient.debug("Could not fix double VIID", e);
							}
						}
					}
				}
			}
			// The map is rebuilt only when at least one copy joined the kept model. For [A(v),
			// B(v)] the map ends with A under v and B's copy under a new VIID.
			if (lstToFix.size() > 1) {
				cmp.getWorkflowMap().removeWorkflowItemWithVIID(strVIID);
				for (IWComponentModel cmpAdd : lstToFix) {
					cmp.getWorkflowMap().addWorkflowItem(cmpAdd.getVCID(), cmpAdd.getVIID(),
							cmpAdd.getClassID());
				}
				workflowMapHolderSave(cmp);
			}
		} finally {
			lstToFix = null;
			modT = null;
		}
		return lstChanged;
	}

	/**
	 * Saves a workflow setup with delay 0 or a component through the component save. Other holder
	 * types are not saved.
	 */
	public static void workflowMapHolderSave(WorkflowMapHolder source) {
		if (source instanceof WorkflowSetupModel) {
			saveWorkflowToBackend((WorkflowSetupModel) source, 0L);
		} else if (source instanceof IWComponentModel) {
			saveWorkflowComponentToBackend((IWComponentModel) source);
		}
	}

	/**
	 * Joins each notification as title and message on two lines, with a blank line between
	 * notifications. Two give "T1\nM1\n\nT2\nM2".
	 */
	public static String wrapResponseNotifications(List<LHttpNotification> responseNotifications) {
		StringBuffer sb = new StringBuffer();
		for (LHttpNotification notification : responseNotifications) {
			sb.append(sb.length() > 0 ? "\n\n" : "").append(notification.getTitle()).append("\n")
					.append(notification.getMessage());
		}
		return sb.toString();
	}



    // Logs a change of the broadcast backup server.
    private static void onBroadcastBackupServerChanged(
            ObservableValue ov, String oldbbserver, String newbbserver) {
        CorbitClient.debug(new StringBuilder( //
                "Sets broadcast backup server: ")
                .append(newbbserver).toString());
    }

    // Logs a change of the broadcast server.
    private static void onBroadcastServerChanged(
            ObservableValue ov, String oldbserver, String newbserver) {
        CorbitClient.debug(new StringBuilder( //
                "Sets broadcast server: ")
                .append(newbserver).toString());
    }

    // Server location changes are ignored.
    private static void onServerLocationChanged(
            ObservableValue ov, ServerLocation oldsloc, ServerLocation newsloc) {
    }

    // Exit the application.
    private static void exitApplication(ActionEvent ae) {
        // Ends the JVM at once with status 0.
        System.exit(0);
    }

    /**
     * Help menu handler that opens the user guide.
     */
    private static void showManualAction(ActionEvent ae) {
        showManual();
    }

    // Attach the cancel notification to the setup pane's window when the scene is set.
    private static void attachSetupPaneCloseHandler(final ASetupPane ssp,
            final OkCancelListener ocl, ObservableValue o,
            Scene oldscene, Scene newscene) {
        // A scene without a window yet gets a listener that attaches the hiding handler once a
        // window appears.
        if (newscene != null) {
            if (newscene.getWindow() != null) {
                // setOnHiding replaces any hiding handler the window already had.
                newscene.getWindow().setOnHiding(e -> {
                    // Window is hiding
                    onSetupSceneWindowHiding(ssp, ocl, e);
                });
            } else {
                // No window yet: wait for it, then attach the hiding handler.
                newscene.windowProperty().addListener(
                        (ov, oldw, neww) -> {
                    onSetupSceneWindowChanged(ssp, ocl, ov, oldw, neww);
                });
            }
        }
    }

    /*
     * Close the stage with the given id.
     */
    private static void closeStageOnAction(
            String strStageUID, ActionEvent evt) {
        // Close the 'stage'.
        Stage stageC = StageUtil.getStage(strStageUID, false, null);
        // Stage.close hides the window, which runs the hiding handler; without a save, the
        // listener is told CANCEL.
        if (stageC != null) {
            // Closing the stage causes the event handler to be called.
            stageC.close();
        }
    }
    /**
     * Cancel behaves like Close; the unsaved state is what makes the hiding handler report CANCEL.
     */
    private static void closeOtherStageOnAction(
            String strStageUID, ActionEvent evt) {
        // Close the 'stage'.
        Stage stageC = StageUtil.getStage(strStageUID, false, null);
        if (stageC != null) {
            // Closing the stage causes the event handler to be called.
            stageC.close();
        }
    }

    /*
     * Save all the data and close stage.
     */
    private static void saveSetupPaneAndClose(
            final ASetupPane pane, final OkCancelListener listener,
            String strStageUID, ActionEvent evt) {
        // Save the pane.
        pane.save();
        // The flag is set before closing, so the hiding handler does not also report CANCEL. It is
        // never reset here, so a reused pane will not report a later cancel.
        pane.setUserData(true); // Save is done.
        // Notify listener.
        if (listener != null) {
            // The listener receives the pane's original data model along with OK.
            listener.ocResult(OkCancelListener.BUTTON.OK,
                    pane.getOriginalDataModel());
        }
        // Close the 'stage'.
        Stage stageC = StageUtil.getStage(strStageUID, false, null);
        if (stageC != null) {
            // Closing the stage causes the event handler to be called.
            stageC.close();
        }
    }

    // Attach the cancel notification to the conflict pane's window when the scene is set.
    private static void attachImportConflictCloseHandler(
            final ImportConflictPane ssp, final OkCancelListener ocl,
            ObservableValue o, Scene oldscene, Scene newscene) {
        // Same attachment as for setup panes, calling the import hiding handlers.
        if (newscene != null) {
            if (newscene.getWindow() != null) {
                newscene.getWindow().setOnHiding(e -> {
                    // Window is hiding
                    onImportSceneWindowHiding(ssp, ocl, e);
                });
            } else {
                // No window yet: wait for it, then attach the hiding handler.
                newscene.windowProperty().addListener(
                        (ov, oldw, neww) -> {
                    onImportSceneWindowChanged(ssp, ocl, ov, oldw, neww);
                });
            }
        }
    }

    /**
     * Cancel only closes the stage; the hiding handler reports CANCEL since nothing was saved.
     */
    private static void closeImportStageOnAction(
            String strStageUID, ActionEvent evt) {
        // Close the 'stage'.
        Stage stageC = StageUtil.getStage(strStageUID, false, null);
        if (stageC != null) {
            // Closing the stage causes the event handler to be called.
            stageC.close();
        }
    }

    /**
     * Moves the conflict pane one step back; the button bindings follow its current step.
     */
    private static void stepPreviousAction(
            ImportConflictPane icpane, ActionEvent evt) {
        icpane.stepPrevious();
    }

    /**
     * Moves the conflict pane one step forward.
     */
    private static void stepNextAction(
            ImportConflictPane icpane, ActionEvent evt) {
        icpane.stepNext();
    }

    /*
     * Save all the data and close stage.
     */
    private static void saveImportConflictAndClose(
            final ImportConflictPane pane, final OkCancelListener listener,
            String strStageUID, ActionEvent evt) {
        // Save the pane.
        pane.save();
        // Marked as saved before closing, so hiding reports only the OK given below.
        pane.setUserData(true); // Save is done.
        // Notify listener.
        if (listener != null) {
            listener.ocResult(OkCancelListener.BUTTON.OK,
                    pane.getOriginalDataModel());
        }
        // Close the 'stage'.
        Stage stageC = StageUtil.getStage(strStageUID, false, null);
        if (stageC != null) {
            // Closing the stage causes the event handler to be called.
            stageC.close();
        }
    }

    /**
     * Adds the style class again each time; setting the same node twice gives it the class twice.
     */
    private static void addTitledContentStyle(
            ObservableValue observable, Node oldNode, Node newNode) {
        if (newNode != null) {
            // CSS style data
            newNode.getStyleClass().add("titled-content");
        }
    }

    /*
     * Keyboard support.
     */
    private static void syncAltKeyState(KeyEvent ke) {
        // Make the changes to ALT properties.
        KeyboardUtil.keyALTPressedProperty().set(ke.isAltDown());
    }

    /**
     * The layout model must be a CorbitLayoutFTPActionConnectionModel, or the implicit cast throws
     * ClassCastException.
     */
    private static void setFtpActionConnectionPrompt(
            CorbitLayoutFTPActionConnection conn,
            ObservableValue o, String old, String newPrompt) {
        // Set the model data equal to UI data.
        conn.getLayoutModel()
                .setServerAddressPrompt(newPrompt);
    }

    private static void setFtpActionConnectionText(
            CorbitLayoutFTPActionConnection conn,
            ObservableValue o, String old, String newText) {
        // Set the model data equal to UI data.
        conn.getLayoutModel()
                .setServerAddressText(newText);
    }

    /**
     * The layout model must be a CorbitLayoutFTPSourceConnectionModel, or the implicit cast throws
     * ClassCastException.
     */
    private static void setFtpSourceConnectionPrompt(
            CorbitLayoutFTPSourceConnection conn,
            ObservableValue o, String old, String newPrompt) {
        // Set the model data equal to UI data.
        conn.getLayoutModel()
                .setServerAddressPrompt(newPrompt);
    }

    private static void setFtpSourceConnectionText(
            CorbitLayoutFTPSourceConnection conn,
            ObservableValue o, String old, String newText) {
        // Set the model data equal to UI data.
        conn.getLayoutModel()
                .setServerAddressText(newText);
    }

    private static void setBrowseFolderFieldPrompt(
            CorbitLayoutMacroBrowseFolderTextField tf,
            ObservableValue o, String old, String newPrompt) {
        // Set the model data equal to UI data.
        tf.getLayoutModel().setPromptText(newPrompt);
    }

    private static void setBrowseFolderFieldText(
            CorbitLayoutMacroBrowseFolderTextField tf,
            ObservableValue o, String old, String newText) {
        // Set the model data equal to UI data.
        tf.getLayoutModel().setText(newText);
    }

    private static void setMacroFieldPrompt(
            CorbitLayoutMacroTextField ctf,
            ObservableValue o, String old, String newPrompt) {
        // Set the model data equal to UI data.
        ctf.getLayoutModel().setPromptText(newPrompt);
    }

    private static void setMacroFieldText(
            CorbitLayoutMacroTextField ctf,
            ObservableValue o, String oldtext, String newtext) {
        // Set the model data equal to UI data.
        ctf.getLayoutModel().setText(newtext);
    }

    private static void setTextAreaPrompt(CorbitLayoutTextArea clta,
            ObservableValue o, String old, String newPrompt) {
        // Set the model data equal to UI data.
        clta.getLayoutModel().setPromptText(newPrompt);
    }

    private static void setTextAreaText(CorbitLayoutTextArea clta,
            ObservableValue o, String old, String newtext) {
        // Set the model data equal to UI data.
        clta.getLayoutModel().setText(newtext);
    }

    private static void setTextFieldPrompt(CorbitLayoutTextField ctf,
            ObservableValue o, String old, String newPrompt) {
        // Set the model data equal to UI data.
        ctf.getLayoutModel().setPromptText(newPrompt);
    }

    private static void setTextFieldText(CorbitLayoutTextField ctf,
            ObservableValue o, String oldtext, String newtext) {
        // Set the model data equal to UI data.
        ctf.getLayoutModel().setText(newtext);
    }

    private static void setToggleSwitchSelected(
            CorbitLayoutToggleSwitch clts,
            ObservableValue o, Boolean oldSwitchOn, Boolean newSwitchOn) {
        // Set the model data equal to UI data.
        clts.getLayoutModel()
                .setSelected(newSwitchOn);
    }

    private static void setToggleSwitchText(CorbitLayoutToggleSwitch clts,
            ObservableValue o, String oldSwitchText, String newSwitchText) {
        // Set the model data equal to UI data.
        clts.getLayoutModel()
                .setText(newSwitchText);
    }

    // Mark the button as compulsory while the value is false.
    private static void updateCompulsoryDecoration(
            Button propertyButton,
            ObservableValue o, Boolean oldV, Boolean newV) {

        // Runs later on the JavaFX thread, so the decoration changes outside the current property
        // event.
        Platform.runLater(() -> {
            // false means the pane cannot save. The contains check keeps the shared decoration
            // from being added twice.
            if (newV == false) {
                if (Decorator.getDecorations(propertyButton) == null ||
                        !Decorator.getDecorations(propertyButton)
                        .contains(getDecorationCompulsory())) {
                    // A required property.
                    Decorator.addDecoration(propertyButton,
                            getDecorationCompulsory());
                }
            } else {
                // Removed only when present, once saving becomes possible.
                if (Decorator.getDecorations(propertyButton) != null
                        && Decorator.getDecorations(propertyButton)
                        .contains(getDecorationCompulsory())) {
                    Decorator.removeDecoration(propertyButton,
                            getDecorationCompulsory());
                }
            }
        });
    }

    // Mark the button as compulsory while the value is false.
    private static void updateCompulsoryDecorationForImport(
            final Button propertyButton,
            ObservableValue o, Boolean oldV, Boolean newV) {

        // Same logic as the setup Save button, applied to the import Save button.
        Platform.runLater(() -> {
            if (newV == false) {
                if (Decorator.getDecorations(propertyButton) == null ||
                        !Decorator.getDecorations(propertyButton)
                        .contains(getDecorationCompulsory())) {
                    // A required property.
                    Decorator.addDecoration(propertyButton,
                            getDecorationCompulsory());
                }
            } else {
                if (Decorator.getDecorations(propertyButton) != null
                        && Decorator.getDecorations(propertyButton)
                        .contains(getDecorationCompulsory())) {
                    Decorator.removeDecoration(propertyButton,
                            getDecorationCompulsory());
                }
            }
        });
    }

    private static void onUserModelChanged(ObservableValue o,
            CorbitUserModel oldUser, CorbitUserModel newUser) {
        // READ users get an information notice on the JavaFX thread.
        if (newUser != null && newUser.getRole() == CorbitUserRole.READ) {
            Platform.runLater(() -> {
                AlertUtil.notification("", TextUtil.get("dialogTextReadOnlyUser")).showInformation();
            });
        }
        // Read-only without a user or with the READ role.
        readOnlyProperty().set(
                newUser == null || newUser.getRole() == CorbitUserRole.READ);
    }

    // Attach the cancel notification once the setup pane's window is set.
    private static void onSetupSceneWindowChanged(
            final ASetupPane ssp, final OkCancelListener ocl,
            ObservableValue o, Window oldW, Window newW) {
        // Each new window gets its own hiding handler. The handler reports CANCEL unless the pane
        // was saved.
        newW.setOnHiding(e -> {
            // Window is hiding
            onSetupWindowHiding(ssp, ocl, e);
        });
    }
    private static void onSetupSceneWindowHiding(
            final ASetupPane ssp, final OkCancelListener ocl, WindowEvent e) {
        // Only Boolean.TRUE counts as saved; any other user data, null included, reports CANCEL.
        if (!Boolean.TRUE.equals(ssp.getUserData())) {
            // Notify listener the setup is cancelled.
            ocl.ocResult(OkCancelListener.BUTTON.CANCEL, null);
        }
    }

    // Attach the cancel notification once the conflict pane's window is set.
    private static void onImportSceneWindowChanged(
            final ImportConflictPane ssp, final OkCancelListener ocl,
            ObservableValue o, Window oldW, Window newW) {
        // Same as for setup panes, using the conflict pane's saved flag.
        newW.setOnHiding(e -> {
            // Window is hiding
            onImportWindowHiding(ssp, ocl, e);
        });
    }
    private static void onImportSceneWindowHiding(
            final ImportConflictPane ssp, final OkCancelListener ocl, WindowEvent e) {
        // Reports CANCEL unless the conflict pane was saved.
        if (!Boolean.TRUE.equals(ssp.getUserData())) {
            // Notify listener the setup is cancelled.
            ocl.ocResult(OkCancelListener.BUTTON.CANCEL, null);
        }
    }

    // Notify cancel when the window hides without a save.
    private static void onSetupWindowHiding(
            ASetupPane setuppane, OkCancelListener ocl, WindowEvent e) {
        // Same saved check, reached through a window that was attached later.
        if (!Boolean.TRUE.equals(setuppane.getUserData())) {
            // Notify listener the setup is cancelled.
            ocl.ocResult(OkCancelListener.BUTTON.CANCEL, null);
        }
    }

    // Notify cancel when the window hides without a save.
    private static void onImportWindowHiding(
            ImportConflictPane icpane, OkCancelListener ocl, WindowEvent e) {
        // Same saved check for conflict panes attached later.
        if (!Boolean.TRUE.equals(icpane.getUserData())) {
            // Notify listener the setup is cancelled.
            ocl.ocResult(OkCancelListener.BUTTON.CANCEL, null);
        }
    }
}

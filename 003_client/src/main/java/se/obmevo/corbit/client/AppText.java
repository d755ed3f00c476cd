package se.obmevo.corbit.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.ListResourceBundle;
import java.util.Map;

/**
 * Resource bundle whose table is built once per instance from the map that initTexts fills.
 * Lookups go through the standard ResourceBundle methods, such as getString, using the key
 * constants below.
 */
public class AppText extends ListResourceBundle
{
   /**
    * One row per entry. Column 0 holds the key and column 1 holds its value. It is assigned only
    * in the constructor and handed to ListResourceBundle unchanged.
    */
   private final Object[][] mrgrgContent;
   /**
    * Lookups match the string value exactly and are case-sensitive, not the constant name. A
    * constant can be renamed freely, but changing its string breaks lookups unless the table uses
    * the same key.
    */
   public static final String ROUTING_FOLDER = "routingFolder";
   public static final String RUNNING = "running";
   public static final String SAFETY_LOCAL_FOLDER = "safetyLocalFolder";
   public static final String SAFETY_MARGIN_PROMPT = "safetyMarginPrompt";
   public static final String SAVE = "save";
   public static final String SCAN = "scan";
   public static final String SCAN_AT_ACTIVATION = "scanAtActivation";
   public static final String SCAN_SETUP = "scanSetup";
   public static final String SCAN_SUBFOLDERS = "scanSubfolders";
   public static final String SCHEDULE = "schedule";
   public static final String SCHEDULE_RESTRICTION_DAY_OF_MONTH = "scheduleRestrictionDayOfMonth";
   public static final String SCHEDULE_RESTRICTION_DAY_OF_WEEK = "scheduleRestrictionDayOfWeek";
   public static final String SCHEDULE_RESTRICTION_HOUR_OF_DAY = "scheduleRestrictionHourOfDay";
   public static final String SCHEDULE_RESTRICTION_MONTH_OF_YEAR = "scheduleRestrictionMonthOfYear";
   public static final String SEARCH = "search";
   public static final String SECOND_S = "second_s";
   public static final String SELECT_FILE = "selectFile";
   public static final String SELECT_FOLDER = "selectFolder";
   public static final String SELECT_OPERATOR = "selectOperator";
   public static final String SELECT_PROFILE = "selectProfile";
   public static final String SEND = "send";
   public static final String SEND_EMAIL = "sendEmail";
   public static final String SEND_TEST_EMAIL = "sendTestEmail";
   public static final String SEND_TEST_EMAIL_FAILED = "sendTestEmailFailed";
   public static final String SEND_TEST_EMAIL_SUCCESS = "sendTestEmailSuccess";
   public static final String SEPARATE_SETUP_BASED_ON_IMAGE_ORIENATION = "separateSetupBasedOnImageOrientation";
   public static final String SERVER = "server";
   public static final String SERVER_ADDRESS = "serverAddress";
   public static final String SERVER_BROADCAST = "serverBroadcast";
   public static final String SERVER_CONFIGURATION = "serverConfiguration";
   /**
    * Dots in a key have no special meaning to ListResourceBundle. "serverConfig.broadcast" is one
    * flat key, not a child of "serverConfig".
    */
   public static final String SERVER_CONFIG_BROADCAST = "serverConfig.broadcast";
   public static final String SERVER_CONFIG_CONNECTION = "serverConfig.connection";
   public static final String SERVER_CONFIG_FOLDERS = "serverConfig.folders";
   public static final String SERVER_CONFIG_LOG = "serverConfig.log";
   public static final String SERVER_CONFIG_SYSTEM_BACKUP = "serverConfig.systemBackup";
   public static final String SERVER_CONNECTION = "serverConnection";
   public static final String SERVER_CONNECTION_CLOSED = "serverConnectionClosed";
   public static final String SERVER_CONNECTION_CONNECTED = "serverConnectionConnected";
   public static final String SERVER_CONNECTION_CONNECTING = "serverConnectionConnecting";
   public static final String SERVER_CONNECTION_ERROR = "serverConnectionError";
   public static final String SERVER_CONNECTION_SERVER_STARTING_UP = "serverConnectionServerStartingUp";
   public static final String SERVER_INFORMATION = "serverInformation";
   public static final String SERVER_PING_ERROR = "serverPingError";
   public static final String SERVER_PING_OK = "serverPingOK";
   public static final String SERVER_PROMPT = "serverPrompt";
   public static final String SERVER_QUICK_LIST = "serverQuickList";
   public static final String SERVER_RESTART_REQUIRED = "serverRestartRequired";
   public static final String SERVER_UPTIME = "serverUptime";
   public static final String SERVER_VERSION = "serverVersion";
   public static final String SET_AUTO_ACTIVATE = "setAutoActivate";
   public static final String SET_AUTO_ACTIVATE_AND_START = "setAutoActivateAndStart";
   public static final String SET_AUTO_ACTIVATE_AND_START_ON_ALL = "setAutoActivateAndStartOnAll";
   public static final String SET_AUTO_ACTIVATE_ON_ALL = "setAutoActivateOnAll";
   public static final String SET_DEFAULT_PORT = "setDefaultPort";
   public static final String SET_DEFAULT_VALUE_X = "setDefaultValueX";
   public static final String SET_NEW_MODIFICATION_TIME = "setNewModificationTime";
   public static final String SETUP = "setup";
   public static final String SFTP = "sftp";
   public static final String SHORT_DAY_FRI = "shortDayFri";
   public static final String SHORT_DAY_MON = "shortDayMon";
   public static final String SHORT_DAY_SAT = "shortDaySat";
   public static final String SHORT_DAY_SUN = "shortDaySun";
   public static final String SHORT_DAY_THU = "shortDayThu";
   public static final String SHORT_DAY_TUE = "shortDayTue";
   public static final String SHORT_DAY_WED = "shortDayWed";
   public static final String SHORT_MONTH_APRIL = "shortMonthApril";
   public static final String SHORT_MONTH_AUGUST = "shortMonthAugust";
   public static final String SHORT_MONTH_DECEMBER = "shortMonthDecember";
   public static final String SHORT_MONTH_FEB = "shortMonthFebruary";
   public static final String SHORT_MONTH_JAN = "shortMonthJanuary";
   public static final String SHORT_MONTH_JULY = "shortMonthJuly";
   public static final String SHORT_MONTH_JUNE = "shortMonthJune";
   public static final String SHORT_MONTH_MARS = "shortMonthMars";
   public static final String SHORT_MONTH_MAY = "shortMonthMay";
   public static final String SHORT_MONTH_NOVEMBER = "shortMonthNovember";
   public static final String SHORT_MONTH_OCTOBER = "shortMonthOctober";
   public static final String SHORT_MONTH_SEPTEMBER = "shortMonthSeptember";
   public static final String SHOW_ACTIVITY_DETAILS = "showActivityDetails";
   public static final String SHOW_COLOURED_TIMES = "showColouredTimes";
   public static final String SHOW_ERROR_HANDLING = "showErrorHandling";
   public static final String SHOW_IGNORED_ITEMS = "showIgnoredItems";
   public static final String SHOW_IMPORT_ITEM = "showImportItem";
   public static final String SHOW_LOCAL_ITEM = "showLocalItem";
   public static final String SHOWS_X_OF_X_ITEMS = "showsXOfXItems";
   public static final String SIZE = "size";
   public static final String SIZE_AND_RESOLUTION = "sizeAndResolution";
   public static final String SMTP = "smtp";
   public static final String SMTP_FROM_EMAIL = "smtpFromEmail";
   public static final String SMTP_FROM_NAME = "smtpFromName";
   public static final String SMTP_SERVER_PROMPT = "smtpServerPrompt";
   public static final String SMTP_SETUP = "smtpSetup";
   public static final String SMTP_SSL = "smtpSSL";
   public static final String SMTP_TEST_ERROR = "smtpTestError";
   public static final String SMTP_TEST_OK = "smtpTestOK";
   public static final String SMTP_TLS = "smtpTLS";
   public static final String SORTING = "sorting";
   public static final String SOURCE = "source";
   public static final String SOURCE_COUNT = "sourceCount";
   public static final String SOURCE_FOLDER_PROMPT = "sourceFolderPrompt";
   public static final String SOURCES = "sources";
   public static final String SOURCE_SETUP = "sourceSetup";
   public static final String SOURCE_TYPE_EMAIL = "sourceType-email";
   public static final String SOURCE_TYPE_FOLDER = "sourceType-folder";
   public static final String SOURCE_TYPE_FTP = "sourceType-FTP";
   public static final String SOURCE_TYPE_MULTI_FOLDER = "sourceType-multiFolder";
   public static final String SOURCE_TYPE_PORTFOLIO_CATALOG = "sourceType-portfolioCatalog";
   public static final String SOURCE_TYPE_TIMER = "sourceType-timer";
   public static final String SPACING_X = "spacingX";
   public static final String SPACING_Y = "spacingY";
   public static final String SPLIT_PDF_TO = "splitPDFTo";
   public static final String SSL = "ssl";
   public static final String STANDARD_SETUP = "standardSetup";
   public static final String START = "start";
   public static final String STARTING_IN_X_SECONDS = "startingIn_X_seconds";
   public static final String START_WORKFLOW = "startWorkflow";
   public static final String STATE_RUNNING = "stateRunning";
   public static final String STATE_STARTING = "stateStaring";
   public static final String STATE_STOPPING = "stateStopping";
   public static final String STATE_STOPPED = "stateStopped";
   public static final String STATUS = "status";
   public static final String STATUS_CONNECTING_TO_SERVER = "statusConnectingToServer";
   public static final String STATUS_CONNECTION_ERROR = "statusConnectionError";
   public static final String STATUS_CONNECTION_OK = "statusConnectionOk";
   public static final String STOPPED = "stopped";
   public static final String STOPPING = "stopping";
   public static final String STOP_WORKFLOW = "stopWorkflow";
   public static final String STRING_COMPARE_CONTAINS = "stringCompareContains";
   public static final String STRING_COMPARE_EQUALS = "stringCompareEquals";
   public static final String STRING_COMPARE_HAS_VALUE = "stringCompareHasValue";
   public static final String STRING_COMPARE_RANGE = "stringCompareRange";
   public static final String SUSPENDED = "suspended";
   public static final String SUSPENSION_TIMEOUT = "suspensionTimeout";
   public static final String SYSTEM_BACKUP_CLEANUP_DAYS = "systemBackupCleanupDays";
   public static final String SYSTEM_BACKUP_TIME = "systemBackupTime";
   public static final String SYSTEM_BUCKET = "systemBucket";
   public static final String SYSTEM_BUCKETS = "systemBuckets";
   public static final String TASK = "task";
   public static final String TEXT_ENCODING = "textEncoding";
   public static final String TIME_COMPARE_LESS_THAN = "timeCompareLessThan";
   public static final String TIME_COMPARE_MORE_THAN = "timeCompareMoreThan";
   public static final String TIME_FROM = "timeFrom";
   public static final String TIMEOUT = "timeout";
   public static final String TIME_TO = "timeTo";
   public static final String TIME_UNIT_DAY = "timeUnitDay";
   public static final String TIME_UNIT_HOUR = "timeUnitHour";
   public static final String TIME_UNIT_MINUTE = "timeUnitMinute";
   public static final String TIME_UNIT_SECOND = "timeUnitSecond";
   public static final String TODAY = "today";
   public static final String TOOLTIP_ACTION_CONNECTOR_PASSON = "tooltip.actionConnector.passon";
   public static final String TOOLTIP_FILTER_CONNECTOR_NO_PASS = "tooltip.filterConnector.noPass";
   public static final String TOOLTIP_FILTER_CONNECTOR_PASS = "tooltip.filterConnector.pass";
   public static final String TOOLTIP_FILTER_CONNECTOR_PASSON = "tooltip.filterConnector.passon";
   public static final String TOOLTIP_MOVE_DOWN = "tooltip.moveDown";
   public static final String TOOLTIP_MOVE_UP = "tooltip.moveUp";
   public static final String TOOLTIP_SERVER_RESTART_REQUIRED = "tooltip.serverRestartRequired";
   public static final String TOOLTIP_WAIT_CONDITION_NOT_OK = "tooltip.waitConditionNotOk";
   public static final String TOOLTIP_WAIT_CONDITION_OK = "tooltip.waitConditionOk";
   public static final String TOOLTIP_WARNING_WORKFLOW_MAP_MULTIPLE_VIID = "tooltip.warning.workflowMapMultipleVIID";
   public static final String TOOLTIP_WARNING_WORKFLOW_MAP_OLD_SETUP = "tooltip.warning.workflowMapOldSetup";
   public static final String TOOLTIP_WARNING_WORKFLOW_PREFERRED_AUTO_ACTIVATE = "tooltip.warning.workflowPreferredAutoActivate";
   /**
    * Parentheses are ordinary characters here. The "(1)" and "(n)" keys are separate entries and
    * are looked up only by their full strings.
    */
   public static final String TOOLTIP_WARNING_WORKFLOW_1_PREFERRED_AUTO_ACTIVATE = "tooltip.warning.workflow(1)PreferredAutoActivate";
   public static final String TOOLTIP_WARNING_WORKFLOW_N_PREFERRED_AUTO_ACTIVATE = "tooltip.warning.workflow(n)PreferredAutoActivate";
   public static final String TRANSPARENT = "transparent";
   public static final String TYPE = "type";
   public static final String UNIT_AFTER_X_SUSPENSIONS = "unitAfterXSuspensions";
   public static final String UNIT_MM = "unitMillimeter";
   public static final String UNIT_PIXELS = "unitPixels";
   public static final String UNIT_PPI = "unitPPI";
   public static final String UNTITLED_WORKFLOW = "untitledWorkflow";
   public static final String UNZIP_TO = "unzipTo";
   public static final String UPDATE = "update";
   /**
    * "URI" and a lowercase "uri" would be two different keys, because matching is exact.
    */
   public static final String URI = "URI";
   public static final String USE = "use";
   public static final String USE_ALL = "useAll";
   public static final String USE_CACHE = "useCache";
   public static final String USER_ACCOUNT = "userAccount";
   public static final String USER = "user";
   public static final String USER_GUIDE = "userGuide";
   public static final String USER_ROLE = "userRole";
   public static final String USER_ROLE_ADMIN = "userRole-admin";
   public static final String USER_ROLE_READ = "userRole-read";
   public static final String USERS = "users";
   public static final String USER_SETUP = "userSetup";
   public static final String USE_TLS = "useTLS";
   public static final String VALUE = "value";
   public static final String VERSION = "version";
   public static final String WARNING_LOG_LEVEL = "warning-logLevel";
   public static final String WARNING_RESTORE_CONSEQUENCES = "warning-restoreConsequences";
   public static final String WEEK_S = "week_s";
   public static final String WHEN = "when";
   public static final String WIDTH = "width";
   public static final String WITH = "with";
   public static final String WIZARD = "wizard";
   public static final String WORKFLOW = "workflow";
   public static final String WORKFLOW_ACTIVITY_LOG_CLEANUP_DAYS = "workflowActivityLogCleanupDays";
   public static final String WORKFLOW_BUCKET = "workflowBucket";
   public static final String WORKFLOW_BUCKETS = "workflowBuckets";
   public static final String WORKFLOW_COMPONENT = "workflowComponent";
   public static final String WORKFLOW_COMPONENTS = "workflowComponents";
   public static final String WORKFLOW_RUNTIME_ERROR_AFTER_X_SUSPENSIONS = "workflowRuntimeError-afterXSuspensions";
   public static final String WORKFLOW_RUNTIME_ERROR_CONNECTION_FAILED = "workflowRuntimeError-connectionFailed";
   public static final String WORKFLOW_RUNTIME_ERROR_DESTINATION_NOT_ACCESSIBLE = "workflowRuntimeError-destinationNotAccessible";
   public static final String WORKFLOW_RUNTIME_ERROR_DESTINATION_NOT_FOUND = "workflowRuntimeError-destinationNotFound";
   public static final String WORKFLOW_RUNTIME_ERROR_FORMAT = "workflowRuntimeError-format";
   public static final String WORKFLOW_RUNTIME_ERROR_IMAGE_SIZE = "workflowRuntimeError-imageSize";
   public static final String WORKFLOW_RUNTIME_ERROR_ITEM_NOT_READY_IN_SOURCE = "workflowRuntimeError-itemNotReadyInSource";
   public static final String WORKFLOW_RUNTIME_ERROR_SOURCE_NOT_ACCESSIBLE = "workflowRuntimeError-sourceNotAccessible";
   public static final String WORKFLOW_RUNTIME_ERROR_SOURCE_NOT_FOUND = "workflowRuntimeError-sourceNotFound";
   public static final String WORKFLOW_RUNTIME_ERROR_TIMEOUT = "workflowRuntimeError-timeout";
   public static final String WORKFLOW_RUNTIME_ERROR_UNKNOWN_ERROR = "workflowRuntimeError-unknown";
   public static final String WORKFLOWS = "workflows";
   public static final String WORKFLOW_SETUP = "workflowSetup";
   public static final String WRITE_TEXT_FILE = "writeTextFile";
   public static final String XMP = "XMP";
   public static final String XMP_EDIT_OPTION = "XMPEditOption";
   public static final String XMP_SETUP = "XMPSetup";
   public static final String XMP_SETUP_NAMESPACE = "XMPSetupNamespace";
   public static final String XMP_SETUP_NAMESPACE_HUMAN = "XMPSetupNamespaceHuman";
   public static final String XMP_SETUP_NAMESPACE_PREFIX = "XMPSetupNamespacePrefix";
   public static final String XMP_SETUP_NAMESPACE_URI = "XMPSetupNamespaceURI";
   public static final String XMP_SETUP_PROPERTY = "XMPSetupProperty";
   public static final String XMP_SETUP_PROPERTY_HUMAN = "XMPSetupPropertyHuman";
   public static final String XMP_SETUP_PROPERTY_NAME = "XMPSetupPropertyName";
   public static final String XMP_SETUP_VALUE = "XMPSetupValue";
   public static final String XMP_SETUP_VALUE_TYPE = "XMPSetupValueType";
   public static final String XMP_VALUE_TYPE_BAG = "XMPValueType-bag";
   public static final String XMP_VALUE_TYPE_BOOLEAN = "XMPValueType-boolean";
   public static final String XMP_VALUE_TYPE_CI_STRING = "XMPValueType-ci-string";
   public static final String XMP_VALUE_TYPE_DATE = "XMPValueType-date";
   public static final String XMP_VALUE_TYPE_INT = "XMPValueType-int";
   public static final String XMP_VALUE_TYPE_LANGUAGE = "XMPValueType-language";
   public static final String XMP_VALUE_TYPE_REAL = "XMPValueType-real";
   public static final String XMP_VALUE_TYPE_SEQ_DATE = "XMPValueType-seqDate";
   public static final String XMP_VALUE_TYPE_SEQ_STRING = "XMPValueType-seqString";
   public static final String XMP_VALUE_TYPE_STRING = "XMPValueType-string";
   public static final String X_SOURCES_ADDED = "xSourcesAdded";
   public static final String ZIP_TO = "zipTo";

   public AppText()
   {
      // Entries are gathered in a map first, so the array can hold no duplicate keys. If the same
      // key is stored twice, only the value the map kept for it reaches the bundle.
      Map<String, Object> texts = new HashMap<String, Object>();
      Iterator<String> keys = null;
      String key = null;
      Object value = null;
      int index = 0;

      // Whatever this call leaves in the map becomes the whole bundle. If it adds nothing, the
      // table has zero rows, and every getString call on this bundle throws
      // MissingResourceException unless a parent bundle supplies the key.
      initTexts(texts);

      // The iterator is taken after the map is filled, and the map is not modified while the loop
      // runs. Changing the map after this point would desynchronise the row count from the number
      // of rows written.
      keys = texts.keySet().iterator();
      // Rows are sized from the map before copying, so the loop must write exactly size() rows.
      // With three entries, the array is 3 by 2, index runs 0, 1, 2 and ends at 3. A row left
      // unwritten would stay {null, null}.
      mrgrgContent = new Object[texts.size()][2];

      // Row order follows HashMap iteration order, not the order in which entries were added.
      // ListResourceBundle builds its own lookup from the rows, so nothing depends on this order.
      while(keys.hasNext())
      {
         key = keys.next();
         // HashMap accepts null values, but ListResourceBundle rejects a null key or value with a
         // NullPointerException when it builds its lookup on first access. Every entry therefore
         // needs a non-null value.
         value = texts.get(key);

         mrgrgContent[index][0] = key;
         // The post-increment moves index to the next row only after the value is stored, so key
         // and value always land in the same row.
         mrgrgContent[index++][1] = value;
      }//end of while(keys.hasNext())

      texts = null;
      keys = null;
      key = null;
      value = null;

   }//end of public AppText()

   /**
    * ListResourceBundle calls this when it first needs its lookup and reads the rows into its own
    * table. It returns the field's array itself, not a copy.
    */
   @Override
   protected Object[][] getContents()
   {
      return mrgrgContent;
   }//end of protected Object[][] getContents()

}//end of public class AppText extends ListResourceBundle

/*
 * Turns the client's English texts into a ListResourceBundle. The constructor lets initTexts fill
 * a HashMap, copies each map entry into one row of a two-column array, and getContents hands that
 * array to ListResourceBundle, which then finds keys by exact match. Callers reach a text by its
 * key, either through the string constants or by building a key at run time, as with "comparison-"
 * plus a Comparison value. Many texts carry numbered slots such as %1%; nothing in this class
 * fills them, so the caller replaces them after the lookup.
 */
package se.obmevo.corbit.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.ListResourceBundle;
import java.util.Map;
import se.obmevo.corbit.common.Comparison;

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
   /**
    * RUNNING and STATE_RUNNING are separate keys with separate texts: this one reads "Active",
    * STATE_RUNNING reads "On". Picking the other constant changes the label shown, not whether the
    * lookup succeeds.
    */
   public static final String RUNNING = "running";
   public static final String SAFETY_LOCAL_FOLDER = "safetyLocalFolder";
   public static final String SAFETY_MARGIN_PROMPT = "safetyMarginPrompt";
   /**
    * Short keys such as "save", "scan" and "search" hold one-word button and label texts; the put
    * for each uses the same lowercase string.
    */
   public static final String SAVE = "save";
   public static final String SCAN = "scan";
   /**
    * SCAN_AT_ACTIVATION, SCAN_SETUP and SCAN_SUBFOLDERS are independent keys that share the "scan"
    * prefix; a lookup of "scan" alone returns only "Scan", never one of these.
    */
   public static final String SCAN_AT_ACTIVATION = "scanAtActivation";
   public static final String SCAN_SETUP = "scanSetup";
   public static final String SCAN_SUBFOLDERS = "scanSubfolders";
   public static final String SCHEDULE = "schedule";
   /**
    * The four schedule restriction keys lead to labels for day of month, day of week, hour of day
    * and month of year; the hour key's text reads "Time of day".
    */
   public static final String SCHEDULE_RESTRICTION_DAY_OF_MONTH = "scheduleRestrictionDayOfMonth";
   public static final String SCHEDULE_RESTRICTION_DAY_OF_WEEK = "scheduleRestrictionDayOfWeek";
   public static final String SCHEDULE_RESTRICTION_HOUR_OF_DAY = "scheduleRestrictionHourOfDay";
   public static final String SCHEDULE_RESTRICTION_MONTH_OF_YEAR = "scheduleRestrictionMonthOfYear";
   public static final String SEARCH = "search";
   /**
    * The underscore belongs to the key, and "second_s" reads "second(s)". The same text is also
    * stored under TIME_UNIT_SECOND's key, so two constants reach equal strings through two
    * different entries.
    */
   public static final String SECOND_S = "second_s";
   /**
    * SELECT_FILE and SELECT_FOLDER lead to plain labels without slots, so nothing is substituted
    * into them.
    */
   public static final String SELECT_FILE = "selectFile";
   public static final String SELECT_FOLDER = "selectFolder";
   public static final String SELECT_OPERATOR = "selectOperator";
   public static final String SELECT_PROFILE = "selectProfile";
   /**
    * SEND, SEND_EMAIL and the three SEND_TEST_EMAIL keys are separate entries; the failure and
    * success texts are plain sentences without slots.
    */
   public static final String SEND = "send";
   public static final String SEND_EMAIL = "sendEmail";
   public static final String SEND_TEST_EMAIL = "sendTestEmail";
   public static final String SEND_TEST_EMAIL_FAILED = "sendTestEmailFailed";
   public static final String SEND_TEST_EMAIL_SUCCESS = "sendTestEmailSuccess";
   public static final String SEPARATE_SETUP_BASED_ON_IMAGE_ORIENATION = "separateSetupBasedOnImageOrientation";
   /**
    * SERVER reads "Server" and SERVER_ADDRESS "Server address"; SERVER_PROMPT leads to a longer
    * hint text that includes sample values.
    */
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
   /**
    * The five serverConnection keys after SERVER_CONNECTION hold the states of the broadcast
    * connection: closed, connected, connecting, error and server starting up.
    */
   public static final String SERVER_CONNECTION_CLOSED = "serverConnectionClosed";
   public static final String SERVER_CONNECTION_CONNECTED = "serverConnectionConnected";
   public static final String SERVER_CONNECTION_CONNECTING = "serverConnectionConnecting";
   public static final String SERVER_CONNECTION_ERROR = "serverConnectionError";
   public static final String SERVER_CONNECTION_SERVER_STARTING_UP = "serverConnectionServerStartingUp";
   public static final String SERVER_INFORMATION = "serverInformation";
   /**
    * Both ping texts contain a \n, so each spans two lines wherever it is shown.
    */
   public static final String SERVER_PING_ERROR = "serverPingError";
   public static final String SERVER_PING_OK = "serverPingOK";
   public static final String SERVER_PROMPT = "serverPrompt";
   public static final String SERVER_QUICK_LIST = "serverQuickList";
   public static final String SERVER_RESTART_REQUIRED = "serverRestartRequired";
   public static final String SERVER_UPTIME = "serverUptime";
   public static final String SERVER_VERSION = "serverVersion";
   /**
    * The four auto-activate keys form two pairs; the "OnAll" key of each pair adds "on all" to the
    * end of the same sentence, so SET_AUTO_ACTIVATE_ON_ALL ends in "...keep workflow not started
    * on all".
    */
   public static final String SET_AUTO_ACTIVATE = "setAutoActivate";
   public static final String SET_AUTO_ACTIVATE_AND_START = "setAutoActivateAndStart";
   public static final String SET_AUTO_ACTIVATE_AND_START_ON_ALL = "setAutoActivateAndStartOnAll";
   public static final String SET_AUTO_ACTIVATE_ON_ALL = "setAutoActivateOnAll";
   public static final String SET_DEFAULT_PORT = "setDefaultPort";
   /**
    * Its text has one slot: with 21 filled in, "Set default value: %1%" reads "Set default value:
    * 21".
    */
   public static final String SET_DEFAULT_VALUE_X = "setDefaultValueX";
   public static final String SET_NEW_MODIFICATION_TIME = "setNewModificationTime";
   public static final String SETUP = "setup";
   /**
    * SFTP leads to "FTP over SSH (SFTP)"; the plain FTP and FTPS labels sit under the lowercase
    * keys "ftp" and "ftps".
    */
   public static final String SFTP = "sftp";
   /**
    * The day constants are sorted by name, from Fri to Wed, not in week order; a caller that needs
    * Monday first has to order them itself.
    */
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
   /**
    * The names of the January and February constants are shortened, but their strings spell out
    * the month, so SHORT_MONTH_FEB is "shortMonthFebruary" and the lookup uses that full string.
    */
   public static final String SHORT_MONTH_FEB = "shortMonthFebruary";
   public static final String SHORT_MONTH_JAN = "shortMonthJanuary";
   public static final String SHORT_MONTH_JULY = "shortMonthJuly";
   public static final String SHORT_MONTH_JUNE = "shortMonthJune";
   public static final String SHORT_MONTH_MARS = "shortMonthMars";
   public static final String SHORT_MONTH_MAY = "shortMonthMay";
   public static final String SHORT_MONTH_NOVEMBER = "shortMonthNovember";
   public static final String SHORT_MONTH_OCTOBER = "shortMonthOctober";
   public static final String SHORT_MONTH_SEPTEMBER = "shortMonthSeptember";
   /**
    * The six SHOW_ keys before SHOWS_X_OF_X_ITEMS lead to toggle labels that each begin with
    * "Show"; SHOWS_X_OF_X_ITEMS itself is a counter text with two slots.
    */
   public static final String SHOW_ACTIVITY_DETAILS = "showActivityDetails";
   public static final String SHOW_COLOURED_TIMES = "showColouredTimes";
   public static final String SHOW_ERROR_HANDLING = "showErrorHandling";
   public static final String SHOW_IGNORED_ITEMS = "showIgnoredItems";
   public static final String SHOW_IMPORT_ITEM = "showImportItem";
   public static final String SHOW_LOCAL_ITEM = "showLocalItem";
   public static final String SHOWS_X_OF_X_ITEMS = "showsXOfXItems";
   /**
    * SIZE reads "Size"; SIZE_AND_RESOLUTION is a separate entry, so editing one text leaves the
    * other as it is.
    */
   public static final String SIZE = "size";
   public static final String SIZE_AND_RESOLUTION = "sizeAndResolution";
   /**
    * SMTP_SSL and SMTP_TLS name the two secured variants; USE_TLS further down is a separate label
    * that reads "Use TLS".
    */
   public static final String SMTP = "smtp";
   public static final String SMTP_FROM_EMAIL = "smtpFromEmail";
   public static final String SMTP_FROM_NAME = "smtpFromName";
   public static final String SMTP_SERVER_PROMPT = "smtpServerPrompt";
   public static final String SMTP_SETUP = "smtpSetup";
   public static final String SMTP_SSL = "smtpSSL";
   /**
    * SMTP_TEST_ERROR's text has one slot for the error message, after a blank line; SMTP_TEST_OK's
    * text has none.
    */
   public static final String SMTP_TEST_ERROR = "smtpTestError";
   public static final String SMTP_TEST_OK = "smtpTestOK";
   public static final String SMTP_TLS = "smtpTLS";
   public static final String SORTING = "sorting";
   /**
    * SOURCE and SOURCES are the singular and plural labels; SOURCE_COUNT reads "Source count".
    */
   public static final String SOURCE = "source";
   public static final String SOURCE_COUNT = "sourceCount";
   public static final String SOURCE_FOLDER_PROMPT = "sourceFolderPrompt";
   public static final String SOURCES = "sources";
   public static final String SOURCE_SETUP = "sourceSetup";
   /**
    * Each SOURCE_TYPE_ string is "sourceType-" plus a source name, joined by a hyphen; the
    * multi-folder key reads "Multifolders", written as one word.
    */
   public static final String SOURCE_TYPE_EMAIL = "sourceType-email";
   public static final String SOURCE_TYPE_FOLDER = "sourceType-folder";
   public static final String SOURCE_TYPE_FTP = "sourceType-FTP";
   public static final String SOURCE_TYPE_MULTI_FOLDER = "sourceType-multiFolder";
   public static final String SOURCE_TYPE_PORTFOLIO_CATALOG = "sourceType-portfolioCatalog";
   public static final String SOURCE_TYPE_TIMER = "sourceType-timer";
   /**
    * SPACING_X reads "Column space" and SPACING_Y "Row space", so X runs across the columns and Y
    * down the rows.
    */
   public static final String SPACING_X = "spacingX";
   public static final String SPACING_Y = "spacingY";
   /**
    * SPLIT_PDF_TO, UNZIP_TO and ZIP_TO all lead to labels ending in "to", such as "Split PDF to".
    */
   public static final String SPLIT_PDF_TO = "splitPDFTo";
   public static final String SSL = "ssl";
   public static final String STANDARD_SETUP = "standardSetup";
   public static final String START = "start";
   /**
    * The underscores in "startingIn_X_seconds" are part of the key; its text holds one slot for
    * the seconds.
    */
   public static final String STARTING_IN_X_SECONDS = "startingIn_X_seconds";
   public static final String START_WORKFLOW = "startWorkflow";
   /**
    * The four STATE_ keys give a short state word each: "On", "Starting", "Stopping" and "Off".
    */
   public static final String STATE_RUNNING = "stateRunning";
   public static final String STATE_STARTING = "stateStaring";
   public static final String STATE_STOPPING = "stateStopping";
   public static final String STATE_STOPPED = "stateStopped";
   public static final String STATUS = "status";
   /**
    * STATUS_CONNECTING_TO_SERVER and STATUS_CONNECTION_OK take one slot for the server;
    * STATUS_CONNECTION_ERROR takes two, server then error, as in "Connection to %1% failed: %2%".
    */
   public static final String STATUS_CONNECTING_TO_SERVER = "statusConnectingToServer";
   public static final String STATUS_CONNECTION_ERROR = "statusConnectionError";
   public static final String STATUS_CONNECTION_OK = "statusConnectionOk";
   /**
    * STOPPED reads "Stopped" while STOPPING reads "Stops..."; the three dots are part of the
    * stored text.
    */
   public static final String STOPPED = "stopped";
   public static final String STOPPING = "stopping";
   public static final String STOP_WORKFLOW = "stopWorkflow";
   /**
    * Each STRING_COMPARE_ string is "stringCompare" plus a StringCompare ID with its first letter
    * raised, so hasValue gives "stringCompareHasValue", which reads "is not empty".
    */
   public static final String STRING_COMPARE_CONTAINS = "stringCompareContains";
   public static final String STRING_COMPARE_EQUALS = "stringCompareEquals";
   public static final String STRING_COMPARE_HAS_VALUE = "stringCompareHasValue";
   public static final String STRING_COMPARE_RANGE = "stringCompareRange";
   /**
    * SUSPENDED reads "Suspended", the same text as the separate "processingSuspended" key, but the
    * two entries are edited apart.
    */
   public static final String SUSPENDED = "suspended";
   public static final String SUSPENSION_TIMEOUT = "suspensionTimeout";
   /**
    * SYSTEM_BACKUP_CLEANUP_DAYS shows only "Cleanup"; SYSTEM_BACKUP_TIME shows "Backup time
    * (HH:MM)", naming the expected hour-and-minute form inside the label.
    */
   public static final String SYSTEM_BACKUP_CLEANUP_DAYS = "systemBackupCleanupDays";
   public static final String SYSTEM_BACKUP_TIME = "systemBackupTime";
   /**
    * SYSTEM_BUCKET and SYSTEM_BUCKETS, like the WORKFLOW_BUCKET pair further down, are the
    * singular and plural forms of one label.
    */
   public static final String SYSTEM_BUCKET = "systemBucket";
   public static final String SYSTEM_BUCKETS = "systemBuckets";
   public static final String TASK = "task";
   public static final String TEXT_ENCODING = "textEncoding";
   /**
    * As with the string compares, each key is "timeCompare" plus a TimeCompare value with its
    * first letter raised: lessThan gives "timeCompareLessThan", which reads "less than".
    */
   public static final String TIME_COMPARE_LESS_THAN = "timeCompareLessThan";
   public static final String TIME_COMPARE_MORE_THAN = "timeCompareMoreThan";
   public static final String TIME_FROM = "timeFrom";
   /**
    * TIMEOUT's text is a lowercase "timeout", which fits inside a sentence; SUSPENSION_TIMEOUT's
    * text is capitalised.
    */
   public static final String TIMEOUT = "timeout";
   public static final String TIME_TO = "timeTo";
   /**
    * Each TIME_UNIT_ string is "timeUnit" plus a RestrictionTimeUnit ID with its first letter
    * raised, so minute gives "timeUnitMinute", which reads "minute(s)".
    */
   public static final String TIME_UNIT_DAY = "timeUnitDay";
   public static final String TIME_UNIT_HOUR = "timeUnitHour";
   public static final String TIME_UNIT_MINUTE = "timeUnitMinute";
   public static final String TIME_UNIT_SECOND = "timeUnitSecond";
   public static final String TODAY = "today";
   /**
    * The TOOLTIP_ strings all begin with "tooltip." and lead to longer help sentences; the
    * connector ones describe where an item goes after an action or a filter.
    */
   public static final String TOOLTIP_ACTION_CONNECTOR_PASSON = "tooltip.actionConnector.passon";
   public static final String TOOLTIP_FILTER_CONNECTOR_NO_PASS = "tooltip.filterConnector.noPass";
   public static final String TOOLTIP_FILTER_CONNECTOR_PASS = "tooltip.filterConnector.pass";
   public static final String TOOLTIP_FILTER_CONNECTOR_PASSON = "tooltip.filterConnector.passon";
   public static final String TOOLTIP_MOVE_DOWN = "tooltip.moveDown";
   public static final String TOOLTIP_MOVE_UP = "tooltip.moveUp";
   public static final String TOOLTIP_SERVER_RESTART_REQUIRED = "tooltip.serverRestartRequired";
   public static final String TOOLTIP_WAIT_CONDITION_NOT_OK = "tooltip.waitConditionNotOk";
   public static final String TOOLTIP_WAIT_CONDITION_OK = "tooltip.waitConditionOk";
   /**
    * The TOOLTIP_WARNING_ strings share the prefix "tooltip.warning." and lead to warnings about
    * the workflow map or about auto activation after an import.
    */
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
   /**
    * Its text is only the unit word "suspension(s)" and has no slot, so the count has to be shown
    * next to it.
    */
   public static final String UNIT_AFTER_X_SUSPENSIONS = "unitAfterXSuspensions";
   /**
    * UNIT_MM's string spells out "unitMillimeter" while its text is just "mm"; the pixel and PPI
    * keys follow the same pattern of a long key and a short text.
    */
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
   /**
    * USE reads "Use" and USE_ALL "Use all"; USE_CACHE and USE_TLS are further labels that only
    * share the prefix.
    */
   public static final String USE = "use";
   public static final String USE_ALL = "useAll";
   public static final String USE_CACHE = "useCache";
   /**
    * USER_ACCOUNT, USER_GUIDE and USER_SETUP share the "user" prefix but are separate entries;
    * USER and USERS are the singular and plural labels.
    */
   public static final String USER_ACCOUNT = "userAccount";
   public static final String USER = "user";
   public static final String USER_GUIDE = "userGuide";
   public static final String USER_ROLE = "userRole";
   /**
    * The two role strings are "userRole-" plus admin or read, and they read "Administrator" and
    * "Read only".
    */
   public static final String USER_ROLE_ADMIN = "userRole-admin";
   public static final String USER_ROLE_READ = "userRole-read";
   public static final String USERS = "users";
   public static final String USER_SETUP = "userSetup";
   public static final String USE_TLS = "useTLS";
   public static final String VALUE = "value";
   public static final String VERSION = "version";
   /**
    * Both WARNING_ strings have a hyphen after "warning", and both texts span several lines
    * through \n breaks.
    */
   public static final String WARNING_LOG_LEVEL = "warning-logLevel";
   public static final String WARNING_RESTORE_CONSEQUENCES = "warning-restoreConsequences";
   /**
    * WEEK_S reads "week(s)", in the same pattern as "day_s" and "hour_s".
    */
   public static final String WEEK_S = "week_s";
   public static final String WHEN = "when";
   public static final String WIDTH = "width";
   public static final String WITH = "with";
   /**
    * WIZARD reads "Guide", not "Wizard".
    */
   public static final String WIZARD = "wizard";
   public static final String WORKFLOW = "workflow";
   /**
    * WORKFLOW_ACTIVITY_LOG_CLEANUP_DAYS reads "Remove workflow activity details"; the number of
    * days is not part of the text.
    */
   public static final String WORKFLOW_ACTIVITY_LOG_CLEANUP_DAYS = "workflowActivityLogCleanupDays";
   public static final String WORKFLOW_BUCKET = "workflowBucket";
   public static final String WORKFLOW_BUCKETS = "workflowBuckets";
   public static final String WORKFLOW_COMPONENT = "workflowComponent";
   public static final String WORKFLOW_COMPONENTS = "workflowComponents";
   /**
    * Each WORKFLOW_RUNTIME_ERROR_ string is "workflowRuntimeError-" plus a name;
    * WORKFLOW_RUNTIME_ERROR_UNKNOWN_ERROR's string ends in "unknown", so the constant name and the
    * key differ there.
    */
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
   /**
    * XMP and the XMP_ strings start in capitals, and "XMP" and "xmp" would be different keys; the
    * put uses "XMP".
    */
   public static final String XMP = "XMP";
   public static final String XMP_EDIT_OPTION = "XMPEditOption";
   public static final String XMP_SETUP = "XMPSetup";
   /**
    * The XMP_SETUP_NAMESPACE_ and XMP_SETUP_PROPERTY_ strings lead to short field labels; the two
    * HUMAN ones both read "Human name".
    */
   public static final String XMP_SETUP_NAMESPACE = "XMPSetupNamespace";
   public static final String XMP_SETUP_NAMESPACE_HUMAN = "XMPSetupNamespaceHuman";
   public static final String XMP_SETUP_NAMESPACE_PREFIX = "XMPSetupNamespacePrefix";
   public static final String XMP_SETUP_NAMESPACE_URI = "XMPSetupNamespaceURI";
   public static final String XMP_SETUP_PROPERTY = "XMPSetupProperty";
   public static final String XMP_SETUP_PROPERTY_HUMAN = "XMPSetupPropertyHuman";
   public static final String XMP_SETUP_PROPERTY_NAME = "XMPSetupPropertyName";
   public static final String XMP_SETUP_VALUE = "XMPSetupValue";
   public static final String XMP_SETUP_VALUE_TYPE = "XMPSetupValueType";
   /**
    * Each XMP_VALUE_TYPE_ string is "XMPValueType-" plus a type name; the ci-string type brings a
    * second hyphen into its key.
    */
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
   /**
    * The constant's name starts with a capital X while its string starts with a lowercase x; the
    * text holds one slot for the count.
    */
   public static final String X_SOURCES_ADDED = "xSourcesAdded";
   public static final String ZIP_TO = "zipTo";

   public AppText()
   {
      // Entries are gathered in a map first, so the array can hold no duplicate keys. If the same
      // key is stored twice, only the value the map kept for it reaches the bundle.
      Map<String, Object> texts = new HashMap<String, Object>();
      // Declared up front and assigned during the copy; none of these locals outlives the
      // constructor.
      Iterator<String> keys = null;
      String key = null;
      Object value = null;
      // The next free row; it rises by one per key and so ends equal to texts.size().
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
         // next() is called once per pass, so each key in the map is copied exactly once.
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

      // The array keeps its own references to every key and value, so dropping the map and these
      // locals leaves the bundle's rows intact.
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



	/**
	 * Fills the given map with every key and English text for the client's user interface. The map
	 * must be non-null and must accept put, since every line here writes to it. Values are typed
	 * Object because resource bundle contents are Objects. Every value put here is a String
	 * literal or a literal with a constant appended, so every key can be read as text. Keys are
	 * case-sensitive and must match lookups exactly, including hyphens, dots and underscores. The
	 * order of the puts only matters where a key repeats, because the last put for a key wins.
	 */
	private static final void initTexts(Map<String,Object> hs) {
		// The two account prompts are input hints and carry no slot.
		hs.put("accountLoginPrompt", "Account user name");
		hs.put("accountPasswordPrompt", "Account password");
		// Single-word keys such as "action", "actions" and "activity" hold headings; singular and
		// plural forms are separate entries.
		hs.put("action", "Action");
		// The two "...Values" keys in this group differ in the case of the letter after
		// "delete"/"replace". Each must be looked up exactly as written.
		hs.put("actionOperator-add", "Add");
		hs.put("actionOperator-append", "Append");
		hs.put("actionOperator-delete", "Delete");
		hs.put("actionOperator-deleteAllValues", "Delete all values");
		hs.put("actionOperator-replace", "Replace");
		hs.put("actionOperator-replaceallValues", "Replace all values");
		hs.put("actions", "Actions");
		hs.put("actionSetup", "Action setup");
		// Each actionType- key is the prefix plus an action name, and its text is the label for
		// that action type; several of these texts are names of outside tools and services.
		hs.put("actionType-adPoint", "AdPoint");
		hs.put("actionType-appleScript", "Apple script");
		hs.put("actionType-backup", "Backup");
		hs.put("actionType-bucket", "Bucket");
		hs.put("actionType-callasPDFToolbox", "callas pdfToolbox");
		hs.put("actionType-cargo", "Cargo");
		hs.put("actionType-cargoAddFileToJob", "Add file to job");
		hs.put("actionType-cargoAttachFileToFile", "Attach file to file");
		hs.put("actionType-cargoCreateJob", "Create job");
		hs.put("actionType-cargoForceUpdate", "Force update");
		hs.put("actionType-cargoUpdateFile", "Update file");
		// The text reads "File character conversion", longer than its key suffix "charConvert".
		hs.put("actionType-charConvert", "File character conversion");
		hs.put("actionType-claro", "Claro");
		// The text spells out the abbreviation and repeats it in parentheses.
		hs.put("actionType-cli", "Command Line Interface (CLI)");
		hs.put("actionType-copy", "Copy");
		hs.put("actionType-database", "Database");
		hs.put("actionType-delete", "Delete");
		hs.put("actionType-email", "Email");
		hs.put("actionType-emailCopy", "Email copy");
		hs.put("actionType-emailMove", "Email move");
		hs.put("actionType-feedbackUpload", "Feedback Upload");
		// Both for-each action types carry "(repeat)" in their texts.
		hs.put("actionType-forEach", "For each (repeat)");
		hs.put("actionType-forEachAsset", "For each Extensis Portfolio asset (repeat)");
		hs.put("actionType-ftp", "FTP");
		hs.put("actionType-gamAddCreativeToLineItem", "Add creative to line item");
		hs.put("actionType-gam", "Google Ad Manager (GAM)");
		// Some actionType- suffixes start with a capital or are all capitals, such as
		// "ImageMagick" here and "REST" below. The suffix appended to "actionType-" must keep that
		// exact case.
		hs.put("actionType-ImageMagick", "ImageMagick");
		hs.put("actionType-iptc", "IPTC");
		hs.put("actionType-obmevoDisplayAds", "Obmevo Display Ads");
		hs.put("actionType-move", "Move");
		hs.put("actionType-pdfMerge", "PDF merge");
		hs.put("actionType-pdfSplit", "PDF split");
		hs.put("actionType-portfolio", "Extensis Portfolio");
		hs.put("actionType-qxp", "QuarkXPress");
		hs.put("actionType-REST", "REST call");
		hs.put("actionType-rightsChanger", "File Permission");
		hs.put("actionType-softColor", "SoftColor");
		hs.put("actionType-stopWorkflow", "Stop workflow");
		hs.put("actionType-storage", "Storage");
		hs.put("actionType-textFile", "Text file");
		hs.put("actionType-unzip", "Unzip");
		hs.put("actionType-wait", "Wait");
		hs.put("actionType-xmp", "XMP");
		hs.put("actionType-zip", "Zip");
		hs.put("activateOnStart", "Activate on start");
		hs.put("active", "Active");
		hs.put("activity", "Activity");
		hs.put("addAction", "Add action");
		hs.put("addFilter", "Add filter");
		hs.put("additionalSetup", "Additional setup");
		hs.put("additionalSetupIsPresent", "Additional setup is present");
		hs.put("addNew", "Add new");
		hs.put("addSource", "Add source");
		hs.put("advanced", "Advanced");
		hs.put("advancedSetup", "Advanced setup");
		hs.put("after", "After");
		// A full sentence; "restrictionAllowAll" further down holds the short label "Allow all".
		hs.put("allowAllFilterInfo", "This filter allows everything to pass");
		hs.put("allRestrictionsMustMatch", "All restrictions must match");
		hs.put("antialias", "Antialias");
		hs.put("appendToExistingContent", "Append to existing content");
		// "at" is lowercase, so it fits inside a longer text; "with" further down is lowercase for
		// the same use.
		hs.put("at", "at");
		hs.put("atSpecificTime", "At specific time");
		hs.put("attachCurrentFile", "Attach current file");
		hs.put("attachments", "Attachments");
		hs.put("automatedScan", "Automated scan");
		// "back" reads "Back"; "next" and "previous" further down are separate keys.
		hs.put("back", "Back");
		hs.put("backup", "Backup");
		hs.put("backupCompleteNow", "Backup complete now");
		hs.put("backupNow", "Backup now");
		hs.put("blackPointCompensation", "Black point compensation");
		hs.put("browseIntegrationExecutable", "Select executable file");
		hs.put("browseIntegrationPDFToolboxProfileFolder", "Select profile folder");
		hs.put("browseIntegrationTempFolder", "Select temporary folder");
		hs.put("bucket", "Bucket");
		// "bucketKey", "iteratorBucketKey" and "resultBucketKey" are three separate labels for
		// bucket key fields.
		hs.put("bucketKey", "Bucket key");

		/* Button captions */
		hs.put("buttonContinue", "Continue");

		hs.put("cameraRotationCorrection", "Camera rotation correction");
		hs.put("cancel", "Cancel");
		hs.put("cargoAddFileIfMissing", "Add file if missing");
		hs.put("cargoAttachmentName", "Attachment name");
		hs.put("cargoAttachmentPath", "Full path to attachment");
		hs.put("cargoCollectAllEmailAttachmentsInOneJob", "Collect all email attachments in one job");
		hs.put("cargoCreateEmptyJob", "Create empty job");
		hs.put("cargoFileID", "File ID");
		hs.put("cargoFileName", "Cargo File Name");
		hs.put("cargoFileServerLocation", "File location in Cargo Server");
		hs.put("cargoFileStatus", "File status");
		hs.put("cargoJobID", "Job ID");
		hs.put("cargoJobStatus", "Job status");
		hs.put("cargoServer", "Cargo Server");
		hs.put("cargoServerSetup", "Cargo Server Setup");
		hs.put("cargoUploadFilesToServer", "Upload files to Cargo server");
		// "caseSensitive" reads "Case sensitive" and carries no slot.
		hs.put("caseSensitive", "Case sensitive");
		hs.put("changeAction", "Change action");
		hs.put("changes", "Changes");
		// The key says command, but the text reads "Path to executable"; the parameters label
		// comes right after it.
		hs.put("cliCommand", "Path to executable");
		hs.put("cliParameters", "Parameters");
		// %1%, %2% and so on mark numbered argument slots in these texts. For example, "Parameter
		// %1%" with the argument 3 reads "Parameter 3".
		hs.put("cliParameterX", "Parameter %1%");
		hs.put("clippingPath", "Clipping path");
		// "clientInformation" and "serverInformation" further down are parallel headings.
		hs.put("clientInformation", "Client information");
		// "clientVersion" and "serverVersion" are only labels. The version numbers themselves are
		// not stored in this bundle.
		hs.put("clientVersion", "Client version");
		hs.put("close", "Close");
		hs.put("color", "Color");
		hs.put("colorspace", "Colorspace");
		// The text is "Grayscale", while the Colorspace enum's GRAY value is "Gray"; this key is
		// not built from that value.
		hs.put("colorspaceGray", "Grayscale");
		hs.put("commonResources", "Common resources");
		hs.put("compression", "Compression");
		hs.put("concurrentHandling", "Concurrent handling");
		// "confirmDelete" is a short title; the questions themselves sit under "reallyDeleteItem"
		// and "reallyDeleteItems".
		hs.put("confirmDelete", "Confirm delete");
		hs.put("confirmWorkflowImportDuplicate", "Workflow exists");
		hs.put("connecting", "Connecting");
		hs.put("connectingToServerBroadcast", "Connecting to server broadcast");
		// One slot, the count of tables and views found: with 12 it reads "Connection ok, number
		// of found tables/views: 12".
		hs.put("connectionDatabaseServerOk", "Connection ok, number of found tables/views: %1%");
		// One slot for the folder name, like the FTP folder text a few lines below.
		hs.put("connectionEmailServerErrorFolder", "Email folder %1% could not be read");
		// Two arguments: the folder name first, then the number of messages found in it.
		hs.put("connectionEmailServerOk", "Connection ok, number of found messages in folder %1%: %2%");
		hs.put("connectionFTPServerErrorFolder", "FTP folder %1% could not be read");
		// Two arguments: the folder name first, then the number of items found in it.
		hs.put("connectionFTPServerOk", "Connection ok, number of found items in folder %1%: %2%");
		hs.put("connectionPortfolioServerOk", "Connection ok, number of catalogs: %1%");
		// One slot for the server.
		hs.put("connectionServerConnected", "Connection with server %1% established ok");
		// %1% is the server and %2% the port, in that order.
		hs.put("connectionServerError", "Connection with server %1% at port %2% failed");
		// No slots; the server is not named in this text.
		hs.put("connectionServerErrorAuthentication", "Server found but user could not login");
		hs.put("connectionServerOkCheckingUser", "Server found, checking user...");
		// Two slots, %1% for the server and %2% for the port, in the same order as
		// "connectionServerError".
		hs.put("connectionStartedAtServerAndPort", "Checking connection with %1% at port %2%");
		hs.put("connectionType", "Connection type");
		// Each contextMenu- key is a menu entry; "contextMenu-addAction" reads "Add action", the
		// same text as the separate "addAction" key, and the two are edited apart.
		hs.put("contextMenu-addAction", "Add action");
		hs.put("contextMenu-addFilter", "Add filter");
		hs.put("contextMenu-addMacro", "Add macro");
		hs.put("contextMenu-addSource", "Add source");
		hs.put("contextMenu-copy", "Copy");
		// "contextMenu-createNew" reads "Create a new item", unlike "createNew", which reads
		// "Create new".
		hs.put("contextMenu-createNew", "Create a new item");
		hs.put("contextMenu-cut", "Cut");
		hs.put("contextMenu-delete", "Delete");
		hs.put("contextMenu-linkExisting", "Link to already created item");
		hs.put("contextMenu-paste", "Paste");
		hs.put("contextMenu-redo", "Redo");
		hs.put("contextMenu-resetLayout", "Reset layout");
		hs.put("contextMenu-selectAll", "Select All");
		hs.put("contextMenu-undo", "Undo");
		// "continue" and "buttonContinue" both read "Continue"; they are two entries, so a change
		// to one leaves the other as it was.
		hs.put("continue", "Continue");
		hs.put("copy", "Copy");
		// "copySuffix" is a lowercase "copy", unlike the key "copy", whose text is "Copy".
		hs.put("copySuffix", "copy");
		hs.put("copyTo", "Copy to");
		hs.put("countInvisibleItems", "Count invisible items");
		hs.put("createNew", "Create new");
		hs.put("createSymbolicLink", "Create symbolic link");
		hs.put("createWizard", "Create guide");
		hs.put("customised", "Customised");
		hs.put("customIPTC", "Custom IPTC");
		hs.put("customXMP", "Custom XMP");
		hs.put("database", "Database");
		// The three databaseCallType- texts name the call kinds function, procedure and query.
		hs.put("databaseCallType-function", "Function");
		hs.put("databaseCallType-procedure", "Procedure");
		hs.put("databaseCallType-query", "Query");
		hs.put("databaseConnectionDestination", "Connection destination");
		// The two connection-destination choices read "Service name" and "SID".
		hs.put("databaseConnectionDestination-service", "Service name");
		hs.put("databaseConnectionDestination-sid", "SID");
		hs.put("databaseInstance", "Instance");
		hs.put("databaseParameterPlacement", "Placement");
		// The placement choices are index and key; the parameter type choices below them are
		// input, input/output and output.
		hs.put("databaseParameterPlacement-index", "Index");
		hs.put("databaseParameterPlacement-key", "Key");
		hs.put("databaseParameterType", "Parameter type");
		hs.put("databaseParameterType-input", "Input");
		hs.put("databaseParameterType-inputOutput", "Input/Output");
		hs.put("databaseParameterType-output", "Output");
		hs.put("databaseParameterValue", "Value type");
		// Each databaseParameterValue- suffix is a lowercase SQL type name and its text is that
		// type in readable form, so "longvarchar" reads "Long Varchar".
		hs.put("databaseParameterValue-bigint", "Big Integer");
		hs.put("databaseParameterValue-binary", "Binary");
		hs.put("databaseParameterValue-bit", "Bit");
		hs.put("databaseParameterValue-blob", "Blob");
		hs.put("databaseParameterValue-boolean", "Boolean");
		hs.put("databaseParameterValue-char", "Char");
		hs.put("databaseParameterValue-clob", "Clob");
		hs.put("databaseParameterValue-date", "Date");
		hs.put("databaseParameterValue-decimal", "Decimal");
		hs.put("databaseParameterValue-distinct", "Distinct");
		hs.put("databaseParameterValue-double", "Double");
		hs.put("databaseParameterValue-float", "Float");
		hs.put("databaseParameterValue-integer", "Integer");
		hs.put("databaseParameterValue-longvarbinary", "Long Varbinary");
		hs.put("databaseParameterValue-longvarchar", "Long Varchar");
		// A value type choice reading "Null", separate from "operator-null", which reads "is
		// null".
		hs.put("databaseParameterValue-null", "Null");
		hs.put("databaseParameterValue-numeric", "Numeric");
		hs.put("databaseParameterValue-real", "Real");
		hs.put("databaseParameterValue-smallint", "Small Int");
		hs.put("databaseParameterValue-time", "Time");
		hs.put("databaseParameterValue-timestamp", "Timestamp");
		hs.put("databaseParameterValue-tinyint", "Tiny Int");
		hs.put("databaseParameterValue-varbinary", "Varbinary");
		hs.put("databaseParameterValue-varchar", "Varchar");
		hs.put("databaseType", "Database type");
		hs.put("databaseType-filemaker", "Filemaker");
		hs.put("databaseType-mssql", "Microsoft SQL");
		hs.put("databaseType-mysql", "MySQL");
		hs.put("databaseType-oracle", "Oracle");
		hs.put("databaseType-postgresql", "PostgreSQL");
		hs.put("databaseType-sqlserver", "SQL Server");
		// "dataEncoding" and "textEncoding" are separate labels with different texts, "Data
		// encoding" and "Text Encoding".
		hs.put("dataEncoding", "Data encoding");
		hs.put("dateFormat", "Date format");
		// Three forms of one unit: "day" singular, "day_s" with an optional plural and "days"
		// plural; "hour" has the same set of three.
		hs.put("day", "day");
		hs.put("day_s", "day(s)");
		hs.put("days", "days");
		// The three dct texts label ImageMagickDCT's FAST, FLOAT and INT; "dctInt" reads "Integer"
		// though that enum's value is "int".
		hs.put("dct", "DCT Method");
		hs.put("dctFast", "Fast");
		hs.put("dctFloat", "Float");
		hs.put("dctInt", "Integer");
		// "debug" and "default" are single-word labels without slots.
		hs.put("debug", "Debug");
		hs.put("default", "Default");
		hs.put("defaultSelectionState", "Default selection state");
		hs.put("delete", "Delete");
		hs.put("deleteAll", "Delete all");
		// One selected item has its own fixed text, so the count form below never has to read
		// "Delete 1 selected items". With 3 items the count form reads "Delete 3 selected items".
		hs.put("deleteSelected1", "Delete 1 selected item");
		hs.put("deleteSelectedX", "Delete %1% selected items");
		// Keys containing "wizard" read "guide" in their texts, as "deleteWizard" reads "Delete
		// guide".
		hs.put("deleteWizard", "Delete guide");
		hs.put("delimiter", "Delimiter");
		// "density" reads "Density"; "resolution" further down is a separate entry.
		hs.put("density", "Density");
		hs.put("descriptionPrompt", "Description");
		hs.put("destination", "Destination");
		hs.put("details", "Details");
		// Texts may contain \n line breaks. They are part of the stored value and travel with it
		// to wherever the text is shown.
		hs.put("dialogTextDnDError", "An error occurred handling the dropped file %1%\n%2%");
		// One slot, the dropped file's name.
		hs.put("dialogTextDnDSuccess", "The dropped file %1% was successfully imported");
		hs.put("dialogTextImportError", "An error occurred when importing %1%.\n\n%2%");
		// Only the %2% token appears in this text, so whatever is passed as the first argument is
		// not shown to the user.
		hs.put("dialogTextPreviewImportError", "An error occurred when previewing the import.\n\n%2%");
		// Two sentences separated by \n and no slot.
		hs.put("dialogTextReadOnlyUser", "The current user only has read privileges.\nThe user may not edit any values.");
		// The dialogTextSave keys share one shape: %1% is the name of the item being saved and
		// %2%, after a \n, is the error; with "Daily" and "disk full" the first line ends in
		// "Daily" and the second reads "disk full".
		hs.put("dialogTextSaveCargoServerError", "An error occurred when saving the Cargo server %1%\n%2%");
		hs.put("dialogTextSaveGAMServerError", "An error occurred when saving the GAM server %1%\n%2%");
		hs.put("dialogTextSaveIntegrationToolSetupError", "An error occurred when saving the integration tool %1%\n%2%");
		hs.put("dialogTextSaveIPTCError", "An error occurred when saving the IPTC item %1%\n%2%");
		hs.put("dialogTextSavePortfolioServerError", "An error occurred when saving the Portfolio server %1%\n%2%");
		hs.put("dialogTextSaveSMTPError", "An error occurred when saving the SMTP %1%\n%2%");
		hs.put("dialogTextSaveSystemBucketError", "An error occurred when saving the system bucket %1%\n%2%");
		hs.put("dialogTextSaveUserError", "An error occurred when saving the user %1%\n%2%");
		hs.put("dialogTextSaveWorkflowComponentError", "An error occurred when saving the workflow component %1%\n%2%");
		hs.put("dialogTextSaveWorkflowError", "An error occurred when saving the workflow %1%\n%2%");
		hs.put("dialogTextSaveXMPError", "An error occurred when saving the XMP item %1%\n%2%");
		hs.put("dialogTextSuccessfulImportWithougWizardPreview", "Import will be handled without any guide.");
		// The list of names follows the colon directly, with no line break in this text. The
		// argument must start with its own break for the list to appear on separate lines.
		hs.put("dialogTextWorkflowMapDuplicateVIIDFixWithNames", "The workflow map has been fixed and duplicate components have been separated automatically.\nThis may have affected the workflow links.\n\nOverlook the complete workflow, including sub workflows, to make sure that the workflow is ok.\n\nThe duplicated components will have three asterisks (***) added in front of the name.\nBelow is a list of the duplicated items:%1%");
		hs.put("dialogTitleSuccessfulImport", "Import successful");
		// The three dialogTitle keys hold short window titles.
		hs.put("dialogTitleError", "Error");
		hs.put("dialogTitleWarning", "Warning");
		hs.put("disclaimer", "Disclaimer");
		hs.put("disclaimer-portfolioFileFormat", "Note that the output file formats depends on the Portfolio license and version.\nThe listed formats may not correspond to the Portfolio server that you are connecting to.");
		// "dither" is the heading for the ImageMagickProfileDither choices; "prompt-selectDither"
		// holds the matching prompt.
		hs.put("dither", "Dither");
		// Three arguments: the dropped file, the item found in it, and the existing item it
		// resembles.
		hs.put("dndDialogTextExistingVCID", "The dropped file %1% contains the item (%2%) that is similar\nto the existing item (%3%).\n\nThere may be complications if you continue importing this item!");
		// Two slots: the dropped file, then the existing item in parentheses.
		hs.put("dndDialogTextExistingVIID", "The dropped file %1% contains an item that already exists (%2%).\n\nThe file will not be imported.");
		// One slot, the dropped file; the \n splits the text over two lines.
		hs.put("dndDialogTextNewerTransferFile", "The dropped file %1% contains information from a newer version.\nThis client may not be able to handle this file.");
		hs.put("dndDialogTextNoValidTransferFile", "The dropped file %1% does not appear to contain any valid transfer");
		hs.put("dndTransferDropMessage", "Drop file to import");
		// "doNotChange" reads "Do not change" and "noChange" further down reads "No change"; they
		// are separate entries.
		hs.put("doNotChange", "Do not change");
		hs.put("duplicate", "Duplicate");
		hs.put("edit", "Edit");
		// The three edit- keys hold the edit modes append, precede and replace, mixed in with
		// other keys that start with "edit".
		hs.put("edit-append", "Append");
		hs.put("editImportWizard", "Edit import guide");
		hs.put("editingOptions", "Editing options");
		hs.put("edit-precede", "Precede");
		hs.put("edit-replace", "Replace");
		hs.put("email", "Email");
		// The prompt includes a sample address, which is display text only; nothing here reads it
		// as an address.
		hs.put("emailAddressPrompt", "Email Address, e.g. user@mail.example");
		hs.put("emailBody", "Email Text");
		hs.put("emailFolderPrompt", "Email folder, e.g. INBOX or INBOX/myfolder");
		hs.put("emailProtocolPrompt", "Email protocol");
		// The emailSend and emailSender keys label the address fields of an outgoing mail: BCC,
		// CC, Sender and To.
		hs.put("emailSendBCC", "BCC");
		hs.put("emailSendCC", "CC");
		hs.put("emailSender", "Sender");
		hs.put("emailSendTo", "To");
		hs.put("emailServerAddressPrompt", "Server address (e.g. mail.yourserver.com)");
		hs.put("emailSubject", "Subject");
		// The text reads "Embed changes in originals", which says more than the key.
		hs.put("embedInOriginal", "Embed changes in originals");
		hs.put("emptySetup", "No values entered");
		hs.put("enableUserInteraction", "Enable user interaction");
		// The FTP advanced pane passes this key to TextUtil.get both for the encoding row's label
		// and for the encoding field's prompt, so one text serves both.
		hs.put("encodingPrompt", "Encoding, e.g. UTF-8");
		// "endianBig" and "endianLittle" label the Endian enum's BIG and LITTLE; "endian" is their
		// heading.
		hs.put("endian", "Endian");
		hs.put("endianBig", "Big");
		hs.put("endianLittle", "Little");
		hs.put("errorLoggingIn", "Error logging in");
		// The error- keys are short capitalised labels, while the "workflowRuntimeError-" keys
		// further down hold lowercase texts, most of them with a slot.
		hs.put("error-all", "All errors");
		hs.put("error-connectionFailed", "Connection failed");
		hs.put("error-destinationNotAccessible", "Destination not accessible");
		hs.put("error-destinationNotFound", "Destination not found");
		hs.put("error-format", "Format error");
		hs.put("errorHandlingEnds", "Error handling ends");
		hs.put("errorHandlingStarts", "Error handling starts");
		// The status code 405 is part of both the key and the text.
		hs.put("error-http-405", "HTTP Status 405 - Method Not Allowed");
		hs.put("error-imageSize", "Image size error");

		hs.put("error-sourceNotAccessible", "Source not accessible");
		hs.put("error-sourceNotFound", "Source not found");
		hs.put("error-timeout", "Timeout");
		hs.put("error-unknown", "Unidentified error");
		// "errors" is a heading; "every" is a scheduling word, and "everyAt" below builds a full
		// sentence from three slots.
		hs.put("errors", "Errors");
		hs.put("every", "Every");
		// Three arguments fill the schedule text in order. With "2", "days" and "08:00" it reads
		// "Every 2 days at 08:00".
		hs.put("everyAt", "Every %1% %2% at %3%");
		// "exit" and "export" are single-word labels.
		hs.put("exit", "Exit");
		hs.put("export", "Export");
		hs.put("exportError", "Export error");
		// Three arguments: the workflow, the target file, and the error text placed on the next
		// line.
		hs.put("exportErrorMessage", "An error occurred when exporting workflow %1% to file %2%:\n%3%");
		// "exportFolder" labels the target folder; "exportWorkflow" labels the command.
		hs.put("exportFolder", "Export folder");
		hs.put("exportWorkflow", "Export workflow");
		hs.put("extensisPortfolio", "Extensis Portfolio");
		hs.put("externalFile", "External file");
		hs.put("extraParameters", "Extra parameters");
		hs.put("facebook-handlingType", "Type");
		hs.put("facebookHandlingType-uploadPhoto", "Upload photo");
		hs.put("field", "Field");
		hs.put("fileContent", "File Content");
		// "fileFormat" and "fileName" are separate field labels.
		hs.put("fileFormat", "File format");
		hs.put("fileName", "File name");
		hs.put("fileNameChange", "Name Change");
		hs.put("fileSizeCheck", "File size check");
		// Reads the singular "byte" in lowercase.
		hs.put("fileSizeUnitByte", "byte");
		// These unit texts use binary prefixes even though the keys say KB, MB and GB. 1 KiB is
		// 1024 bytes, 1 MiB is 1024 KiB (1,048,576 bytes) and 1 GiB is 1024 MiB (1,073,741,824
		// bytes).
		hs.put("fileSizeUnitGB", "GiB");
		hs.put("fileSizeUnitKB", "KiB");
		hs.put("fileSizeUnitMB", "MiB");
		hs.put("fileUpload", "File upload");
		hs.put("filter", "Filter");
		hs.put("filters", "Filters");
		hs.put("filterSetup", "Filter setup");
		// The five filterType keys label the filter groups email, file, folder, misc and timer.
		hs.put("filterTypeEmail", "Email");
		hs.put("filterTypeFile", "File");
		hs.put("filterTypeFolder", "Folder");
		hs.put("filterTypeMisc", "Misc");
		hs.put("filterTypeTimer", "Timer");
		hs.put("firstError", "First error");
		hs.put("folder", "Folder");
		// The folder. keys label the cache, log, system backup, temp and version backup folders;
		// "folders" without a dot is a separate heading.
		hs.put("folder.cache", "Cache");
		hs.put("folder.log", "Log");
		hs.put("folder.systemBackup", "System Backup");
		hs.put("folder.temp", "Temporary");
		hs.put("folder.versionBackup", "Version Backup");
		hs.put("folders", "Folders");
		hs.put("forEachAsset", "For each asset");
		hs.put("forEachIn", "For each in");
		// "ftp", "ftps" and "sftp" label the three connection types; the last two spell out the
		// secured transport in parentheses.
		hs.put("ftp", "FTP");
		// Two ftpAuth- choices: client authentication and public key authentication.
		hs.put("ftpAuth-client", "Client Authentication");
		hs.put("ftpAuth-publicKey", "Public Key Authentication");
		// The FTP advanced pane uses this key for the strategy row's label.
		hs.put("ftpConnectionStrategy", "Connection strategy");
		hs.put("ftpConnectionTypePrompt", "FTP connection type");
		// %D% is not a numbered argument slot. It is part of the example folder shown to the user
		// and names the D macro described by the macro-D entries below.
		hs.put("ftpFolderPrompt", "Folder, e.g. input or in/%D%");
		hs.put("ftpPartUpload", "Part upload");
		hs.put("ftps", "FTP over SSL (FTPS)");
		hs.put("ftpServerAddressPrompt", "Server address (e.g. ftp.yourserver.com)");
		// StrategyCell in the FTP advanced pane asks TextUtil.get for these three keys: AUTH_SSL
		// maps to the first, AUTH_TLS to the second, and every other strategy to the third.
		hs.put("ftpStrategyAuthSSL", "AUTH SSL");
		hs.put("ftpStrategyAuthTLS", "AUTH TLS");
		hs.put("ftpStrategyImplicitSSL", "Implicit SSL");
		// The FTP advanced pane uses "ftpTransferType" for its label; the three ftpTransferType-
		// texts name the ascii, auto and binary modes.
		hs.put("ftpTransferType", "Transfer type");
		hs.put("ftpTransferType-ascii", "ASCII");
		hs.put("ftpTransferType-auto", "Auto");
		hs.put("ftpTransferType-binary", "Binary");
		hs.put("functionName", "Function name");
		hs.put("GAMAdvertiserID", "Advertiser ID");
		hs.put("GAMConfig", "Configuration");
		hs.put("GAMCreativeType", "Creative type");
		hs.put("GAMCreativeType-image", "Image");
		hs.put("GAMCreativeTypeImageName", "Name");
		hs.put("GAMCreativeTypeImageNameDefaultPrompt", "Default name is 'Image creative from Corbit #<random number>'");
		hs.put("GAMCreativeTypeImageRemoteImage", "Remote image");
		hs.put("GAMCreativeTypeImageRemoteImageURLPrompt", "Image URL, for example http://www.server.com/path/to/image.jpg");
		hs.put("GAMCreativeTypeImageSourceFile", "Source file");
		hs.put("GAMDestination", "Destination");
		hs.put("GAMDestinationApp", "Click-to-app URL");
		hs.put("GAMDestinationCall", "Phone number");
		hs.put("GAMDestinationURLPrompt", "URL/Application/Phone number");
		hs.put("GAMDestinationWeb", "Click-through URL");
		hs.put("GAMLineItemID", "Line Item ID");
		hs.put("GAMLineItemActivation", "Line item active state");
		hs.put("GAMLineItemActivationActivateIfAllCreativesExists", "Set active if all creatives exists");
		hs.put("GAMLineItemActivationAlwaysActivate", "Set active");
		hs.put("GAMLineItemActivationDoNotChange", "Do not change");
		hs.put("GAMNetworkCode", "Network Code");
		hs.put("GAMServer", "Google Ad Manager Server");
		hs.put("GAMServerConnectionOk", "Connection to Google Ad Manager Server ok, total order count: %1%");
		hs.put("GAMServerSetup", "Google Ad Manager Server Setup");
		hs.put("GAMTargetAdUnitSize", "Ad unit size");
		// "generalConfiguration" and "generalLayoutComponents" are headings without slots.
		hs.put("generalConfiguration", "General configuration");
		hs.put("generalLayoutComponents", "General layout components");
		// The handled keys label the outcomes of a handling: plain, cancelled by the server,
		// error, ignored and OK; "handledIgnored" reads only "Ignored".
		hs.put("handled", "Handled");
		hs.put("handledAbrupted", "Handling cancelled by server");
		hs.put("handledError", "Handled - error");
		hs.put("handledIgnored", "Ignored");
		hs.put("handledOk", "Handled - OK");
		hs.put("handleFilesInModTimeOrder", "Handle files in modification time order");
		hs.put("handleInvisible", "Handle invisible items");
		hs.put("handleZeroSized", "Handle zero sized items");
		// The action start and end texts take one slot for the action's name; the fail text adds
		// %2% in parentheses, so "Copy" and "timeout" give "Action Copy fails (timeout)".
		hs.put("handlingEventActionEnds", "Action %1% ends");
		hs.put("handlingEventActionFails", "Action %1% fails (%2%)");
		hs.put("handlingEventActionStarts", "Action %1% starts");
		// No slot; the item is not named in this text.
		hs.put("handlingEventDetected", "Item detected");
		// One slot each, the filter's name.
		hs.put("handlingEventFilterEnds", "Filter %1% ends");
		hs.put("handlingEventFilterStarts", "Filter %1% starts");
		hs.put("handlingEventHandingAbrupted", "Handling was abrupted by system");
		hs.put("handlingEventHandingEnds", "Handling ends");
		hs.put("handlingEventHandingStarts", "Handling starts");
		hs.put("handlingEvents", "Handling events");
		// Here %3% comes before %2% in the text: the value after '#' is %3% and the error is %2%.
		// The same layout is used in the "Starts" text below. Any rewording must keep each number
		// tied to the same value.
		hs.put("handlingEventSuspensionEnds", "Suspension in %1% ends (#%3%, error: %2%)");
		hs.put("handlingEventSuspensionStarts", "Suspension in %1% starts (#%3%, error: %2%)");
		// This key was already put a few lines above. Map.put replaces the earlier value, so the
		// entry holds whatever the later put stores. Both texts are the same today, but editing
		// only the first of the two would have no effect.
		hs.put("handlingEvents", "Handling events");
		// Reads "Object information".
		hs.put("handlingObjectInformation", "Object information");
		hs.put("headerName", "Header name");
		hs.put("headers", "Headers");
		hs.put("height", "Height");
		// The same three forms as the day set: "hour", "hour_s" and "hours".
		hs.put("hour", "hour");
		hs.put("hour_s", "hour(s)");
		hs.put("hours", "hours");
		// "httpPort" reads "HTTP port" and is separate from the plain "port" key.
		hs.put("httpPort", "HTTP port");
		hs.put("icc", "ICC");
		hs.put("id", "ID");
		// The two ignore keys differ by "OnAll", which adds "on all" to the text, as with the
		// setAutoActivate keys.
		hs.put("ignoreAutoActivate", "Ignore old auto activation flag");
		hs.put("ignoreAutoActivateOnAll", "Ignore old auto activation flag on all");
		// A checkbox-style label without slots.
		hs.put("ignoreIfSourceAndDestinationAreSame", "Ignore if source and destination are the same");
		hs.put("ignoreSurroundingSourceFolder", "Ignore surrounding source folder");
		hs.put("imageFile", "Image file");
		// Two orientation labels, landscape and portrait.
		hs.put("imageOrientation-landscape", "Landscape");
		hs.put("imageOrientation-portrait", "Portrait");
		hs.put("imageProcessing", "Image processing");
		hs.put("images", "Images");
		// Email protocol labels come in pairs with an SSL variant: "imap" and "imapSSL" here,
		// "pop" and "popSSL" further down, which read "POP3" and "POP3 with SSL".
		hs.put("imap", "IMAP");
		hs.put("imapSSL", "IMAP with SSL");
		hs.put("import", "Import");
		// Two plain sentences without slots, one closing the conflict review and one opening it.
		hs.put("importConflictFinish", "All conflicts have been resolved. Click OK to continue import.");
		hs.put("importConflictInfo", "Conflicts were found, please review each conflict to decide how to resolve it or cancel the import.");
		// This text takes four arguments. %4% is the name on the server and sits at the end of the
		// first sentence, after %1%. %2% and %3% are the two versions, in the second sentence.
		hs.put("importConflictInfoVCID", "The component above is present %1% time(s) on the server with name '%4%'.\nThe imported component is version %2% and the version already present is %3%.\n\nSelect how to handle the conflict?");
		// The argument sits inside single quotes in the text, so the quotes are shown around the
		// name.
		hs.put("importConflictInfoVIID", "The component above is present on the server with name '%1%'.\n\nSelect how to handle the conflict?");
		// The three importConflictResolution texts are the choices for a conflict: create a new
		// component, take the server component's setup, or override the server with the imported
		// one.
		hs.put("importConflictResolutionCreateNew", "Create a new component (this will detach the imported component with the server component)");
		hs.put("importConflictResolutionUseCurrentServerComponent", "Let the imported component inherit all of the server component's setup");
		hs.put("importConflictResolutionUseImportedComponent", "Override server component(s) with the imported component (all server components will be updated with the imported values)");
		hs.put("importedWorkflowExists", "The workflow exists");
		// One slot, the existing workflow's name, placed inside single quotes; the text spans
		// several lines through \n.
		hs.put("importedWorkflowExistsConfirmation", "The workflow that is being imported already exists.\nThe existing workflow is named '%1%'.\n\nIf you continue, the imported workflow will create a new copy that is separated from the existing workflow.\nPossible conflicts with individual components within the workflow will show after this dialog.");
		hs.put("importWizard", "Import guide");
		// Reads "No import guide", the case with zero guide pages.
		hs.put("importWizardNone", "No import guide");
		// %1% is the page count. With 3 the text reads "Import guide: 3 pages".
		hs.put("importWizard-x-Pages", "Import guide: %1% pages");
		hs.put("importWorkflow", "Import workflow");
		// A plain sentence without slots.
		hs.put("infoExactTimeNoSetupNeeded", "No setup needed since an exact time has been set");
		hs.put("inputValue", "Input value");
		hs.put("integrations", "Integrations");
		hs.put("integrationSetupExecutable", "Executable");
		hs.put("integrationSetupPDFToolboxProfileFolder", "Profile folder");
		hs.put("integrationSetupTempFolder", "Temp folder");
		hs.put("integrationToolNotFound", "Tool is not found");
		// Interval labels are put for days, hours, seconds and weeks.
		hs.put("intervalDay", "Interval in days");
		hs.put("intervalHour", "Interval in hours");
		hs.put("intervalSecond", "Interval in seconds");
		hs.put("intervalWeek", "Interval in weeks");
		// "invert" reads "Invert" and carries no slot.
		hs.put("invert", "Invert");
		// "IPTC" and "IPTCEditOption" start in capitals, as do the IPTC_ and IPTCSetup keys.
		hs.put("IPTC", "IPTC");
		hs.put("IPTCEditOption", "IPTC edit option");
		// Each of these keys is "IPTC_" followed by a field number, and the text beside it is that
		// field's display name, e.g. 25 pairs with "Keywords". The numbers skip values, so a field
		// number not listed here has no text in this bundle.
		hs.put("IPTC_3", "Object type reference");
		hs.put("IPTC_4", "Object attribute reference");
		hs.put("IPTC_5", "Object name");
		hs.put("IPTC_7", "Edit status");
		hs.put("IPTC_8", "Editorial update");
		hs.put("IPTC_10", "Urgency");
		hs.put("IPTC_12", "Subject reference");
		hs.put("IPTC_15", "Category");
		hs.put("IPTC_20", "Supplemental category");
		hs.put("IPTC_22", "Fixture identifier");
		hs.put("IPTC_25", "Keywords");
		hs.put("IPTC_26", "Content location code");
		hs.put("IPTC_27", "Content location name");
		hs.put("IPTC_30", "Release date");
		hs.put("IPTC_35", "Release time");
		hs.put("IPTC_37", "Expiration date");
		hs.put("IPTC_38", "Expiration time");
		hs.put("IPTC_40", "Special instructions");
		hs.put("IPTC_42", "Action adviced");
		hs.put("IPTC_45", "Reference service");
		hs.put("IPTC_47", "Reference date");
		hs.put("IPTC_50", "Reference number");
		hs.put("IPTC_55", "Date created");
		hs.put("IPTC_60", "Time created");
		hs.put("IPTC_62", "Digital creation date");
		hs.put("IPTC_63", "Digital creation time");
		hs.put("IPTC_65", "Originating program");
		hs.put("IPTC_70", "Program version");
		hs.put("IPTC_75", "Object cycle");
		hs.put("IPTC_80", "Byline");
		hs.put("IPTC_85", "Byline title");
		hs.put("IPTC_90", "City");
		hs.put("IPTC_92", "Sublocation");
		hs.put("IPTC_95", "Province state");
		hs.put("IPTC_100", "Country code");
		hs.put("IPTC_101", "Country name");
		hs.put("IPTC_103", "Original transmission reference");
		hs.put("IPTC_105", "Headline");
		hs.put("IPTC_110", "Credit");
		hs.put("IPTC_115", "Source");
		hs.put("IPTC_116", "Copyright notice");
		hs.put("IPTC_118", "Contact");
		hs.put("IPTC_120", "Caption abstract");
		hs.put("IPTC_122", "Writer editor");
		hs.put("IPTC_131", "Image orientation");
		hs.put("IPTC_135", "Language identifier");
		// The four IPTCSetup keys label the setup fields; "IPTCSetupField" reads "Field number",
		// the number that forms the tail of an IPTC_ key.
		hs.put("IPTCSetup", "IPTC setup");
		hs.put("IPTCSetupField", "Field number");
		hs.put("IPTCSetupMaxRepeatCount", "Max repeat count");
		hs.put("IPTCSetupMaxSize", "Max length");
		// This key starts with an underscore and must be looked up with it.
		hs.put("_items", "items");
		hs.put("iteratorBucketKey", "Iterator bucket key");
		// "jpeg" reads "Jpeg" and "json" reads "JSON".
		hs.put("jpeg", "Jpeg");
		hs.put("json", "JSON");
		// "keepAspectRatio" and "keepFolderStructure" are checkbox-style labels.
		hs.put("keepAspectRatio", "Keep aspect ratio");
		hs.put("keepFolderStructure", "Keep folder structure");
		// "json" is put a second time here with the same text as above. The later put overwrites
		// the earlier one, so a change made only to the first line would be lost.
		hs.put("json", "JSON");
		// The four keystore. keys label the alias, file, password and type fields.
		hs.put("keystore.alias", "Keystore alias");
		hs.put("keystore.file", "Keystore file");
		hs.put("keystore.password", "Keystore password");
		hs.put("keystore.type", "Keystore type");
		hs.put("obmevoDisplayAdsAdInfo", "Ad Info");
		hs.put("obmevoDisplayAdsAdvertiserName", "Advertiser Name");
		hs.put("obmevoDisplayAdsBody", "Body");
		hs.put("obmevoDisplayAdsBrand", "Brand");
		hs.put("obmevoDisplayAdsBrands", "Brands");
		hs.put("obmevoDisplayAdsCategory", "Category");
		hs.put("obmevoDisplayAdsDateFormatPrompt", "Date format yyyy-MM-dd");
		hs.put("obmevoDisplayAdsExtraImages", "Extra images");
		hs.put("obmevoDisplayAdsFilterMaterial", "Material ID and Brand");
		hs.put("obmevoDisplayAdsFilterUUID", "Unique ID");
		hs.put("obmevoDisplayAdsImagePath", "Image Path");
		hs.put("obmevoDisplayAdsMainImage", "Main Image");
		hs.put("obmevoDisplayAdsMaterialID", "Material ID");
		hs.put("obmevoDisplayAdsPublication", "Publication");
		hs.put("obmevoDisplayAdsPublicationEnd", "Publication End");
		hs.put("obmevoDisplayAdsPublicationStart", "Publication Start");
		hs.put("obmevoDisplayAdsServerAddressPrompt", "Display Ads end point (e.g. http://yourserver.com/displayads/api/v1/uploadAd)");
		hs.put("obmevoDisplayAdsSubjectBirthDate", "Subject Birth Date");
		hs.put("obmevoDisplayAdsSubjectDeceaseDate", "Subject Decease Date");
		hs.put("obmevoDisplayAdsSubjectLocation", "Subject Location");
		hs.put("obmevoDisplayAdsSubjectName", "Subject Name");
		hs.put("obmevoDisplayAdsTitle", "Title");
		hs.put("obmevoDisplayAdsTokenPrompt", "API Token (e.g. LDA-12345-12345-12345)");
		hs.put("obmevoDisplayAdsUUID", "Unique ID");
		// Unlike the rest of this bundle, this entry marks its arguments as {0} and {1}, counted
		// from zero, instead of %1% and %2%. It has to be filled using that brace form.
		hs.put("latestAndNextBackup", "Latest backup: {0}, next scheduled backup: {1}");
		// Three layout headings without slots.
		hs.put("layoutBuildingComponents", "Layout building components");
		hs.put("layoutComponentTree", "Component tree");
		hs.put("layoutLabelDefaultText", "Text");
		// The layoutType- keys label layout component types; "layoutType-label" reads "Text", the
		// same as "layoutLabelDefaultText" just above.
		hs.put("layoutType-ftpConnection", "FTP Connection");
		hs.put("layoutType-grid", "Grid");
		hs.put("layoutType-gridCell", "Grid cell");
		hs.put("layoutType-label", "Text");
		hs.put("layoutType-macroBrowseFolderTextField", "Macro enabled folder browse field");
		hs.put("layoutType-macroTextField", "Macro enabled text field");
		hs.put("layoutType-rootGrid", "Root");
		hs.put("layoutType-textArea", "Text area");
		hs.put("layoutType-textField", "Text field");
		hs.put("layoutType-toggleSwitch", "Toggle switch");
		// A fixed phrase without slots.
		hs.put("lessThanOneMinute", "Less than one minute");
		hs.put("license", "License");
		// One slot, placed right after "expires".
		hs.put("licenseDemoEnds", "Demo license expires %1%");
		// %1% is the number of days left. With 7 the text reads "Demo license expires in 7
		// day(s)".
		hs.put("licenseDemoExpiresInXDays", "Demo license expires in %1% day(s)");
		// "licenseNotActivated" reads "Invalid license", and "licenseOk" reads "Fully functional
		// license".
		hs.put("licenseNotActivated", "Invalid license");
		hs.put("licenseOk", "Fully functional license");
		// The loading keys from "loadAll" to "loadingWorkflowComponent" hold progress and button
		// texts without slots.
		hs.put("loadAll", "Load all");
		hs.put("loading", "Loading");
		hs.put("loadingSystemSetup", "Loading system setup");
		hs.put("loadingWorkflow", "Loading workflow");
		hs.put("loadingWorkflowComponent", "Loading workflow component");
		// "localServer" and "remoteServer" are the two server-kind labels.
		hs.put("localServer", "Local server");
		hs.put("location", "Location");
		// Reads "Clean logs"; like the other cleanup labels, the number of days is not part of the
		// text.
		hs.put("logFolderCleanupDays", "Clean logs");
		hs.put("login", "Login");
		// The four login keys label login methods; "loginRegular" and "loginUser" are separate
		// entries with different texts.
		hs.put("loginAPIKey", "Login with API Token");
		hs.put("loginIWA", "Integrated Windows Authentication (IWA) login");
		hs.put("loginRegular", "Regular login");
		hs.put("loginUser", "Login with user name/password");
		// The six logLevel. suffixes are lowercase names of java.util.logging levels: all, finer,
		// info, off, severe and warning.
		hs.put("logLevel.all", "All");
		hs.put("logLevel.finer", "Finer");
		hs.put("logLevel.info", "Info");
		hs.put("logLevel.off", "Off");
		// The key suffix and the displayed text differ: "severe" is shown to the user as "Error".
		hs.put("logLevel.severe", "Error");
		hs.put("logLevel.warning", "Warning");

		// "logout" reads "Logout".
		hs.put("logout", "Logout");

		// Macro keys follow the pattern macro-<NAME>-variant<i>-parameter<j>, with
		// "-infoDescription" appended for a parameter's help text. The name part is written in
		// capitals, as in CASE, D, DATE_COMPARE and MATH.
		hs.put("macro-CASE-condition-equals", "equals");
		// The six CASE condition texts are lowercase operators that sit inside a condition, such
		// as "less than or equals".
		hs.put("macro-CASE-condition-lessThan", "less than");
		hs.put("macro-CASE-condition-lessThanOrEquals", "less than or equals");
		hs.put("macro-CASE-condition-moreThan", "more than");
		hs.put("macro-CASE-condition-moreThanOrEquals", "more than or equals");
		hs.put("macro-CASE-condition-notEquals", "not equals");
		// Each macro has a long and a short description; the long one is a sentence, the short one
		// a few words.
		hs.put("macro-CASE-longDescription", "Checks a condition and calculates different values depending on the outcome of the condition.");
		hs.put("macro-CASE-shortDescription", "Evaluates a condition and returns any of two values depending on the result");
		hs.put("macro-CASE-variant0-parameter0", "Check");
		// The help text holds blank lines and \n breaks; the quoted parameter names inside it
		// match the texts of parameter1 and parameter2.
		hs.put("macro-CASE-variant0-parameter0-infoDescription", "Specifies an expression to evaluate.\n\nIf the check evaluates to 'true', the 'Value if true' will be calculated and returned,\notherwise the 'Value if false' will be calculated and returned.");
		hs.put("macro-CASE-variant0-parameter1", "Value if true");
		hs.put("macro-CASE-variant0-parameter1-infoDescription", "Specifies the value to return if the check is evaluated to true.");
		hs.put("macro-CASE-variant0-parameter2", "Value if false");
		hs.put("macro-CASE-variant0-parameter2-infoDescription", "Specifies the value to return if the check is evaluated to false.");

		// The default format yyyy-MM-dd uses Java date pattern letters: a four-digit year, a
		// two-digit month and a two-digit day joined by dashes.
		hs.put("macro-D-longDescription", "Returns a date/time.\nThe default simple macro will return current date in the following format: yyyy-MM-dd.");
		hs.put("macro-D-shortDescription", "Date/time");
		// The D macro has three variants: default format, a given format, and a date moved by a
		// number of days.
		hs.put("macro-D-variant0", "Current date/time with default format (yyyy-MM-dd)");
		hs.put("macro-D-variant1", "Current date/time with specific format");
		hs.put("macro-D-variant1-parameter0", "Format");
		hs.put("macro-D-variant1-parameter0-infoDescription", "This specifies the format that should be used for the date/time.\nThe characters below has a special meaning in the format text, other characters, e.g. dot (.), dash (-) and so on can also be used in the format.\n\nThe following special characters may be used in the format (nb! the number of each character may have alternative result);\n\t\u2022 y\tThe year\n\t\u2022 M\tThe month number [1-12]\n\t\u2022 d\tThe date of the month [1-31]");
		hs.put("macro-D-variant2", "Modified date with specific format");
		hs.put("macro-D-variant2-parameter0", "Modification");
		// By this text, +3 moves the date three days forward and -3 three days back.
		hs.put("macro-D-variant2-parameter0-infoDescription", "Normally the D macro will return the current time. With the modification you may specify a number of days to add or subtract fro the current date.\n\nTo add days you must precede the number of days with a plus (+) character. To subtract you precede the number with a minus (-) character.");

		// By this text, a first date one minute before the second gives -60, since the result is
		// in seconds and negative when the first date comes first.
		hs.put("macro-DATE_COMPARE-longDescription", "Compares two time stamps and return the difference in seconds between the two.\n\nThe parameters 'First Date' and 'Second Date' are time stamps.\nThe parameters 'First Format' and 'Second Format' are the formats in which the corresponding time stamps are specified.\n\nIf the first date is before the second date, a negative number is returned.");
		hs.put("macro-DATE_COMPARE-shortDescription", "Returns the difference of two time stamps");
		// The four parameter names come before their four help texts; the keys differ, so the
		// order of these puts has no effect.
		hs.put("macro-DATE_COMPARE-variant0-parameter0", "First Date");
		hs.put("macro-DATE_COMPARE-variant0-parameter1", "First Format");
		hs.put("macro-DATE_COMPARE-variant0-parameter2", "Second Date");
		hs.put("macro-DATE_COMPARE-variant0-parameter3", "Second Format");
		hs.put("macro-DATE_COMPARE-variant0-parameter0-infoDescription", "The first time stamp to use in the comparison.");
		hs.put("macro-DATE_COMPARE-variant0-parameter1-infoDescription", "The format for the first time stamp.");
		hs.put("macro-DATE_COMPARE-variant0-parameter2-infoDescription", "The second time stamp to use in the comparison.");
		hs.put("macro-DATE_COMPARE-variant0-parameter3-infoDescription", "The format for the second time stamp.");
		hs.put("macro-MATH-longDescription", "Returns a mathematical expression.");
		// The four operator names are lowercase words, from addition to subtraction.
		hs.put("macro-MATH-operator-addition", "addition");
		hs.put("macro-MATH-operator-division", "division");
		hs.put("macro-MATH-operator-multiplication", "multiplication");
		hs.put("macro-MATH-operator-subtraction", "subtraction");
		hs.put("macro-MATH-shortDescription", "Mathematical calculation");
		hs.put("macro-MATH-variant0", "Calculates two operands with one operator");
		// Variant 0 of the MATH macro has three parameters, each with a name and a help text.
		hs.put("macro-MATH-variant0-parameter0", "Operand");
		hs.put("macro-MATH-variant0-parameter0-infoDescription", "The mathematical operand to use.");
		hs.put("macro-MATH-variant0-parameter1", "First operator");
		hs.put("macro-MATH-variant0-parameter1-infoDescription", "The first operator to use for the operand.");
		hs.put("macro-MATH-variant0-parameter2", "Second operator");
		hs.put("macro-MATH-variant0-parameter2-infoDescription", "The second operator to use for the operand.");
		// Variant 1 has entries only for parameter3, the decimal count. No variant1 keys exist
		// here for parameters 0 to 2.
		hs.put("macro-MATH-variant1", "With specification of the result decimal count");
		hs.put("macro-MATH-variant1-parameter3", "Decimal count");
		hs.put("macro-MATH-variant1-parameter3-infoDescription", "The maximum number of decimals in the result.");
		hs.put("macroPopupTitle", "Macro");
		// Each of the two replacement texts has one slot, the character the macro results in.
		hs.put("macro-replacement-longDescriptioin", "Special replacement macro that will result in the following character: %1%");
		hs.put("macro-replacement-shortDescriptioin", "Replacement for %1%");
		// "maximum" and "minimum" further down are a pair of single-word labels.
		hs.put("maximum", "Maximum");
		// "menuFile", "menuHelp" and "menuWindow" label three menus.
		hs.put("menuFile", "File");

		hs.put("menuHelp", "Help");
		hs.put("menuWindow", "Window");
		// Reads "Merge PDF to", the counterpart of "splitPDFTo".
		hs.put("mergePDFTo", "Merge PDF to");
		hs.put("metadata", "Metadata");
		// Labels for file metadata and job metadata; "metadata" just above is the common heading.
		hs.put("metadataFile", "File metadata");
		hs.put("metadataJob", "Job metadata");
		hs.put("minimum", "Minimum");
		// "minute" and "minutes" give the singular and the plural.
		hs.put("minute", "minute");
		hs.put("minutes", "minutes");
		// With 12 as the argument the text reads "12 more items are not shown...". The key is
		// wrapped in underscores and must be looked up that way.
		hs.put("_moreItems_", "%1% more items are not shown...");
		// "moveTo" reads "Move to", in the same form as "copyTo".
		hs.put("moveTo", "Move to");
		hs.put("multipart", "Multipart");
		// "name" and "namePrompt" both read "Name" but are separate entries.
		hs.put("name", "Name");
		hs.put("namePrompt", "Name");
		hs.put("new", "New");
		hs.put("next", "Next");
		// "nextScan" reads "Next scan" and carries no slot.
		hs.put("nextScan", "Next scan");
		hs.put("noChange", "No change");
		// The "no" keys from here to "noWorkflowSelected" hold placeholder texts for an empty
		// choice or list; "none" reads "None".
		hs.put("noComponentSelected", "No component selected");
		hs.put("noCreativeTypeSelected", "No creative type selected");
		// A full sentence without slots.
		hs.put("noItemCreated", "There are no items created, use the add button to create new items");
		hs.put("noDescriptionPrompt", "No description");
		hs.put("none", "None");
		hs.put("noProfilesLoaded", "No profiles loaded");
		hs.put("noServerSelected", "No server selected");
		hs.put("noSetupAvailable", "No setup available");
		hs.put("noSortingDefined", "No sorting defined");
		hs.put("noSourcesAdded", "No sources are added yet");
		hs.put("noSpecificCatalogSelected", "No specific catalog selected");
		hs.put("noStandardSchedule", "No standard schedule");
		hs.put("noWorkflowSelected", "No workflow selected");
		// The five numberCompare keys label NumberCompare's constants, but NONE's key ends in
		// "DoNotCheck" rather than its value "none", so these keys cannot be built from getValue.
		hs.put("numberCompareDoNotCheck", "do not check");
		hs.put("numberCompareEquals", "equals");
		hs.put("numberCompareLessThan", "is less than");
		hs.put("numberCompareMoreThan", "is more than");
		hs.put("numberCompareNotEquals", "does not equal");
		// "objectBucket" reads "Object bucket", beside the system and workflow bucket labels.
		hs.put("objectBucket", "Object bucket");
		hs.put("ok", "OK");
		// The operator- keys hold lowercase operator words; "and" and "or" join conditions and the
		// others compare a value, as "operator-notStartsWith" reads "not starts with".
		hs.put("operator-and", "and");
		hs.put("operator-assetsById", "assets by ID");
		hs.put("operator-contains", "contains");
		hs.put("operator-endsWith", "ends with");
		hs.put("operator-equals", "equals");
		hs.put("operator-greaterThan", "greater than");
		hs.put("operator-greaterThanOrEquals", "greater than or equals");
		hs.put("operator-lessThan", "less than");
		hs.put("operator-lessThanOrEquals", "less than or equals");
		hs.put("operator-matchUnparsedQuery", "match unparsed");
		hs.put("operator-notContains", "not contains");
		hs.put("operator-notEndsWith", "not ends with");
		hs.put("operator-notEquals", "not equals");
		// "operator-notNull" and "operator-null" read "is not null" and "is null".
		hs.put("operator-notNull", "is not null");
		hs.put("operator-notStartsWith", "not starts with");
		hs.put("operator-null", "is null");
		hs.put("operator-or", "or");
		hs.put("operator-startsWith", "starts with");
		// "optimized", "original" and "output" are single-word labels.
		hs.put("optimized", "Optimized");
		hs.put("original", "Original");
		hs.put("output", "Output");
		hs.put("overview", "Overview");
		hs.put("overwrite", "Overwrite");
		// One slot, the page number: with 2 it reads "Page 2".
		hs.put("page-x", "Page %1%");
		hs.put("parameter", "Parameter");
		hs.put("parameterName", "Parameter name");
		hs.put("parameters", "Parameters");
		// The FTP advanced pane uses this key for the passive toggle's text.
		hs.put("passiveFTP", "Passive FTP");
		hs.put("passphrase", "Passphrase");
		hs.put("password", "Password");
		// Three path options: no action, crop by the default clipping path and crop by a named
		// path; the named one has its own prompt, "prompt-namedClippingPath".
		hs.put("pathOption-noAction", "No path action");
		hs.put("pathOption-cropDefault", "Crop default clipping path");
		hs.put("pathOption-cropNamed", "Crop named path");
		// The five pdfBox texts name the PDF page boxes art, bleed, crop, media and trim.
		hs.put("pdfBoxArt", "Art box");
		hs.put("pdfBoxBleed", "Bleed box");
		hs.put("pdfBoxCrop", "Crop box");
		hs.put("pdfBoxMedia", "Media box");
		hs.put("pdfBoxTrim", "Trim box");
		hs.put("pop", "POP3");
		hs.put("popSSL", "POP3 with SSL");
		// The FTP advanced pane uses "port" for its port row's label.
		hs.put("port", "Port");
		hs.put("portfolioAsset", "Asset");
		hs.put("portfolioCatalog", "Catalog");
		// %1% here is the suffix added after the original file name and a dot. With the suffix
		// "jpg" the text reads "<Original file name>.jpg".
		hs.put("portfolioDerivativeFileName", "<Original file name>.%1%");
		hs.put("portfolioGallery", "Gallery");
		hs.put("portfolioOriginalFileName", "<Original file name and suffix>");
		hs.put("portfolioServer", "Portfolio Server");
		hs.put("portfolioServerSetup", "Portfolio Server Setup");
		hs.put("portfolioTask-getAssetDerivative", "Get asset derivative");
		hs.put("portfolioTask-getAssetOriginal", "Get asset original");
		hs.put("portfolioTask-getAssets", "Get assets");
		hs.put("portfolioTaskInfo-getAssetDerivative", "Gets the derivative from an asset.\nThe derivative will be fetched synchronically.\nThe derivative will be saved in the destination location. If no specific file name has been specificed, the original file name with suffix according to the selected file format will be used.");
		hs.put("portfolioTaskInfo-getAssetOriginal", "Gets the original from an asset.\nThe file will be fetched synchronically.\nThe oriinal will be saved in the destination location. If no specific file name has been specificed, the original file name will be used.");
		// The argument is placed inside the bucket key shown to the user. With the argument "job"
		// the key reads "job.portfolio.assetXML". The ** pairs around it are part of the stored
		// text.
		hs.put("portfolioTaskInfo-getAssets", "Gets assets from a specific catalog.\nAn XML representation of the assets will be placed in the object bucket key **%1%.portfolio.assetXML**.\nThe asset XML has the structure below.\n\nThe parameters within the asset tag are field values of type boolean, datetime, decimal, number or url.\nField values of type geojson, geopoint, picture, string or textblocks will be created with their own tags inside the asset tag.\nFields that are multivalued will be created with a surrounding tag named with the field name and \"-list\" added to the end. All the individual values for the multivalued field are within this tag with the field name as tag name.");
		// Same pattern as the entry above. With the argument "job" the bucket key reads
		// "job.portfolio.catalogXML".
		hs.put("portfolioTaskInfo-listCatalogs", "Lists all the catalogs available for the user.\nAn XML representation of the catalogs will be placed in the object bucket key **%1%.portfolio.catalogXML**.\nThe catalog XML has the following structure;");
		hs.put("portfolioTaskInfo-noneSelected", "There is no task selected");
		hs.put("portfolioTaskInfo-noSetupNeeded", "There is no setup needed for this task");
		hs.put("portfolioTaskInfo-updateAssets", "Updates assets values.\nThe filter will select the assets that should be updated.\nThe changes will be applied to all the assets matching the filter.");
		hs.put("portfolioTask-listCatalogs", "List catalogs");
		hs.put("portfolioTask-updateAssets", "Update assets");
		// "position" reads "Position" and carries no slot.
		hs.put("position", "Position");
		// The postError keys label what happens after error handling: continue, suspend
		// ("postErrorHold") or stop.
		hs.put("postError", "After error handling");
		hs.put("postErrorContinue", "Continue handling");
		hs.put("postErrorHold", "Suspend");
		hs.put("postErrorStop", "Stop handling");
		// These keys are built at run time as "comparison-" followed by whatever getValue()
		// returns for each Comparison constant. Changing that value changes the key, so a lookup
		// has to build its key the same way rather than use a literal. If two constants ever
		// returned the same value, the later put here would overwrite the earlier text.
		hs.put("comparison-" + Comparison.DATE_LESS_THAN.getValue(), "before [date]");
		hs.put("comparison-" + Comparison.DATE_LESS_THAN_OR_EQUALS.getValue(), "before or equals [date]");
		hs.put("comparison-" + Comparison.DATE_MORE_THAN.getValue(), "after [date]");
		hs.put("comparison-" + Comparison.DATE_MORE_THAN_OR_EQUALS.getValue(), "after or equals [date]");
		hs.put("comparison-" + Comparison.EQUALS.getValue(), "equals");
		hs.put("comparison-" + Comparison.HAS_VALUE.getValue(), "has value");
		hs.put("comparison-" + Comparison.LESS_THAN.getValue(), "less than [number]");
		hs.put("comparison-" + Comparison.LESS_THAN_OR_EQUALS.getValue(), "less than or equals [number]");
		hs.put("comparison-" + Comparison.MORE_THAN.getValue(), "more than [number]");
		hs.put("comparison-" + Comparison.MORE_THAN_OR_EQUALS.getValue(), "more than or equals [number]");
		hs.put("comparison-" + Comparison.NOT_EQUALS.getValue(), "not equals");
		// "preview" and "previewImportWizard" are separate labels.
		hs.put("preview", "Preview");
		hs.put("previewImportWizard", "Preview import guide");
		hs.put("previewURLBucketKey", "Bucket key for result preview URL");
		hs.put("previewURLSite", "Preview site");
		hs.put("previous", "Previous");
		hs.put("privateKeyFile", "Private key file");
		hs.put("procedureName", "Procedure name");
		hs.put("processing", "Processing");
		hs.put("processingSuspended", "Suspended");
		hs.put("processingTime", "Processing time");
		hs.put("profile", "Profile");
		// Prompt keys start with "prompt-" and hold hint texts; this one includes a sample token,
		// which is display text only.
		hs.put("prompt-apiKey", "Enter your API Token, e.g. TOKEN-1234567");
		// A hint for the colorspace choice; the choices themselves are the Colorspace enum's
		// constants.
		hs.put("prompt-colorspace", "Select colorspace to convert to");
		hs.put("prompt-columns", "Columns");
		hs.put("prompt-comparison", "Comparison");
		// The database prompts from here on hint at connection and parameter fields.
		hs.put("prompt-databaseConnectionDestination", "Select connection destination");
		// %1% is the name of the chosen connection destination, placed after "the".
		hs.put("prompt-databaseDestination", "Enter the name of the %1%");
		hs.put("prompt-databaseInstance", "Database instance");
		hs.put("prompt-databaseParameterInputValue", "Input value");
		hs.put("prompt-databaseParameterOutputValue", "Bucket key for output value");
		hs.put("prompt-databasePlacementValue", "Placement value");
		// %1% is the default port number, placed at the end of the prompt.
		hs.put("prompt-databaseServerPort", "Server port, default port is %1%");
		hs.put("prompt-defaultText", "Default text");
		hs.put("prompt-facebook-caption", "Optional caption");
		hs.put("prompt-facebook-destinationID", "Destination, can be a user, page, event or album name");
		hs.put("prompt-facebook-handlingType", "Select type of action");
		hs.put("prompt-fileOrFolderPath", "File or folder path");
		hs.put("prompt-iccInput", "ICC input file");
		hs.put("prompt-iccOutput", "ICC output file");
		hs.put("prompt-integrationSetupExecutable", "Full path to the tool's executable file");
		hs.put("prompt-integrationSetupPDFToolboxProfileFolder", "Full path to the folder where pdfToolbox profiles are located");
		hs.put("prompt-integrationSetupTempFolder", "Full path to the tool's temporary folder");
		hs.put("prompt-namedClippingPath", "Enter the name of the path to use for crop");
		// A hint without slots.
		hs.put("prompt-preferredMaxFileSize", "Preferred max file size");
		hs.put("prompt-promptText", "Prompt text");
		// The rendering-intent and resize-filter prompts match the ImageMagickProfileIntent and
		// ImageMagickResizeFilter choices by subject only; neither key is built from those enums'
		// values.
		hs.put("prompt-renderingIntent", "Select the rendering intent to use");
		hs.put("prompt-resizeFilter", "Select resize filter");
		hs.put("prompt-resolution", "Resolution");
		hs.put("prompt-restCallType", "Select type of call");
		hs.put("prompt-rows", "Rows");
		hs.put("prompt-script", "Script");
		hs.put("prompt-selectAction", "Select action");
		hs.put("prompt-selectCargoServer", "Select Cargo server");
		hs.put("prompt-selectCompression", "Select compression");
		hs.put("prompt-selectDatabaseParameterPlacement", "Select placement");
		hs.put("prompt-selectDatabaseParameterType", "Select parameter type");
		hs.put("prompt-selectDatabaseParameterValue", "Select value type");
		hs.put("prompt-selectDatabaseType", "Select database type");
		// "prompt-selectDct" and "prompt-selectDither" are the prompts for the DCT and dither
		// choices.
		hs.put("prompt-selectDct", "Select DCT method");
		hs.put("prompt-selectDither", "Select dither");
		hs.put("prompt-selectFileFormat", "Select file format");
		hs.put("prompt-selectGAMCreativeType", "Select creative type");
		hs.put("prompt-selectGAMServer", "Select Google Ad Manager server");
		// "prompt-selectHandling" reads "Select what to do".
		hs.put("prompt-selectHandling", "Select what to do");

		// "prompt-selectField" and "prompt-IPTC" are separate prompts; the second starts the IPTC
		// ones.
		hs.put("prompt-selectField", "Select field");
		hs.put("prompt-IPTC", "Select IPTC field");
		hs.put("prompt-IPTCEditOption", "Select IPTC edit option");
		hs.put("prompt-selectMetadata", "Select metadata");
		hs.put("prompt-selectPortfolioCatalog", "Select catalog");
		hs.put("prompt-selectPortfolioServer", "Select Portfolio server");
		hs.put("prompt-selectSMTP", "Select SMTP server");
		hs.put("prompt-selectSystemBackup", "Select system backup");
		hs.put("prompt-selectTask", "Select task");
		hs.put("prompt-selectUserRole", "Select user role");
		// The hint holds a sample host and a sample numeric address, both display text only.
		hs.put("prompt-databaseServerAddress", "Server address, e.g. myserver.com or 243.23.75.30");
		hs.put("prompt-serverPath", "Server path, e.g. path/to/api");
		hs.put("prompt-windowsDomain", "Windows domain");
		hs.put("prompt-XMP", "Select XMP");
		hs.put("prompt-XMPEditOption", "Select XMP edit option");
		// The namespace and property "Human" prompts hold the same sentence but are two entries,
		// so a change to one leaves the other.
		hs.put("prompt-XMPSetupNamespaceHuman", "A human readable name used in the rest of the UI");
		hs.put("prompt-XMPSetupNamespacePrefix", "Preferred prefix in XML");
		hs.put("prompt-XMPSetupNamespaceURI", "The unique namespace URI");
		hs.put("prompt-XMPSetupPropertyHuman", "A human readable name used in the rest of the UI");
		hs.put("prompt-XMPSetupPropertyName", "The XML tag name");
		hs.put("prompt-XMPValueType", "Select XMP value type");

		// "publishImmediately" reads "Publish immediately" and carries no slot.
		hs.put("publishImmediately", "Publish immediately");
		hs.put("quality", "Quality");
		hs.put("queue", "Queue");
		// Singular and plural delete questions; neither has a slot for the number, so each is a
		// fixed sentence.
		hs.put("reallyDeleteItem", "Do you really want to delete this item?");
		hs.put("reallyDeleteItems", "Do you really want to delete these items?");
		// A heading without slots.
		hs.put("receivedServerBroadcastMessages", "Received server broadcast messages");
		hs.put("remoteServer", "Remote server");
		hs.put("renderingIntent", "Rendering intent");
		// The four renderingIntent- suffixes are the lowercase names of ImageMagickProfileIntent's
		// ABSOLUTE, PERCEPTUAL, RELATIVE and SATURATION.
		hs.put("renderingIntent-absolute", "Absolute");
		hs.put("renderingIntent-perceptual", "Perceptual");
		hs.put("renderingIntent-relative", "Relative");
		hs.put("renderingIntent-saturation", "Saturation");
		// The image-setting labels from "resample" to "resolution" carry no slots.
		hs.put("resample", "Resample");
		hs.put("resetAfter", "Reset after");
		hs.put("resetPhotoshopResolution", "Reset Photoshop resolution");
		hs.put("resetReadFlag", "Reset read flag");
		hs.put("resize", "Resize");
		hs.put("resizeFilter", "Resize filter");
		hs.put("resolution", "Resolution");
		hs.put("restCall", "REST call");
		hs.put("restCallType", "Call type");
		// The four restCallType- texts are the HTTP method names in capitals: DELETE, GET, POST
		// and PUT.
		hs.put("restCallType-delete", "DELETE");
		hs.put("restCallType-get", "GET");
		hs.put("restCallType-post", "POST");
		hs.put("restCallType-put", "PUT");
		// "restore", "restoreAll" and "restoreFromBackup" are three separate labels.
		hs.put("restore", "Restore");
		hs.put("restoreAll", "Restore all");
		hs.put("restoreFromBackup", "Restore from backup");
		hs.put("restriction", "Restriction");
		hs.put("restrictionAllowAll", "Allow all");
		// The restriction keys for email fields run from attachment count to receiver; each key is
		// "restriction" plus the field.
		hs.put("restrictionAttachmentCount", "Attachment count");
		hs.put("restrictionAttachmentName", "Attachment name");
		hs.put("restrictionBucket", "Bucket");
		hs.put("restrictionEmailBody", "Email body");
		hs.put("restrictionEmailSender", "Email sender");
		hs.put("restrictionEmailSent", "Email send time");
		hs.put("restrictionEmailSubject", "Email subject");
		hs.put("restrictionEmailTo", "Email receiver");
		hs.put("restrictionEmpty", "");
		// "restrictionFileExists", "restrictionFileName" and "restrictionFileSize" are the file
		// restriction labels.
		hs.put("restrictionFileExists", "File exists");
		hs.put("restrictionFileName", "File name");
		hs.put("restrictionFileSize", "File size");
		hs.put("restrictionFolderName", "Folder name");
		// Entries from "restrictionAllowAll" to "restrictionXMP" are the labels for filter
		// restrictions. Each key is "restriction" followed by the restriction name.
		hs.put("restrictionFolderSize", "Folder size");
		hs.put("restrictionImageColorspace", "Image colorspace");
		hs.put("restrictionImageDimensions", "Image dimensions");
		hs.put("restrictionImageResolution", "Image resolution");
		hs.put("restrictionIPTC", "IPTC");
		hs.put("restrictionModificationTime", "Modification time");
		// The MP3 restriction keys cover album, artist, comment, genre, title, track, track count
		// and year; "restrictionMP3Track" reads "MP3 Track Number".
		hs.put("restrictionMP3Album", "MP3 Album");
		hs.put("restrictionMP3Artist", "MP3 Artist");
		hs.put("restrictionMP3Comment", "MP3 Comment");
		hs.put("restrictionMP3Genre", "MP3 Genre");
		hs.put("restrictionMP3Title", "MP3 Title");
		hs.put("restrictionMP3Track", "MP3 Track Number");
		hs.put("restrictionMP3TrackCount", "MP3 Track Count");
		hs.put("restrictionMP3Year", "MP3 Year");
		// Page count and the two PDF restrictions, format and version.
		hs.put("restrictionPageCount", "Page count");
		hs.put("restrictionPDFFormat", "PDF format");
		hs.put("restrictionPDFVersion", "PDF version");
		// Reads "Time from discovery".
		hs.put("restrictionTimeFromDiscovery", "Time from discovery");
		hs.put("restrictionXMP", "XMP");
		hs.put("restrictions", "Restrictions");
		// "resultBucket", "resultBucketKey" and "resultColumn" are separate labels.
		hs.put("resultBucket", "Result bucket");
		hs.put("resultBucketKey", "Result bucket key");
		hs.put("resultColumn", "Result column");
		// "rootFolder" and "routingFolder" read "Root folder" and "Routing folder".
		hs.put("rootFolder", "Root folder");
		hs.put("routingFolder", "Routing folder");
		hs.put("running", "Active");
		hs.put("safetyLocalFolder", "Safety local folder");
		hs.put("safetyMarginPrompt", "Safety margin");
		hs.put("save", "Save");
		hs.put("scan", "Scan");
		// "scanAtActivation", "scanSetup" and "scanSubfolders" are separate scan labels.
		hs.put("scanAtActivation", "Scan at activation");
		hs.put("scanSetup", "Scan setup");
		hs.put("scanSubfolders", "Scan subfolders");
		hs.put("schedule", "Schedule");
		hs.put("scheduleRestrictionDayOfMonth", "Day of month");
		hs.put("scheduleRestrictionDayOfWeek", "Day of week");
		hs.put("scheduleRestrictionHourOfDay", "Time of day");
		hs.put("scheduleRestrictionMonthOfYear", "Month of year");
		hs.put("search", "Search");
		hs.put("second_s", "second(s)");
		hs.put("selectFile", "Select file");
		hs.put("selectFolder", "Select folder");
		hs.put("selectOperator", "Select operator");
		hs.put("selectProfile", "Select profile");
		hs.put("send", "Send");
		hs.put("sendEmail", "Send email");
		hs.put("sendTestEmail", "Send test email");
		hs.put("sendTestEmailFailed", "Error sending test email");
		hs.put("sendTestEmailSuccess", "Success sending test email");
		hs.put("separateSetupBasedOnImageOrientation", "Separate setup based on image orientation");
		// "server", "serverAddress", "serverBroadcast" and "serverConfiguration" are separate
		// labels without slots.
		hs.put("server", "Server");
		hs.put("serverAddress", "Server address");
		hs.put("serverBroadcast", "Server broadcast");
		hs.put("serverConfiguration", "Server configuration");
		// "serverConfig.folders" reads "Folders", the same as the undotted "folders" key; the two
		// are separate entries.
		hs.put("serverConfig.broadcast", "Broadcast");
		hs.put("serverConfig.connection", "Connection");
		hs.put("serverConfig.folders", "Folders");
		hs.put("serverConfig.log", "Log");
		hs.put("serverConfig.systemBackup", "System Backup");
		hs.put("serverConnection", "Server connection");
		// The serverConnection texts describe the broadcast connection;
		// "connectingToServerBroadcast" near the top holds the same words as
		// "serverConnectionConnecting".
		hs.put("serverConnectionClosed", "Connection to server broadcast is closed");
		hs.put("serverConnectionConnected", "Connected to server broadcast");
		hs.put("serverConnectionConnecting", "Connecting to server broadcast");
		hs.put("serverConnectionError", "No connection to server broadcast");
		// A plain sentence without slots.
		hs.put("serverConnectionServerStartingUp", "The server is starting up and is not yet ready");
		hs.put("serverInformation", "Server information");
		// Both ping texts hold a \n and no slots.
		hs.put("serverPingError", "Server is disconnected.\nAny changes made in the client may be lost. It is recommended to restart the client.");
		hs.put("serverPingOK", "Server is connected. \nThe server has been disconnected and it is recommended to restart the client.");
		hs.put("serverPrompt", "Server, e.g. 203.0.113.2 or 203.0.113.3:4453");
		hs.put("serverQuickList", "Server Quick List");
		hs.put("serverRestartRequired", "Server restart required");
		hs.put("serverUptime", "Server uptime");
		hs.put("serverVersion", "Server version");
		// The four setAutoActivate texts are full sentences; the "OnAll" ones end in "on all".
		hs.put("setAutoActivate", "Set auto activation flag but keep workflow not started");
		hs.put("setAutoActivateAndStart", "Set auto activation flag and start workflow");
		hs.put("setAutoActivateAndStartOnAll", "Set auto activation flag and start workflow on all");
		hs.put("setAutoActivateOnAll", "Set auto activation flag but keep workflow not started on all");
		// "setDefaultPort" reads "Set default port" and has no slot.
		hs.put("setDefaultPort", "Set default port");
		hs.put("setDefaultValueX", "Set default value: %1%");
		// "setNewModificationTime" reads "Set new modification time".
		hs.put("setNewModificationTime", "Set new modification time");
		hs.put("setup", "Setup");
		hs.put("sftp", "FTP over SSH (SFTP)");
		// The day texts are all three letters, unlike the month texts below.
		hs.put("shortDayFri", "Fri");
		hs.put("shortDayMon", "Mon");
		hs.put("shortDaySat", "Sat");
		hs.put("shortDaySun", "Sun");
		hs.put("shortDayThu", "Thu");
		hs.put("shortDayTue", "Tue");
		hs.put("shortDayWed", "Wed");
		// Short month texts are not all three letters ("April", "July", "Sept", "Mars"), so the
		// space they take varies from month to month.
		hs.put("shortMonthApril", "April");
		hs.put("shortMonthAugust", "Aug");
		hs.put("shortMonthDecember", "Dec");
		hs.put("shortMonthFebruary", "Feb");
		hs.put("shortMonthJanuary", "Jan");
		hs.put("shortMonthJuly", "July");
		hs.put("shortMonthJune", "June");
		hs.put("shortMonthMars", "Mars");
		hs.put("shortMonthMay", "May");
		hs.put("shortMonthNovember", "Nov");
		hs.put("shortMonthOctober", "Oct");
		hs.put("shortMonthSeptember", "Sept");
		// The show keys label toggles whose texts all begin with "Show".
		hs.put("showActivityDetails", "Show activity details");
		hs.put("showColouredTimes", "Show coloured times");
		hs.put("showErrorHandling", "Show error handling");
		hs.put("showIgnoredItems", "Show ignored items");
		hs.put("showImportItem", "Show import item");
		hs.put("showLocalItem", "Show local item");
		// Two arguments: the shown count first, then the total. With 20 and 150 the text reads
		// "Shows 20 of 150 items".
		hs.put("showsXOfXItems", "Shows %1% of %2% items");
		// "size" and "sizeAndResolution" are separate entries.
		hs.put("size", "Size");
		hs.put("sizeAndResolution", "Size and resolution");
		hs.put("smtp", "SMTP");
		hs.put("smtpFromEmail", "Sender email");
		hs.put("smtpFromName", "Sender name");
		hs.put("smtpServerPrompt", "Server, e.g. mail.mycompany.com or 203.0.113.12");
		hs.put("smtpSetup", "SMTP Setup");
		hs.put("smtpSSL", "SMTP with SSL");
		// One slot, the error message, after a blank line.
		hs.put("smtpTestError", "The test of the SMTP failed.\n\nError message: %1%");
		hs.put("smtpTestOK", "The test of the SMTP was successful. The recepient should get a test email.");
		hs.put("smtpTLS", "SMTP with TLS");
		// "sorting" reads "Sorting".
		hs.put("sorting", "Sorting");
		hs.put("source", "Source");
		// "sourceCount" reads "Source count".
		hs.put("sourceCount", "Source count");
		hs.put("sourceFolderPrompt", "Source folder");
		hs.put("sources", "Sources");
		hs.put("sourceSetup", "Source setup");
		hs.put("sourceType-email", "Email");
		hs.put("sourceType-folder", "Folder");
		// "FTP" is in capitals in this sourceType- key while the other suffixes start in lower
		// case, so a lookup must use that exact form.
		hs.put("sourceType-FTP", "FTP");
		hs.put("sourceType-multiFolder", "Multifolders");
		hs.put("sourceType-portfolioCatalog", "Extensis Portfolio Catalog");
		hs.put("sourceType-timer", "Timer");
		// "spacingX" reads "Column space" and "spacingY" "Row space".
		hs.put("spacingX", "Column space");
		hs.put("spacingY", "Row space");
		hs.put("splitPDFTo", "Split PDF to");
		// "ssl" and "standardSetup" are single labels without slots.
		hs.put("ssl", "SSL");
		hs.put("standardSetup", "Standard setup");
		hs.put("start", "Start");
		// %1% is the number of seconds. With 5 the text reads "Starting (5 s)".
		hs.put("startingIn_X_seconds", "Starting (%1% s)");
		hs.put("startWorkflow", "Start workflow");
		// The state texts are short: "On", "Starting", "Stopping" and "Off"; "running" and
		// "stopped" hold other words under other keys.
		hs.put("stateRunning", "On");
		hs.put("stateStaring", "Starting");
		hs.put("stateStopping", "Stopping");
		hs.put("stateStopped", "Off");
		hs.put("status", "Status");
		// The first and third status texts take one slot, the server; the second takes two, server
		// then error.
		hs.put("statusConnectingToServer", "Connecting to server %1%");
		hs.put("statusConnectionError", "Connection to %1% failed: %2%");
		hs.put("statusConnectionOk", "Successful connection to %1%");
		hs.put("stopped", "Stopped");
		hs.put("stopping", "Stops...");
		hs.put("stopWorkflow", "Stop workflow");
		// These four read "contains", "equals", "is not empty" and "range"; only the has-value
		// text differs from its key's wording.
		hs.put("stringCompareContains", "contains");
		hs.put("stringCompareEquals", "equals");
		hs.put("stringCompareHasValue", "is not empty");
		hs.put("stringCompareRange", "range");
		hs.put("suspended", "Suspended");
		hs.put("suspensionTimeout", "Suspension timeout");
		// Reads only "Cleanup"; the number of days is not part of the text.
		hs.put("systemBackupCleanupDays", "Cleanup");
		hs.put("systemBackupTime", "Backup time (HH:MM)");
		hs.put("systemBucket", "System bucket");
		hs.put("systemBuckets", "System buckets");
		hs.put("task", "Task");
		hs.put("textEncoding", "Text Encoding");
		// The two time compare texts read "less than" and "more than".
		hs.put("timeCompareLessThan", "less than");
		hs.put("timeCompareMoreThan", "more than");
		// "timeFrom" reads "From" and "timeTo" reads "To".
		hs.put("timeFrom", "From");
		hs.put("timeout", "timeout");
		hs.put("timeTo", "To");
		// Each time unit text carries "(s)", such as "day(s)"; the same words also sit under
		// "day_s", "hour_s" and "second_s".
		hs.put("timeUnitDay", "day(s)");
		hs.put("timeUnitHour", "hour(s)");
		hs.put("timeUnitMinute", "minute(s)");
		hs.put("timeUnitSecond", "second(s)");
		// "today" reads "Today".
		hs.put("today", "Today");

		// These tooltip texts hold \n line breaks, which stay in the text wherever it is shown.
		hs.put("tooltip.actionConnector.passon", "After the action is done the input item will be passed on to this output (if the item is still available).\nNote that some actions may remove the input and the following actions will not have access to the actual input object.");
		// Filter connector tips for pass, no pass and pass on; by the pass-on text, that output is
		// handled after the other two.
		hs.put("tooltip.filterConnector.noPass", "If the item does not pass this filter");
		hs.put("tooltip.filterConnector.pass", "If the item pass this filter");
		hs.put("tooltip.filterConnector.passon", "Regardless of the filter, the input item will be passed on to this (if the item is still available).\nNote that this output will be handled after the pass and no pass output.");
		// The two move tips speak of the selected items.
		hs.put("tooltip.moveDown", "Move the selected items down");
		hs.put("tooltip.moveUp", "Move the selected items up");
		// Keys with dots, such as the tooltip., folder., logLevel. and serverConfig. groups, are
		// looked up with the dots included.
		hs.put("tooltip.serverRestartRequired", "Changes in this section will be effective after the Corbit server has been restarted");
		// The wait condition tips read "The condition is met" and "The condition is not met".
		hs.put("tooltip.waitConditionNotOk", "The condition is not met");
		hs.put("tooltip.waitConditionOk", "The condition is met");

		// The tooltip.warning. texts warn about the workflow map and about auto activation after
		// import.
		hs.put("tooltip.warning.workflowMapMultipleVIID", "There are at least two components with the same ID in the workflow map");
		hs.put("tooltip.warning.workflowMapOldSetup", "The workflow map contains old setup. Resave this component in order to update the workflow map setup.");
		hs.put("tooltip.warning.workflowPreferredAutoActivate", "The workflow was imported with preferred auto activation but this setup has been set to off at import");
		// The (1) key covers a single workflow and uses %1% for its name. The (n) key covers
		// several and uses %1% for how many there are. The parentheses are part of the keys.
		hs.put("tooltip.warning.workflow(1)PreferredAutoActivate", "The workflow '%1%' was imported with preferred auto activation but auto activation has been set to off at import");
		hs.put("tooltip.warning.workflow(n)PreferredAutoActivate", "%1% workflows were imported with preferred auto activation. This setting has been set to off at import.");

		// "transparent" reads "Transparent".
		hs.put("transparent", "Transparent");
		hs.put("type", "Type");
		// Only the unit word; the count goes beside it.
		hs.put("unitAfterXSuspensions", "suspension(s)");
		// The unit keys read "mm", "pixels" and "PPI".
		hs.put("unitMillimeter", "mm");
		hs.put("unitPixels", "pixels");
		hs.put("unitPPI", "PPI");
		hs.put("untitledWorkflow", "Untitled workflow");
		hs.put("unzipTo", "Unzip to");
		hs.put("update", "Update");
		// "URI" reads "URI", and the key is in capitals.
		hs.put("URI", "URI");
		hs.put("use", "Use");
		hs.put("useAll", "Use all");
		hs.put("useCache", "Use cache");
		// "user" and "userAccount" are separate labels.
		hs.put("user", "User");
		hs.put("userAccount", "User account");
		hs.put("userGuide", "User guide");
		hs.put("userRole", "User role");
		// The two role texts read "Administrator" and "Read only".
		hs.put("userRole-admin", "Administrator");
		hs.put("userRole-read", "Read only");
		hs.put("users", "Users");
		hs.put("userSetup", "User setup");
		hs.put("useTLS", "Use TLS");
		// "value" and "version" are single-word labels.
		hs.put("value", "Value");
		hs.put("version", "Version");
		// A multi-line warning; the quoted level names inside it are plain text, not keys.
		hs.put("warning-logLevel", "The log level is recommended to be on 'warning' or 'error'.\nOther log levels will cause a lot of logs on the server.");
		hs.put("warning-restoreConsequences", "If you restore a previous backup the Corbit Server will stop .\n\nAfter restore you must start the Corbit server manually on the server side.\nYour Corbit client will automatically logout from the current server.");
		// "week_s" reads "week(s)".
		hs.put("week_s", "week(s)");
		hs.put("when", "When");
		hs.put("width", "Width");
		hs.put("with", "with");
		// "wizard" reads "Guide".
		hs.put("wizard", "Guide");
		hs.put("workflow", "Workflow");
		// Reads "Remove workflow activity details".
		hs.put("workflowActivityLogCleanupDays", "Remove workflow activity details");
		hs.put("workflowBucket", "Workflow bucket");
		hs.put("workflowBuckets", "Workflow buckets");
		hs.put("workflowComponent", "Workflow component");
		hs.put("workflowComponents", "Workflow components");
		// With 3 the text reads "failure after 3 suspensions".
		hs.put("workflowRuntimeError-afterXSuspensions", "failure after %1% suspensions");
		// The runtime error texts with a slot take the target as %1%, as in "destination %1% not
		// found".
		hs.put("workflowRuntimeError-connectionFailed", "connection to %1% failed");
		hs.put("workflowRuntimeError-destinationNotAccessible", "destination %1% not accessible");
		hs.put("workflowRuntimeError-destinationNotFound", "destination %1% not found");
		// These texts have no slot.
		hs.put("workflowRuntimeError-format", "file format error");
		hs.put("workflowRuntimeError-imageSize", "image size error");
		// This text starts with a capital, "Item %1% is not ready in source", unlike the lowercase
		// texts around it.
		hs.put("workflowRuntimeError-itemNotReadyInSource", "Item %1% is not ready in source");
		hs.put("workflowRuntimeError-sourceNotAccessible", "source %1% not accessible");
		hs.put("workflowRuntimeError-sourceNotFound", "source %1% not found");
		hs.put("workflowRuntimeError-timeout", "timeout");
		hs.put("workflowRuntimeError-unknown", "unknown error");
		hs.put("workflows", "Workflows");
		hs.put("workflowSetup", "Workflow setup");
		// "writeTextFile" reads "Write text file".
		hs.put("writeTextFile", "Write text file");
		// "XMP" and "XMPEditOption" start the XMP group.
		hs.put("XMP", "XMP");
		hs.put("XMPEditOption", "XMP edit option");
		hs.put("XMPSetup", "XMP setup");
		// The namespace setup keys label the namespace, its human name, prefix and URI.
		hs.put("XMPSetupNamespace", "XML Namespace");
		hs.put("XMPSetupNamespaceHuman", "Human name");
		hs.put("XMPSetupNamespacePrefix", "Prefix");
		hs.put("XMPSetupNamespaceURI", "URI");
		// The property setup keys label the tag, its human name and the XML name.
		hs.put("XMPSetupProperty", "Tag");
		hs.put("XMPSetupPropertyHuman", "Human name");
		hs.put("XMPSetupPropertyName", "XML name");

		// "XMPSetupValue" and "XMPSetupValueType" read "Value" and "Type".
		hs.put("XMPSetupValue", "Value");
		hs.put("XMPSetupValueType", "Type");
		// Ten XMPValueType- texts, each with the XMP kind in parentheses where it has one, such as
		// "List (bag)".
		hs.put("XMPValueType-bag", "List (bag)");
		hs.put("XMPValueType-boolean", "Flag (boolean)");
		hs.put("XMPValueType-ci-string", "Contact information");
		hs.put("XMPValueType-date", "Date");
		hs.put("XMPValueType-int", "Integer");
		hs.put("XMPValueType-language", "Localized text");
		hs.put("XMPValueType-real", "Decimal number");
		hs.put("XMPValueType-seqDate", "Ordered list of dates (seq)");
		hs.put("XMPValueType-seqString", "Ordered list of text (seq)");
		hs.put("XMPValueType-string", "Text (string)");
		// With 4 the text reads "4 sources added".
		hs.put("xSourcesAdded", "%1% sources added");
		// "zipTo" reads "Zip to"; it is the last put, so after it the map holds every entry the
		// constructor copies.
		hs.put("zipTo", "Zip to");
	}

}//end of public class AppText extends ListResourceBundle

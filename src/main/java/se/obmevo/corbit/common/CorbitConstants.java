/*
 * Gathers the fixed keys, names and ids shared across the program: server config and info keys,
 * request names, broadcast topics and events, workflow component ids and connector names, plus a
 * default port and two display characters. Every field is public static final and there are no
 * methods, so the class is used only through its fields. Most values are literals, but UPLOAD_CHAR
 * and DOWNLOAD_CHAR are computed once, when the class is initialised, from an operating system
 * check.
 */
package se.obmevo.corbit.common;

import se.obmevo.util.OSUtil;

/**
 * These string values are the keys written to config, URLs and broadcasts. Renaming a constant is
 * harmless, but changing a value breaks anything that still holds the old string.
 */
public class CorbitConstants {

	// www server config
	public static final String SERVER_CONFIG_BROADCAST_HOST									= "broadcast.host";
	/**
	 * Config keys mix dotted lower-case values such as "broadcast.port.tcp" with camelCase ones
	 * such as "cacheFolder". No key is derived from a pattern, so each key's text is exactly what
	 * is written on its line.
	 */
	public static final String SERVER_CONFIG_BROADCAST_PORT_TCP								= "broadcast.port.tcp";
	public static final String SERVER_CONFIG_FOLDER_CACHE									= "cacheFolder";
	public static final String SERVER_CONFIG_FOLDER_LOG										= "logFolder";
	public static final String SERVER_CONFIG_FOLDER_SYSTEM_BACKUP							= "systemBackupFolder";
	public static final String SERVER_CONFIG_FOLDER_TEMP									= "tempFolder";
	public static final String SERVER_CONFIG_FOLDER_VERSION_BACKUP							= "versionBackupFolder";
	public static final String SERVER_CONFIG_LOG_FOLDER_CLEANUP_DAYS						= "logFolderCleanupDays";
	public static final String SERVER_CONFIG_LOG_LEVEL										= "logLevel";
	public static final String SERVER_CONFIG_SYSTEM_BACKUP_FOLDER_CLEANUP_DAYS				= "systemBackupFolderCleanupDays";
	public static final String SERVER_CONFIG_SYSTEM_BACKUP_INTERVAL							= "systemBackupInterval";
	public static final String SERVER_CONFIG_SYSTEM_BACKUP_TIME								= "systemBackupTime";
	public static final String SERVER_CONFIG_WWW_PORT										= "www.port";
	/**
	 * This is the only number among the config entries: a port value, not a key. Like every
	 * literal-initialised field here, it is a Java compile-time constant and is copied into each
	 * class that uses it when that class is compiled, so a changed value reaches only the classes
	 * that are recompiled.
	 */
	public static final int    SERVER_CONFIG_WWW_PORT_DEFAULT								= 1976;
	public static final String SERVER_CONFIG_WWW_SSL_ENABLED								= "www.ssl.enabled";
	public static final String SERVER_CONFIG_WWW_SSL_PORT									= "www.ssl.port";
	public static final String SERVER_CONFIG_WWW_SSL_KEYALIAS								= "www.ssl.keyAlias";
	/**
	 * The key strings use a keystore prefix while the constant names say KEY. Only the string
	 * value is used as the key.
	 */
	public static final String SERVER_CONFIG_WWW_SSL_KEYPASSWORD							= "www.ssl.keystorePass";
	public static final String SERVER_CONFIG_WWW_SSL_KEYTYPE								= "www.ssl.keystoreType";
	public static final String SERVER_CONFIG_WWW_SSL_KEYFILE								= "www.ssl.keystoreFile";
	
	// www server info
	public static final String SERVER_INFO_LATEST_BACKUP									= "info.latestBackup";
	/**
	 * Both info keys start with "info.", and none of the config keys above use that prefix, so the
	 * two sets cannot collide.
	 */
	public static final String SERVER_INFO_NEXT_BACKUP										= "info.nextBackup";
	
	/**
	 * This is a servlet name rather than a key. Being a compile-time constant string, it can be
	 * used in annotation values as well as in ordinary code.
	 */
	public static final String CORBIT_SERVLET_NAME				                        	= "CorbitServlet";
	
	// important workflow constant
	public static final String WORKFLOW_MAP_LINK_INITIAL_ID									= "INITIAL";
	

	// workflow constants used for input tags, either referred to directly or as prefixes of used for more complex tags (if + a string that is added, such as a parameter name)
	public static final String INPUT_HEADER_NAME_PREFIX										= "headername.";						// followed by a string with the container name
	/**
	 * Only the prefix is stored here. A full key is the prefix with a name appended:
	 * "parametername." + "width" gives "parametername.width", and because the prefix ends in a
	 * dot, removing its 14 characters gives "width" back.
	 */
	public static final String INPUT_PARAMETER_NAME_PREFIX									= "parametername.";						// followed by a string with the container name
	/**
	 * "bucket." is 7 characters, so stripping it from "bucket.size" leaves "size". The three
	 * prefixes already differ in their first character, so a key can start with at most one of
	 * them.
	 */
	public static final String INPUT_KEY_BUCKET_PREFIX										= "bucket.";							// followed by the key...
	
	// well known buckets
	public static final String WBK_PORTFOLIO_ASSET											= "Portfolio.Asset";
	/**
	 * The list key is the single-asset key with "-list" appended. A startsWith("Portfolio.Asset")
	 * test therefore matches both, while an exact comparison keeps them apart.
	 */
	public static final String WBK_PORTFOLIO_ASSET_LIST										= "Portfolio.Asset-list";

	// static parameters
	public static final String PREF_LICENSE_PATH                                           	= "lic.path";
	
	// fiddling chars
	public static final String UPLOAD_CHAR                                          		= OSUtil.isWindows() ? "^" : "\u2B06";
	/**
	 * Both characters come from the same OSUtil.isWindows() test, run once when the class is
	 * initialised. On Windows they are the plain ASCII "^" and "v"; elsewhere they are the
	 * non-ASCII characters U+2B06 and U+2B07. Because the initialiser calls a method, these two
	 * are not compile-time constants. Text built with them on one system can differ from the same
	 * text built on another.
	 */
	public static final String DOWNLOAD_CHAR                                        		= OSUtil.isWindows() ? "v" : "\u2B07";
	
	
	// plugin related constants
    public static final int    REQUIRED_PLUGIN_API_VERSION                             	= 2;
    public static final int    SYSTEM_PLUGIN			                                	= 102032;

    // (bucket) standard key for notifications
    public static final String NOTIFICATION_KEY_ID                                  		= "notificationKeyID";   

    
    // general constants
    public static final String   	HOUR_DAY_FORMAT                             			= "HH:mm";

    // constants used in array (objects) when communicating server info state
    public static final String 	SERVERINFO_SERVER_VERSION                               	= "serverVersion";
    public static final String 	SERVERINFO_CLIENT_VERSION                               	= "clientVersion";
    public static final String 	SERVERINFO_MANUAL_VERSION                               	= "manualVersion";
    /**
     * "broadcastHost" here and "broadcast.host" among the config keys are two different strings,
     * so the server-info key cannot stand in for the config key, or the reverse.
     */
    public static final String 	SERVERINFO_BROADCAST_HOST                              		= "broadcastHost";
    public static final String 	SERVERINFO_BROADCAST_PORT                              		= "broadcastPort";
    public static final String 	SERVERINFO_STATISTICS                               		= "serverStatistics";

    // constants used in general for api call (used as parts of urls)
    public static final String CORBIT_REQUEST_API_DELETE_CUSTOMIZED_IPTC					= "api-deleteIPTC";
    /**
     * Every request name in this group begins with "api-", and no other value in the class does,
     * so that prefix alone separates the requests from every other value.
     */
    public static final String CORBIT_REQUEST_API_DELETE_CUSTOMIZED_XMP						= "api-deleteXMP";
    public static final String CORBIT_REQUEST_API_DELETE_SMTP								= "api-deleteSMTP";
    public static final String CORBIT_REQUEST_API_DELETE_SYSTEM_BUCKET						= "api-deleteSystemBucket";
    public static final String CORBIT_REQUEST_API_DELETE_USER								= "api-deleteUser";
    public static final String CORBIT_REQUEST_API_DELETE_WORKFLOW							= "api-deleteWorkflow";
    public static final String CORBIT_REQUEST_API_DELETE_WORKFLOW_COMPONENT					= "api-deleteWorkflowComponent";
    public static final String CORBIT_REQUEST_API_GET_SERVER_INFO							= "api-getServerInfo";
    public static final String CORBIT_REQUEST_API_GET_SYSTEM_SETUP 							= "api-getSystemSetup";
    public static final String CORBIT_REQUEST_API_GET_SYSTEM_BACKUP_ITEMS					= "api-getSystemBackupItems";
    public static final String CORBIT_REQUEST_API_LOGIN 									= "api-login";
    public static final String CORBIT_REQUEST_API_RESTORE_SYSTEM_BACKUP						= "api-restoreSystemBackup";
    /**
     * The IPTC and XMP constant names say CUSTOMIZED, but their values, such as "api-saveIPTC", do
     * not. Only the value exists at run time.
     */
    public static final String CORBIT_REQUEST_API_SAVE_CUSTOMIZED_IPTC						= "api-saveIPTC";
    public static final String CORBIT_REQUEST_API_SAVE_CUSTOMIZED_XMP						= "api-saveXMP";
    public static final String CORBIT_REQUEST_API_SAVE_INTEGRATION_TOOL_SETUP				= "api-saveIntegrationToolSetup";
    public static final String CORBIT_REQUEST_API_SAVE_SERVER_CONFIG_VALUES					= "api-saveServerConfigValues";
    public static final String CORBIT_REQUEST_API_SAVE_SMTP									= "api-saveSMTP";
    public static final String CORBIT_REQUEST_API_SAVE_SYSTEM_BUCKET						= "api-saveSystemBucket";
    public static final String CORBIT_REQUEST_API_SAVE_USER									= "api-saveUser";
    public static final String CORBIT_REQUEST_API_SAVE_WORKFLOW								= "api-saveWorkflow";
    public static final String CORBIT_REQUEST_API_SAVE_WORKFLOW_COMPONENT					= "api-saveWorkflowComponent";
    public static final String CORBIT_REQUEST_API_SET_WORKFLOW_RUNNING_STATE				= "api-setWorkflowRunningState";
    public static final String CORBIT_REQUEST_API_SYSTEM_BACKUP 							= "api-systemBackup";
    public static final String CORBIT_REQUEST_API_UPDATE_LICENSE							= "api-updateLicense";

    // constants used when communicating with ftserver (service)
    public static final String FTSERVER_REQUEST_SEND_TEST_EMAIL								= "sendTestEmail";
    
    // broadcast (from www to clients)
    public static final String BROADCAST_TOPIC_GENERAL                                  	= "topic.general";
    public static final String BROADCAST_TOPIC_CUSTOMIZED_IPTC              				= "topic.customized.iptc";
    public static final String BROADCAST_TOPIC_CUSTOMIZED_XMP               				= "topic.customized.xmp";
    public static final String BROADCAST_TOPIC_INTEGRATION_TOOL             				= "topic.integrationTool";
    public static final String BROADCAST_TOPIC_SMTP		                    				= "topic.smtp";
    public static final String BROADCAST_TOPIC_SYSTEM_BUCKET                  				= "topic.systemBucket";
    public static final String BROADCAST_TOPIC_WORKFLOW                       				= "topic.workflow";
    /**
     * "topic.workflow" is the leading part of this value. A startsWith("topic.workflow") test
     * therefore matches both topics, while equals tells them apart.
     */
    public static final String BROADCAST_TOPIC_WORKFLOW_COMPONENT                       	= "topic.workflow.component";
    public static final String BROADCAST_TOPIC_USER 	                       				= "topic.user";
    
    /**
     * The three item events share the "item." prefix, which sets them apart from the bare
     * camelCase events further down.
     */
    public static final String BROADCAST_ITEM_ADDED                                     	= "item.added";
    public static final String BROADCAST_ITEM_MODIFIED                                   	= "item.modified";
    public static final String BROADCAST_ITEM_REMOVED                                    	= "item.removed";
    
    /**
     * Both component class events begin with "workflowComponent.class.", which keeps them distinct
     * from the "item." events above.
     */
    public static final String BROADCAST_WCMP_CLASS_ADDED                                	= "workflowComponent.class.added";
    public static final String BROADCAST_WCMP_CLASS_REMOVED                              	= "workflowComponent.class.removed";
    
    /**
     * From here through the user events, every value is a bare camelCase word with no prefix. Each
     * of these fifteen values differs from all the others, so equals tells any two of them apart.
     */
    public static final String BROADCAST_EXTERNAL_TOOL_SETUP_CHANGE                   		= "setupChange";
    public static final String BROADCAST_EXTERNAL_TOOL_STATUS_CHANGE                   		= "statusChange";
    public static final String BROADCAST_EXTERNAL_TOOL_VERSION_CHANGE                   	= "versionChange";

    public static final String BROADCAST_LICENSE_CHANGE                   					= "licenseChange";

    /**
     * "serverInfoNextBackup" is a separate string from the info key "info.nextBackup", even though
     * both concern the next backup.
     */
    public static final String BROADCAST_SERVER_INFO_NEXT_BACKUP                   		= "serverInfoNextBackup";
    public static final String BROADCAST_SERVER_INFO_SET			                   		= "serverInfoSet";
    public static final String BROADCAST_SERVER_PROPERTY_SET	                       		= "serverPropertySet";

    public static final String BROADCAST_WORKFLOW_CACHE_LOADED								= "cacheLoaded";
    public static final String BROADCAST_WORKFLOW_OBJECT_CHANGE								= "objectChange";
    public static final String BROADCAST_WORKFLOW_OBJECT_DONE								= "objectDone";
    public static final String BROADCAST_WORKFLOW_CACHE_REMOVAL								= "cacheRemoval";
    /**
     * The constant name says CHANGED, but its value is "sourceChange", in the same form as the
     * other workflow "...Change" events. Only the value exists at run time.
     */
    public static final String BROADCAST_WORKFLOW_SOURCE_CHANGED							= "sourceChange";

    public static final String BROADCAST_USER_ADDED              							= "userAdded";
    /**
     * The user events end in "Changed" and "Added", while the tool and workflow events end in
     * "Change". A test on a shared suffix would therefore miss one of the groups.
     */
    public static final String BROADCAST_USER_CHANGED              							= "userChanged";
    public static final String BROADCAST_USER_REMOVED              							= "userRemoved";

    // workflow component id's representing internal workflow component classes
    // sources
    public static final String WCMP_SOURCE_EMAIL                                   			= "system.source.email";
    /**
     * Every source id starts with "system.source.", every filter id with "system.filter." and
     * every action id with "system.action.". The second dotted part therefore gives the component
     * kind: "system.filter.file" splits into system, filter and file.
     */
    public static final String WCMP_SOURCE_FOLDER                                  			= "system.source.folder";
    /**
     * This id ends in upper-case "FTP", while the FTP action ends in lower-case "ftp". String
     * comparison is case-sensitive, so "system.source.ftp" would be a different id.
     */
    public static final String WCMP_SOURCE_FTP                                     			= "system.source.FTP";
    public static final String WCMP_SOURCE_MULTIFOLDER                                      = "system.source.multifolder";
    /**
     * The constant name is singular, but the value ends in the plural "portfolioCatalogs", and
     * only the value exists at run time.
     */
    public static final String WCMP_SOURCE_PORTFOLIO_CATALOG                               	= "system.source.portfolioCatalogs";
    public static final String WCMP_SOURCE_TIMER                                   			= "system.source.timer";
    
    // filters
    public static final String WCMP_FILTER_EMAIL                                   			= "system.filter.email";
    public static final String WCMP_FILTER_FILE                                    			= "system.filter.file";
    public static final String WCMP_FILTER_FOLDER                                  			= "system.filter.folder";
    public static final String WCMP_FILTER_MISC                                    			= "system.filter.misc";
    public static final String WCMP_FILTER_TIMER                                   			= "system.filter.timer";
    
    // actions (alphabetical order)
    public static final String WCMP_ACTION_ADPOINT                                   		= "system.action.adPoint";
    public static final String WCMP_ACTION_APPLE_SCRIPT                                   	= "system.action.appleScript";
    public static final String WCMP_ACTION_BACKUP                                   		= "system.action.backup";
    public static final String WCMP_ACTION_BUCKET                                   		= "system.action.bucket";
    public static final String WCMP_ACTION_CALLAS_PDFTOOLBOX                               	= "system.action.callasPDFToolbox";
    /**
     * The five Cargo actions share "system.action.cargo.", which gives them an extra dotted level.
     * Splitting one of these ids on dots yields four parts, against three for every other action.
     */
    public static final String WCMP_ACTION_CARGO_ADD_FILE_TO_JOB                         	= "system.action.cargo.addFileToJob";
    public static final String WCMP_ACTION_CARGO_ATTACH_FILE_TO_FILE                   		= "system.action.cargo.attachFileToFile";
    public static final String WCMP_ACTION_CARGO_CREATE_JOB                             	= "system.action.cargo.createJob";
    public static final String WCMP_ACTION_CARGO_FORCE_UPDATE                           	= "system.action.cargo.forceUpdate";
    public static final String WCMP_ACTION_CARGO_UPDATE_FILE                            	= "system.action.cargo.updateFile";
    public static final String WCMP_ACTION_CHAR_CONVERTER                        			= "system.action.charConverter";
    public static final String WCMP_ACTION_CLARO                                   			= "system.action.claro";
    public static final String WCMP_ACTION_CLI                                   			= "system.action.cli";
    public static final String WCMP_ACTION_COPY                                   			= "system.action.copy";
    public static final String WCMP_ACTION_DATABASE                                   		= "system.action.database";
    public static final String WCMP_ACTION_DELETE                                   		= "system.action.delete";
    public static final String WCMP_ACTION_EMAIL                                   			= "system.action.email";
    public static final String WCMP_ACTION_EMAIL_COPY                                		= "system.action.emailCopy";
    public static final String WCMP_ACTION_EMAIL_MOVE                                   	= "system.action.emailMove";
    public static final String WCMP_ACTION_FACEBOOK                                   		= "system.action.facebook";
    public static final String WCMP_ACTION_FEEDBACK_UPLOAD                                  = "system.action.feedbackUpload";
    public static final String WCMP_ACTION_FOR_EACH                                   		= "system.action.forEach";
    public static final String WCMP_ACTION_FOR_EACH_ASSET                                   = "system.action.forEachAsset";
    public static final String WCMP_ACTION_FTP                                   			= "system.action.ftp";
    public static final String WCMP_ACTION_IMAGEMAGICK                                   	= "system.action.imageMagick";
    public static final String WCMP_ACTION_IPTC                                   			= "system.action.iptc";
    public static final String WCMP_ACTION_MOVE                                   			= "system.action.move";
    public static final String WCMP_ACTION_PDF_MERGE													= "system.action.pdfMerge";
    public static final String WCMP_ACTION_PDF_SPLIT													= "system.action.pdfSplit";
    public static final String WCMP_ACTION_PORTFOLIO                                   		= "system.action.portfolio";
    public static final String WCMP_ACTION_QUARK                                   			= "system.action.quark";
    /**
     * The value ends in upper-case "REST", so under case-sensitive comparison it differs from
     * "system.action.rest".
     */
    public static final String WCMP_ACTION_REST                                   			= "system.action.REST";
    public static final String WCMP_ACTION_RIGHTS_CHANGER                                	= "system.action.rightsChanger";
    public static final String WCMP_ACTION_SOFTCOLOR                                   		= "system.action.softColor";
    /**
     * The constant name and its value differ here. Changing the value would stop it matching any
     * stored id that holds "stopStation".
     */
    public static final String WCMP_ACTION_STOP_WORKFLOW                                   	= "system.action.stopStation";
    public static final String WCMP_ACTION_STORAGE                                   		= "system.action.storage";
    public static final String WCMP_ACTION_TEXT_FILE                                   		= "system.action.textFile";
    public static final String WCMP_ACTION_UNZIP                                   			= "system.action.unzip";
    public static final String WCMP_ACTION_WAIT                                   			= "system.action.wait";
    public static final String WCMP_ACTION_XMP                                   			= "system.action.xmp";
    public static final String WCMP_ACTION_ZIP                                   			= "system.action.zip";

    // connectors related constants
    // actions
    public static final String CONNECTOR_INPUT 		= "input";
    /**
     * "passon" begins with "pass", the filter connector below, so a startsWith("pass") test
     * matches both. Only an exact comparison keeps the action and filter connectors apart.
     */
    public static final String CONNECTOR_PASSON 	= "passon";
    // filters
    public static final String CONNECTOR_FILTER_PASS = "pass";
    /**
     * "noPass" has a capital P, while "passon" does not. Each value must be written exactly as
     * shown, because String comparison is case-sensitive.
     */
    public static final String CONNECTOR_FILTER_NO_PASS = "noPass";
}

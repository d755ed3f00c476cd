/*
 * Reads and writes Corbit server settings stored in config/CorbitServerConfig.xml under the
 * working directory, building on the PropertiesManager base class. Each folder getter reads a
 * setting and creates the folder. When LUtil.checkFolderWrite rejects it, the getter falls back to
 * a default and writes that default back into the settings. The propertySet and propertyRemoved
 * hooks forward some changes to LUtil and to the java.io.tmpdir system property, then notify
 * ServerPropertiesManagerListener objects held in one EventListenerList. Default paths are static
 * constants computed at class load from getRootFolder.
 */
package se.obmevo.corbit.core.util;

import com.bravea.util.IFolderManager;
import com.bravea.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import se.obmevo.FolderManager;
import se.obmevo.corbit.common.SMTPModel;
import se.obmevo.corbit.core.CorbitServer;
import se.obmevo.corbit.service.util.CorbitServerUtil;
import se.obmevo.core.LUtil;
import se.obmevo.util.PropertiesManager;

/**
 * Access to properties and settings for Corbit Server. See {@link PropertiesManager} for more information.
 * 
 */
public class ServerPropertiesManager extends PropertiesManager implements FolderManager, IFolderManager
{
    /**
     * Settings key holding the comma-separated plugin file paths that setPlugins writes and
     * getPlugins splits.
     */
    public static final String PREF_PLUGIN_FILE_LIST = "PluginFileList";

    public static final int SERVER_CONFIG_BROADCAST_PORT_TCP_DEFAULT = 2002;

    /**
     * Subclasses PropertiesManager and provides Corbit server unique features.
     */
    public ServerPropertiesManager()
    {
        // The config path is built from user.dir once, at construction, so a later change of that
        // system property does not move it.
        super( new File( new File( System.getProperty( "user.dir"), "config"), "CorbitServerConfig.xml"));
    }

    public void addServerPropertiesManagerListener( ServerPropertiesManagerListener listener)
    {
        // Stored in the class/listener pair layout of EventListenerList, keyed by
        // ServerPropertiesManagerListener.class, which both fire methods match on.
        getListenerList().add( ServerPropertiesManagerListener.class, listener);
    }

    @Override
    protected void cleanupProperties( Properties prop)
        throws BackingStoreException
    {
        super.cleanupProperties( prop);

        // After the base cleanup, the current log level is pushed into LUtil, or INFO when the
        // stored value does not parse.
        LUtil.put( "logLevel", getLogLevel(), true);
    }

    protected void firePropertyRemoved( String strKey, String strOldValue)
    {
        // EventListenerList returns a flat array of class/listener pairs, so the loop steps by two
        // and checks the even slot. With two listeners the array has four entries, and listeners
        // are called in the order they were added.
        Object[] rglistener = getListenerList().getListenerList();

        for( int i = 0; i < rglistener.length - 1; i += 2)
        {
            if( rglistener[i] == ServerPropertiesManagerListener.class)
            {
                ( ( ServerPropertiesManagerListener) rglistener[i + 1]).serverPropertyRemoved( strKey, strOldValue);
            }
        }

        rglistener = null;
    }

    protected void firePropertySet( String strKey, String strOldValue, String strNewValue)
    {
        // Same pair walk as firePropertyRemoved. Each matching listener gets the key, the old
        // value as a string (null when there was none) and the new value.
        Object[] rglistener = getListenerList().getListenerList();

        for( int i = 0; i < rglistener.length - 1; i += 2)
        {
            if( rglistener[i] == ServerPropertiesManagerListener.class)
            {
                ( ( ServerPropertiesManagerListener) rglistener[i + 1]).serverPropertySet( strKey, strOldValue, strNewValue);
            }
        }

        rglistener = null;
    }

    public Map<String, String> getAllowedKeys()
    {
        // Maps each accepted settings key to its default value as a string; a null value marks a
        // key with no default.
        Map<String, String> mapAllowed = new HashMap<String, String>();

        mapAllowed.put( PREF_INCLUDED_INTEGRATION_TOOLS, null);
        mapAllowed.put( PREF_INIT_LICENSE, null);

        mapAllowed.put( ServerPropertiesManager.PREF_INITIAL_ADMIN_LOGIN, "");
        mapAllowed.put( ServerPropertiesManager.PREF_INITIAL_ADMIN_PASSWORD, "");

        mapAllowed.put( ServerPropertiesManager.PREF_PORTFOLIO_PAGESIZE, "" + DEFAULT_PORTFOLIO_PAGESIZE);
        mapAllowed.put( "logFolderCleanupDays", "" + SERVER_CONFIG_LOG_FOLDER_CLEANUP_DAYS_DEFAULT);
        mapAllowed.put( "logLevel", SERVER_CONFIG_LOG_LEVEL_DEFAULT.getName());
        mapAllowed.put( "cacheFolder", SERVER_CONFIG_FOLDER_CACHE_DEFAULT);
        mapAllowed.put( "logFolder", SERVER_CONFIG_FOLDER_LOG_DEFAULT);
        mapAllowed.put( "systemBackupFolder", SERVER_CONFIG_SYSTEM_BACKUP_FOLDER_DEFAULT);
        // The temp default is whatever java.io.tmpdir holds at call time, which getTempFolder and
        // setTempFolder may already have replaced with the configured folder.
        mapAllowed.put( "tempFolder", System.getProperty( "java.io.tmpdir"));
        mapAllowed.put( "versionBackupFolder", SERVER_CONFIG_FOLDER_VERSION_BACKUP_DEFAULT);
        mapAllowed.put( "systemBackupFolderCleanupDays", "" + SERVER_CONFIG_SYSTEM_BACKUP_FOLDER_CLEANUP_DAYS_DEFAULT);
        mapAllowed.put( "systemBackupInterval", "" + SERVER_CONFIG_SYSTEM_BACKUP_INTERVAL_DEFAULT);
        mapAllowed.put( "systemBackupTime", SERVER_CONFIG_SYSTEM_BACKUP_TIME_DEFAULT);
        mapAllowed.put( "www.port", "1976");
        mapAllowed.put( "www.ssl.enabled", "not set");
        // SERVER_CONFIG_WWW_SSL_KEYFILE_DEFAULT is null, so this key also maps to no default.
        mapAllowed.put( "www.ssl.keystoreFile", SERVER_CONFIG_WWW_SSL_KEYFILE_DEFAULT);
        mapAllowed.put( "www.ssl.keystoreType", SERVER_CONFIG_WWW_SSL_KEYTYPE_DEFAULT);
        mapAllowed.put( "www.ssl.keystorePass", SERVER_CONFIG_WWW_SSL_KEYPASSWORD_DEFAULT);
        mapAllowed.put( "www.ssl.keyAlias", SERVER_CONFIG_WWW_SSL_KEYALIAS_DEFAULT);
        mapAllowed.put( "www.ssl.port", "" + SERVER_CONFIG_WWW_SSL_PORT_DEFAULT);
        
        // The broadcast host default is recomputed on every call from the machine's current local
        // addresses. When LUtil selects none, it becomes an empty string instead of null.
        List<String>lstIP = LUtil.getAllLocalIP();
        String strHost = LUtil.selectPreferredPublicIP( lstIP, null);
        mapAllowed.put( "broadcast.host", strHost == null ? "" : strHost);

        mapAllowed.put( "broadcast.port.tcp", "" + SERVER_CONFIG_BROADCAST_PORT_TCP_DEFAULT);

        return mapAllowed;
    }

    public File getCacheFolder()
    {
        // A missing or empty setting uses the platform default. The folder is created before the
        // write check, so a path that does not exist yet can still pass.
        String strFolder = getProperty( "cacheFolder", null);

        File file = strFolder != null && !strFolder.isEmpty() ? new File( strFolder) :
            new File( SERVER_CONFIG_FOLDER_CACHE_DEFAULT);

        if( file != null)
        {
            file.mkdirs(); // Create if not exist.
        }

        // On a failed check the default is created and, if it then exists, stored over the
        // rejected value so later reads skip the bad path. The default is returned even if
        // creating it failed.
        if( file == null || !LUtil.checkFolderWrite( file.getPath()))
        {
            // No valid folder specified. Assume and use default.

            file = new File( SERVER_CONFIG_FOLDER_CACHE_DEFAULT);
            file.mkdirs(); // Create if not exist.

            if( file.exists())
            {
                // Default exists. Assume valid since we just created this folder.

                // Explicitly write over the faulty value.
                setProperty( "cacheFolder", SERVER_CONFIG_FOLDER_CACHE_DEFAULT);
            }
        }

        return file;
    }

    /**
     * @return The "resources-desktop" folder under the working directory.
     */
    public File getClientResourceFolder()
    {
        File file = new File( System.getProperty( "user.dir"));
        file = new File( file, "resources-desktop");

        return file;
    }

    public List<String> getIncludedIntegrationToolsID()
    {
        String strInclude = getProperty( PREF_INCLUDED_INTEGRATION_TOOLS, null);

        // A missing or blank setting returns null rather than an empty list. Otherwise the comma
        // list is split by StringUtil.separateList.
        return strInclude != null && !strInclude.trim().isEmpty() ? StringUtil.separateList( strInclude, ",", true, true) : null;
    }

    /**
     * @return File in which the v6.x settings is saved.
     */
    public File getFTSetupFileVersion6()
    {
        File file = null;

        // On non-Windows systems each entry under /Users is tried in the order File.list returns
        // it, and the first user who has the setup file wins. The result is null if no user has it
        // or /Users cannot be listed.
        if( !LUtil.WIN)
        {
            // Mac OS X

            File fileUsers = new File( "/Users");
            String[] rgstr = fileUsers.list();
            File fileTmp = null;

            for( int i = 0, iM = rgstr == null ? 0 : rgstr.length; i < iM; i++)
            {
                fileTmp = new File( fileUsers, rgstr[i]);
                fileTmp = new File( fileTmp, "Library/Preferences/FileTrain/FileTrainSetup.xml");

                if( fileTmp.exists())
                {
                    file = fileTmp;

                    break;
                }
            }
        }
        else
        {
            // Windows.

            String strTmp = LUtil.getSystemEnvironmentValue( "LOCALAPPDATA");

            // The Windows path is built without checking that it exists. If LOCALAPPDATA yields
            // null, File treats the parent as absent and the path becomes relative to the working
            // directory.
            file = new File( new File( new File( strTmp, "FileTrain"), "Preferences"), "FileTrainSetup.xml");

            strTmp = null;
        }

        return file;
    }

    public String getInitialAdminLogin()
    {
        // Returns an empty string, not null, when the initial admin login is unset.
        return getProperty( PREF_INITIAL_ADMIN_LOGIN, "");
    }

    public String getInitialAdminPassword()
    {
        return getProperty( PREF_INITIAL_ADMIN_PASSWORD, "");
    }

    public File getLibFolder()
    {
        File file = new File( System.getProperty( "user.dir"));
        file = new File( file, "lib");

        return file;
    }

    protected EventListenerList getListenerList()
    {
        // The field is transient, so it is null after deserialization, and this check recreates
        // the list in that case.
        if( mlistenerList == null)
        {
            mlistenerList = new EventListenerList();
        }

        return mlistenerList;
    }

    public double getLiveLogCacheLimit()
    {
        return 12;
    }

    public File getLogFolder()
    {
        String strFolder = getProperty( "logFolder", null);

        // Same create, check and fall back sequence as getCacheFolder, using the logFolder setting
        // and SERVER_CONFIG_FOLDER_LOG_DEFAULT.
        File file = strFolder != null && !strFolder.isEmpty() ? new File( strFolder) :
            new File( SERVER_CONFIG_FOLDER_LOG_DEFAULT);

        if( file != null)
        {
            file.mkdirs(); // Create if not exist.
        }

        if( file == null || !LUtil.checkFolderWrite( file.getPath()))
        {
            // No valid folder specified. Assume and use default.

            file = new File( SERVER_CONFIG_FOLDER_LOG_DEFAULT);
            file.mkdirs(); // Create if not exist.

            if( file.exists())
            {
                // Default exists. Assume valid since we just created this folder.

                // Explicitly write over the faulty value.
                setProperty( "logFolder", SERVER_CONFIG_FOLDER_LOG_DEFAULT);
            }
        }

        return file;
    }

    public int getLogFolderCleanupDays()
    {
        int i = SERVER_CONFIG_LOG_FOLDER_CLEANUP_DAYS_DEFAULT;

        try
        {
            // Any exception from getIntProperty is swallowed and the default of 3 days is kept.
            i = getIntProperty( "logFolderCleanupDays",
                SERVER_CONFIG_LOG_FOLDER_CLEANUP_DAYS_DEFAULT);
        }
        catch( Exception e)
        {
        }

        return i;
    }

    public Level getLogLevel()
    {
        try
        {
            // Level.parse accepts a level name such as WARNING or a numeric value such as 900.
            // Anything it rejects falls through to INFO.
            return Level.parse( getProperty( "logLevel", SERVER_CONFIG_LOG_LEVEL_DEFAULT
                .getName()));
        }
        catch( Exception e)
        {
        }

        return SERVER_CONFIG_LOG_LEVEL_DEFAULT;
    }

    public File getOldPreferenceFile()
    {
        String strTmp = System.getProperty( "user.dir");

        // Path of the older settings file in the same config folder as CorbitServerConfig.xml; it
        // is only built, not checked for existence.
        File file = new File( new File( strTmp, "config"), "CorbitServerSetup.xml");

        return file;
    }

    public List<File> getPlugins()
    {
        String strPluginList = getProperty( ServerPropertiesManager.PREF_PLUGIN_FILE_LIST, "");

        StringTokenizer tokenFileList = null;
        String strTmp = null;
        File fileTmp = null;
        List<File> lstFile = new ArrayList<File>();

        try
        {
            // StringTokenizer skips empty tokens and each token is trimmed. So "a.jar,,b.jar" and
            // "a.jar, b.jar" both give a.jar and b.jar, and an empty setting gives an empty list.
            tokenFileList = new StringTokenizer( strPluginList, ",");
        }
        catch( Throwable t)
        {
        }

        while( tokenFileList != null && tokenFileList.hasMoreElements())
        {
            strTmp = tokenFileList.nextToken().trim();
            fileTmp = new File( strTmp);
            lstFile.add( fileTmp);
        }

        strPluginList = null;
        tokenFileList = null;
        strTmp = null;
        fileTmp = null;

        return lstFile;
    }

    /**
     * The static default-path constants further down call this during class initialization, before
     * the mfileRoot declaration is reached. That works because mfileRoot has no initializer that
     * would overwrite the value set here.
     */
    public static File getRootFolder()
    {
        // Lazily resolved from the working directory.
        if( mfileRoot == null)
        {
            mfileRoot = new File( System.getProperty( "user.dir"));
        }

        return mfileRoot;
    }

    public File getSupportCaseFolder( String strSupportUID)
    {
        // A null or empty setting falls back to DEFAULT_SUPPORT_CASE_FOLDER. Each support UID gets
        // its own subfolder, created at once. A null strSupportUID makes the File constructor
        // throw NullPointerException.
        String strFolder = getProperty( PREF_SUPPORT_CASE_FOLDER, DEFAULT_SUPPORT_CASE_FOLDER);

        if( strFolder == null || strFolder.isEmpty())
        {
            strFolder = DEFAULT_SUPPORT_CASE_FOLDER;
        }

        File file = new File( strFolder);
        file = new File( file, strSupportUID);
        file.mkdirs();

        // On a failed write check, the UID subfolder is recreated under the default root. The
        // default root, not the UID path, is then written back to the setting.
        if( !LUtil.checkFolderWrite( file.getPath()))
        {
            // No valid folder specified. Assume and use default.
            file = new File( DEFAULT_SUPPORT_CASE_FOLDER, strSupportUID);
            file.mkdirs(); // Create if not exist.

            if( file.exists())
            {
                // Default exists. Assume valid since we just created this folder.

                // Explicitly write over the faulty value.
                setProperty( PREF_SUPPORT_CASE_FOLDER, DEFAULT_SUPPORT_CASE_FOLDER);
            }
        }

        return file;
    }

    public SMTPModel getSupportSMTPModel()
    {
        // Retrieve SMTP VC for support cases, or return default.
        String strVCID = getProperty( PREF_SUPPORT_SMTP_VCID, "");
        SMTPModel smtp = null;

        // An empty ID returns CorbitServerUtil's default support model. Otherwise the first model
        // the SMTP handler finds for that ID is used, and null is returned when the lookup throws
        // IOException or finds nothing.
        if( strVCID.length() < 1)
        {
            if( smtp == null)
            {
                smtp = CorbitServerUtil.getDefaultSupportSMTPModel();
            }
        }
        else
        {
            // Look up the configured SMTP model by ID.
            List<SMTPModel> lst = null;

            try
            {
                lst = CorbitServer.getDBServer().getHandlerSMTP().getItems( strVCID, null, true);
            }
            catch( IOException e)
            {
                e.printStackTrace();
            }

            smtp = lst != null && lst.size() > 0 ? lst.get( 0) : null;
        }

        return smtp;
    }

    public File getSystemBackupFolder()
    {
        // Same create, check and fall back sequence as getCacheFolder, for the system backup
        // folder.
        String strFolder = getProperty( "systemBackupFolder", null);

        File file = strFolder != null && !strFolder.isEmpty() ? new File( strFolder) :
            new File( SERVER_CONFIG_SYSTEM_BACKUP_FOLDER_DEFAULT);

        if( file != null)
        {
            file.mkdirs(); // Create if not exist.
        }

        if( file == null || !LUtil.checkFolderWrite( file.getPath()))
        {
            // No valid folder specified. Assume and use default.
            file = new File( SERVER_CONFIG_SYSTEM_BACKUP_FOLDER_DEFAULT);
            file.mkdirs(); // Create if not exist.

            if( file.exists())
            {
                // Default exists. Assume valid since we just created this folder.

                // Explicitly write over the faulty value.
                setProperty( "systemBackupFolder",
                    SERVER_CONFIG_SYSTEM_BACKUP_FOLDER_DEFAULT);
            }
        }

        return file;
    }

    public int getSystemBackupFolderCleanupDays()
    {
        int i = SERVER_CONFIG_SYSTEM_BACKUP_FOLDER_CLEANUP_DAYS_DEFAULT;

        try
        {
            // Exceptions are swallowed, leaving the 10-day default.
            i = getIntProperty( "systemBackupFolderCleanupDays",
                SERVER_CONFIG_SYSTEM_BACKUP_FOLDER_CLEANUP_DAYS_DEFAULT);
        }
        catch( Exception e)
        {
        }

        return i;
    }

    /**
     * @return The prefix used for temporary files of the Corbit server.
     */
    public String getTempFilePrefix()
    {
        return "Corbit7";
    }

    public File getTempFolder()
    {
        // Unlike the other folders, an unset temp setting has no fallback constant. Null goes
        // straight to the JVM temp folder, and nothing is written back.
        String strFolder = getProperty( "tempFolder", null);

        File file = strFolder != null && !strFolder.isEmpty() ? new File( strFolder) : null;

        if( file != null)
        {
            file.mkdirs(); // Create if not exist.
        }

        if( file == null || !LUtil.checkFolderWrite( file.getPath()))
        {
            // No valid folder specified. Use the system temp folder.
            file = new File( System.getProperty( "java.io.tmpdir"));
        }
        else
        {
            // A usable configured folder also becomes java.io.tmpdir, so later readers of that
            // property in this JVM see it.
            System.setProperty( "java.io.tmpdir", file.getPath());
        }

        return file;
    }

    public File getVersionBackupFolder()
    {
        String strFolder = getProperty( "versionBackupFolder", null);

        // An unset or empty setting goes straight to the default, which is then written into the
        // setting if it exists.
        File file = strFolder != null && !strFolder.isEmpty() ? new File( strFolder) : null;

        if( file != null)
        {
            file.mkdirs(); // Create if not exist.
        }

        if( file == null || !LUtil.checkFolderWrite( file.getPath()))
        {
            // No valid folder specified. Assume and use default.

            file = new File( SERVER_CONFIG_FOLDER_VERSION_BACKUP_DEFAULT);
            file.mkdirs(); // Create if not exist.

            if( file.exists())
            {
                // Default exists. Assume valid since we just created this folder.

                // Explicitly write over the faulty value.
                setProperty( "versionBackupFolder",
                    SERVER_CONFIG_FOLDER_VERSION_BACKUP_DEFAULT);
            }
        }

        return file;
    }

    /**
     * Notifies listeners after a property has been removed.
     * 
     * @param strKey
     *            The key of the preferences value.
     * @param objValue
     *            The removed value.
     */
    @Override
    protected void propertyRemoved( String strKey, Object objValue)
    {
        // The base hook runs first. Listeners then get the removed value as a string, or null.
        super.propertyRemoved( strKey, objValue);

        firePropertyRemoved( strKey, objValue == null ? null : objValue.toString());
    }

    /**
     * Applies special cases of setting preferences and notifies listeners.
     * 
     * @param strKey
     *            The key of the preferences value.
     * @param objOldValue
     *            The old value.
     * @param strNewValue
     *            The value to set.
     */
    @Override
    protected void propertySet( String strKey, final Object objOldValue, final String strNewValue)
    {
        super.propertySet( strKey, objOldValue, strNewValue);

        // Special keys are applied after the base hook. For tempFolder and logFolder, strNewValue
        // must be non-null, since new File(null) throws NullPointerException, and a temp folder
        // only takes effect if it passes the write check.
        if( "tempFolder".equals( strKey))
        {
            setTempFolder( new File( strNewValue));
        }

        if( "logFolder".equals( strKey))
        {
            setLogFolder( new File( strNewValue));
        }

        if( "logFolderCleanupDays".equals( strKey))
        {
            try
            {
                // A non-integer value is ignored. A valid one is stored again through
                // setLogFolderCleanupDays and pushed to LUtil.
                setLogFolderCleanupDays( Integer.parseInt( strNewValue));
            }
            catch( Exception e)
            {
            }
        }

        if( "logLevel".equals( strKey))
        {
            // The log level change is deferred to the Swing event thread. Level.parse runs inside
            // that task, so an unparsable value fails there rather than in this call.
            SwingUtilities.invokeLater( () -> setLogLevel( Level.parse( strNewValue)));
        }

        // Listeners are notified last, after the special cases are applied or scheduled, so the
        // log level task may still be pending when they run.
        firePropertySet( strKey, objOldValue == null ? null : objOldValue.toString(), strNewValue);
    }

    public void removeServerPropertiesManagerListener( ServerPropertiesManagerListener listener)
    {
        getListenerList().remove( ServerPropertiesManagerListener.class, listener);
    }

    public void setLogFolder( File file)
    {
        // Only pushes the path into LUtil and does not store the setting; propertySet has already
        // stored it when it calls this.
        if( file != null)
        {
            LUtil.put( "logFolder", file.getPath(), true);
        }
    }

    public void setLogFolderCleanupDays( int iDays)
    {
        // Writes the setting and then pushes the same number to LUtil, so both hold the same
        // value.
        setProperty( "logFolderCleanupDays", "" + iDays);

        LUtil.put( "logFolderCleanupDays", iDays, true);
    }

    public void setLogLevel( Level level)
    {
        // A null level is ignored. Otherwise the name is stored, for example Level.FINE as "FINE",
        // and the Level object itself goes to LUtil.
        if( level != null)
        {
            setProperty( "logLevel", level.getName());

            LUtil.put( "logLevel", level, true);
        }
    }

    public void setPlugins( List<File> lstPlugin)
    {
        // Joins paths with commas in list order, the format getPlugins splits. A path that
        // contains a comma comes back as two entries, and a null or empty list stores an empty
        // string.
        StringBuffer strPlugins = new StringBuffer();

        if( lstPlugin != null)
        {
            for( File fileTmp : lstPlugin)
            {
                if( strPlugins.length() > 0)
                {
                    strPlugins.append( ",");
                }

                strPlugins.append( fileTmp.getPath());
            }
        }

        setProperty( ServerPropertiesManager.PREF_PLUGIN_FILE_LIST, strPlugins.toString());
    }

    private void setTempFolder( File file)
    {
        // Paths that fail the write check are ignored without notice, leaving LUtil and
        // java.io.tmpdir unchanged.
        if( file != null && LUtil.checkFolderWrite( file.getPath()))
        {
            LUtil.put( "tempFolder", file.getPath(), true);

            System.setProperty( "java.io.tmpdir", file.getPath());
        }
    }

    // Note: On non-Windows systems, default folders have the Mac Library folders as root (like on a client).
    public static final String SERVER_CONFIG_FOLDER_CACHE_DEFAULT = LUtil.WIN ? new File( getRootFolder(), "caches").getPath() :
        new File( System.getProperty( "user.home"), "Library/Caches/Corbit").getPath();

    /**
     * As with the cache default, Windows keeps logs under the root folder, while other systems use
     * Library/Logs/Corbit in the user's home.
     */
    public static final String SERVER_CONFIG_FOLDER_LOG_DEFAULT = LUtil.WIN ? new File( getRootFolder(), "logs").getPath() :
        new File( System.getProperty( "user.home"), "Library/Logs/Corbit").getPath();

    /**
     * Version and system backups sit under the root folder on every platform.
     */
    public static final String SERVER_CONFIG_FOLDER_VERSION_BACKUP_DEFAULT =
        new File( getRootFolder(), "backup/versionBackup").getPath();

    public static final int SERVER_CONFIG_LOG_FOLDER_CLEANUP_DAYS_DEFAULT = 3;

    public static final Level SERVER_CONFIG_LOG_LEVEL_DEFAULT = Level.INFO;

    public static final String SERVER_CONFIG_SYSTEM_BACKUP_FOLDER_DEFAULT =
        new File( getRootFolder(), "backup/systemBackup").getPath();

    public static final int SERVER_CONFIG_SYSTEM_BACKUP_FOLDER_CLEANUP_DAYS_DEFAULT = 10;

    public static final String SERVER_CONFIG_SYSTEM_BACKUP_TIME_DEFAULT = "23:00";

    public static final int SERVER_CONFIG_SYSTEM_BACKUP_INTERVAL_DEFAULT = 24;

    public static final String SERVER_CONFIG_WWW_SSL_KEYALIAS_DEFAULT = "corbit";

    /**
     * Null, so getAllowedKeys records no default keystore file.
     */
    public static final String SERVER_CONFIG_WWW_SSL_KEYFILE_DEFAULT = null;

    public static final String SERVER_CONFIG_WWW_SSL_KEYPASSWORD_DEFAULT = "password";

    public static final String SERVER_CONFIG_WWW_SSL_KEYTYPE_DEFAULT = "PKCS12";

    public static final int SERVER_CONFIG_WWW_SSL_PORT_DEFAULT = 3443;

    // Deprecated preference key for the support SMTP. Newer builds use PREF_SUPPORT_SMTP_VCID.
    public static final String DEPRECATED_PREF_SUPPORT_SMTP = "supportSMTP";

    // The server option names for initial admin
    public static final String PREF_INITIAL_ADMIN_LOGIN = "initial-admin.login";

    public static final String PREF_INITIAL_ADMIN_PASSWORD = "initial-admin.password";

    // Preference for saving object ID of SMTPModel used for support.
    public static final String PREF_SUPPORT_SMTP_VCID = "supportSMTPID";

    public static final String PREF_SUPPORT_CASE_FOLDER = "supportCaseFolder";

    /**
     * Computed from getRootFolder at class load, so it follows user.dir as it was at that moment.
     */
    public static final String DEFAULT_SUPPORT_CASE_FOLDER = new File( getRootFolder(), "_supportCase").getPath();

    public static final String PREF_INCLUDED_INTEGRATION_TOOLS = "includedIntegrationTools";

    public static final String PREF_INIT_LICENSE = "init-license";

    public static final String PREF_PORTFOLIO_PAGESIZE = "portfolio.pageSize";

    public static final int DEFAULT_PORTFOLIO_PAGESIZE = 5000;

    /**
     * Initialized here, and recreated by getListenerList whenever it is null.
     */
    protected transient EventListenerList mlistenerList = new EventListenerList();

    /**
     * Assigned only by getRootFolder on its first call and kept after that.
     */
    private static transient File mfileRoot;
}

/*
 * Runs an embedded Tomcat for the web service. doSetup configures it: the port, a _www base folder
 * under the server root, the locale files moved in, a plain connector with an optional SSL
 * connector, and one root context holding CorbitServlet and a CORS filter mapped to the same
 * paths. doStart starts the instance that doSetup configured. doStop pauses the plain connector
 * and drains its thread pool, then stops, destroys and awaits Tomcat. It then clears the field, so
 * the next getTomcat call builds a fresh instance for the next setup.
 */
package se.obmevo.corbit.server.service;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;

import se.obmevo.corbit.common.CorbitConstants;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.util.ServerPropertiesManager;
import se.obmevo.corbit.server.www.CorbitCORSFilter;
import se.obmevo.corbit.server.www.CorbitServlet;
import se.obmevo.core.LUtil;
import se.obmevo.util.FileUtil;

/**
 * Internal server class with code unique for starting and
 * stopping the embedded web server.
 * 
 * The web service has two parts:
 * 
 * 1. The embedded web server (Tomcat)
 * 2. The Servlet running within the web server (CorbitServlet)
 */
public class CorbitWebServerThread extends ACorbitServiceThread {
    /** Reference to the tomcat that is the base for this server */
    private Tomcat mtomcat;
    /** Wrapper for the servlet */
    private Wrapper mwrapperService;
    
    /**
     * Constructor
     * 
     * @param   service
     */
    public CorbitWebServerThread(CorbitWebServer service) {
        super(service);
    }
    
    /**
     * Moves locale files, skipping hidden ones, and deletes the source folder
     *  
     * @param   fileSource
     * @param   fileDestination Should be a directory, no checks is performed
     */
    private void copyLocaleFiles(File fileSource, File fileDestination) {
        // Failed moves are only logged. FileUtil.delete is called on the source folder only when
        // no move failed, also when it does not exist. Hidden entries are never moved.
        boolean fAllMoved = true;
        if (fileSource.exists()) {
            String[] rgstr = fileSource.list();
            File fileLocale = null;
            
            // list() returns null when the folder cannot be read, and that case is treated as an
            // empty folder.
            for (int i = 0, iM = rgstr == null ? 0 : rgstr.length; i < iM; i++) {
                fileLocale = new File(fileSource, rgstr[i]);
                
                // A skipped hidden entry does not clear fAllMoved, so it does not block the delete
                // of the source folder below.
                if (!FileUtil.isHidden(fileLocale)) {
                    try {
                        // Each entry keeps its own name at the destination, so a file named x in
                        // locale ends up as WEB-INF/locale/x under _www.
                        FileUtil.move(fileLocale, new File(fileDestination, rgstr[i]));
                        log(Level.INFO, "Moved locale file <b>" + rgstr[i] + "</b> to web server location <b>" + fileDestination.getPath() + "</b>");
                    } catch (IOException e) {
                        // One failed entry is enough to keep the source folder, so the file that
                        // was not moved is still there the next time doSetup runs this move.
                        fAllMoved = false;
                        log(Level.WARNING, "Could not move locale file <b>" + rgstr[i] + "</b> to web server location <b>" + fileDestination.getPath() + "</b>");
                    }
                }
            }
        }
        if (fAllMoved)
            FileUtil.delete(fileSource);
    }

    @Override
    protected void doHandle() {
        // Not in use
    }

    @Override
    protected void doStart() throws LifecycleException {
        // Starts the instance that doSetup configured; a LifecycleException from Tomcat goes to
        // the caller.
        getTomcat().start();
    }

    /**
     * Configures the embedded web server: port, base folder, connectors,
     * the Corbit servlet and its CORS filter.
     */
    @Override
    protected void doSetup() {
        String strServletName = "CorbitServlet";
        
        int iPort = CorbitServer.getPrefManager().getIntProperty("www.port", CorbitConstants.SERVER_CONFIG_WWW_PORT_DEFAULT);
        getTomcat().setPort(iPort);
        File fileBaseServer = ServerPropertiesManager.getRootFolder();
        // The web server's files live in _www under the server root, and the locale folder moved
        // below sits in the same root.
        File fileBaseWWW = new File(fileBaseServer, "_www");
        
        // Creates the folder, with 755 passed as its permission string, before Tomcat is pointed
        // at it as its base folder.
        LUtil.mkdirs(fileBaseWWW, "755", this);

        // Web server specific
        getTomcat().setBaseDir(fileBaseWWW.getPath());
            
        if (isLogging(Level.INFO)) {
            log(Level.INFO, "Web server will use <b>" + fileBaseWWW.getPath() + "</b> as root folder");
        }
        // Move files, do after setting the base directory
        copyLocaleFiles(new File(fileBaseServer, "locale"), new File(fileBaseWWW, "WEB-INF/locale"));

        Connector conn = null;
        
        String strKeyFile = CorbitServer.getPrefManager().getProperty("www.ssl.keystoreFile", ServerPropertiesManager.SERVER_CONFIG_WWW_SSL_KEYFILE_DEFAULT);
        String strSSLEnabled = CorbitServer.getPrefManager().getProperty("www.ssl.enabled", null);

        // No key file is defined, assume that SSL is not used
        if (strKeyFile != null && !strKeyFile.isEmpty() && (strSSLEnabled == null || "true".equals(strSSLEnabled))) {
            // getSslConnector reads its own port and keystore settings, separate from iPort.
            conn = getSslConnector();
            // The plain connector is created first, so it stays beside the SSL one and redirects to it
            getTomcat().getConnector().setRedirectPort(conn.getPort());
            getTomcat().getService().addConnector(conn);
            if (isLogging(Level.INFO)) {
                log(Level.INFO, "Has connector <b>" + conn.getScheme() + "://" + getTomcat().getServer().getAddress() + ":" + conn.getPort() + "/" + strServletName + "</b>");
            }
        } else {
            // Initiate default connect
            getTomcat().getConnector();
            if (isLogging(Level.INFO)) {
                log(Level.INFO, "Has connector <b>http://" + getTomcat().getServer().getAddress() + ":" + iPort + "/" + strServletName + "</b>");
            }
        }
        // One root context at "/" uses _www as its document base, and the servlet, the mappings
        // and the filter below are all added to it.
        Context rootCtx = getTomcat().addContext("/", fileBaseWWW.getAbsolutePath());
        if (isLogging(Level.INFO)) {
            log(Level.INFO, "Web server adds Corbit web server application");
        }
        
        // Register the Corbit servlet
        setWrapper(Tomcat.addServlet(rootCtx, strServletName, new CorbitServlet((CorbitWebServer)getService())));

        // The same four paths are mapped to the servlet and to the CORS filter, so every path that
        // reaches the servlet also passes the filter. Servlet paths are case sensitive, which is
        // why both /corbit and /Corbit are listed.
        List<String> lstServerAlias = new ArrayList<String>();
        lstServerAlias.add("/CorbitServlet");
        lstServerAlias.add("/corbit");
        lstServerAlias.add("/Corbit");
        lstServerAlias.add("/corbitserver");
        
        for (String strAlias : lstServerAlias) {
            rootCtx.addServletMappingDecoded(strAlias /** Url Pattern */, strServletName);            
        }
        // The filter is declared by class name, so Tomcat creates the instance itself. Its simple
        // name is the key that links the FilterMap below to this FilterDef.
        Class<CorbitCORSFilter> filterClass = CorbitCORSFilter.class;
        String filterName = filterClass.getSimpleName();
        
        FilterDef def = new FilterDef();
        def.setFilterName(filterName);
        def.setFilterClass(filterClass.getName());
        rootCtx.addFilterDef(def);
        FilterMap map = new FilterMap();
        map.setFilterName(filterName);
        // The map matches requests by servlet name as well as by each URL pattern added below.
        map.addServletName(strServletName);
        
        for (String strAlias : lstServerAlias) {
            map.addURLPattern(strAlias);            
        }

        rootCtx.addFilterMap(map);
        rootCtx = null;
        fileBaseServer = null;
        fileBaseWWW = null;
    }
    
    @Override
    protected void doStop() {
        try {
            // Pausing the plain connector stops it from taking new connections while the requests
            // already in progress run on.
            getTomcat().getConnector().pause();
            Executor executor = getTomcat().getConnector().getProtocolHandler().getExecutor();
            log(Level.FINE, "Waits for web server executor: " + executor);
            // Only a java.util.concurrent ThreadPoolExecutor is drained. With any other executor,
            // or none, the wait is skipped and stop follows at once.
            if (executor instanceof ThreadPoolExecutor) {
                try {
                    ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) executor;
                    threadPoolExecutor.shutdown();
                    // shutdown lets queued and running tasks finish. If they are not done after 30
                    // seconds, only a warning is logged and the stop below goes ahead.
                    if (!threadPoolExecutor.awaitTermination(30, TimeUnit.SECONDS)) {
                        log(Level.WARNING, "Web server thread pool did not shut down gracefully within 30 seconds. Proceeding with forceful shutdown");
                    }
                }
                catch (InterruptedException ex) {
                    // The interrupt flag is set again so the caller can still see it, and the stop
                    // steps below still run.
                    Thread.currentThread().interrupt();
                }
            }
            log(Level.INFO, "Stops embedded web server");
            getTomcat().stop();
            // Destroying releases the ports, so a restart can bind them again
            getTomcat().destroy();
            log(Level.FINE, "Waits for fully stopped embedded web server");
            getTomcat().getServer().await();
            log(Level.INFO, "Embedded web server fully stopped");
        } catch (Exception e) {
            if (isLogging(Level.SEVERE))
                log(Level.SEVERE, "Web server could not be destroyed", e);
        } finally {
            // The field is cleared even after a failure, so a destroyed Tomcat is never reused:
            // the next getTomcat call creates a new one.
            mtomcat = null;
        }
    }
    
    private static Connector getDefaultConnector() {
        Connector connector = new Connector();
        int iPort = CorbitServer.getPrefManager().getIntProperty("www.port", CorbitConstants.SERVER_CONFIG_WWW_PORT_DEFAULT);
        
        connector.setPort(iPort);
        connector.setSecure(false);
        connector.setScheme("http"); //$NON-NLS$
        
        // Set 100 Mb
        connector.setMaxPostSize(100 * 1024 * 1024);
        return connector;
    }

    /**
     * Creates the Tomcat on first use. Every method here reaches it through this call, so after
     * doStop clears the field, the next call starts with a new instance.
     */
    private Tomcat getTomcat() {
        if (mtomcat == null)
            mtomcat = new Tomcat();
        return mtomcat;
    }

    private static Connector getSslConnector() {
        Connector connector = new Connector();
        // Retrieve parameters to configure HTTPs connection
        int iPort = CorbitServer.getPrefManager().getIntProperty("www.ssl.port", ServerPropertiesManager.SERVER_CONFIG_WWW_SSL_PORT_DEFAULT);
        String strKeyAlias = CorbitServer.getPrefManager().getProperty("www.ssl.keyAlias", "corbit");
        String strKeyPass = CorbitServer.getPrefManager().getProperty("www.ssl.keystorePass", "password");
        String strKeyType = CorbitServer.getPrefManager().getProperty("www.ssl.keystoreType", "PKCS12");
        String strKeyFile = CorbitServer.getPrefManager().getProperty("www.ssl.keystoreFile", ServerPropertiesManager.SERVER_CONFIG_WWW_SSL_KEYFILE_DEFAULT);
        
        connector.setPort(iPort);
        connector.setSecure(true);
        connector.setScheme("https"); //$NON-NLS$
        
        // SSL is switched on through a connector property, and maxThreads caps the request threads
        // at 200.
        connector.setProperty("SSLEnabled", "true");
        connector.setProperty("maxThreads", "200");
        
        //TLS version is currently hard coded
        SSLHostConfig sslHostConfig = new SSLHostConfig();
        sslHostConfig.setSslProtocol("TLS");
        // One certificate entry is added; it is looked up in the keystore by alias, using the
        // configured store password and type.
        SSLHostConfigCertificate cert = new SSLHostConfigCertificate(sslHostConfig, SSLHostConfigCertificate.Type.UNDEFINED);
        cert.setCertificateKeyAlias(strKeyAlias);
        cert.setCertificateKeystorePassword(strKeyPass);
        cert.setCertificateKeystoreType(strKeyType);
        cert.setCertificateKeystoreFile(new File(strKeyFile).getAbsolutePath());
        sslHostConfig.addCertificate(cert);
        connector.addSslHostConfig(sslHostConfig);
        return connector;
    }

    private Wrapper getWrapper() {
        return mwrapperService;
    }

    private void setWrapper(Wrapper wrapper) {
        mwrapperService = wrapper;
    }
}

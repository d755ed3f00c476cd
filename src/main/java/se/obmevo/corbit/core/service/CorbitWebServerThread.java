/*
 * Runs an embedded Tomcat web server as a service thread. doSetup configures one lazily created
 * Tomcat instance: its port, a base folder under the server root, locale files moved into that
 * folder, an HTTPS connector when a keystore file is configured and SSL is not switched off, and
 * one servlet mapped under several path aliases with a CORS filter on the same paths. doStart
 * starts that same instance. doStop pauses the connector, drains its executor, stops Tomcat and
 * drops the instance, so the next getTomcat call builds a fresh one.
 */
package se.obmevo.corbit.core.service;

import com.bravea.util.FileUtil;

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

import se.obmevo.corbit.core.CorbitServer;
import se.obmevo.corbit.core.util.ServerPropertiesManager;
import se.obmevo.corbit.www.CorbitCORSFilter;
import se.obmevo.corbit.www.CorbitServlet;
import se.obmevo.core.LUtil;

/**
 * Thread running the embedded web server.
 * 
 */
public class CorbitWebServerThread extends ACorbitServiceThread 
{
	/**
	 * Created on demand by getTomcat and set to null in doStop's finally block, so a stop followed
	 * by a new setup configures a new instance rather than the stopped one.
	 */
	private Tomcat mtomcat;
	/**
	 * Holds the servlet wrapper returned by Tomcat.addServlet in doSetup.
	 */
	private Wrapper mwrapperService;
	
	/**
	 * Instance web server thread for the server service.
	 * @param service The service for this thread.
	 */
	public CorbitWebServerThread(CorbitWebServer service)
	{
		super(service);
	}
	
	/**
	 * Non-hidden entries are moved. The source folder is then passed to FileUtil.delete only if
	 * every move succeeded.
	 */
	private void copyLocaleFiles(File fileSource, File fileDestination)
	{
		// A missing source folder is skipped, so setup runs the same way whether or not the locale
		// files were already moved.
		if(fileSource.exists())
		{
			String[] rgstr = fileSource.list();
			File fileLocale = null;
			boolean fMoved = true;
			// File.list returns null when the path is not a readable directory; that case counts
			// as zero entries and leaves fMoved true.
			int iM = rgstr == null ? 0 : rgstr.length; 
			for(int i=0 ; i<iM ; i++)
			{
				fileLocale = new File(fileSource, rgstr[i]);
				if(!FileUtil.isHidden(fileLocale))
				{
					try
					{
						FileUtil.move(fileLocale, new File(fileDestination, rgstr[i]));
						log(Level.INFO, "Moved locale file <b>" + rgstr[i] + "</b> to web server location <b>" + fileDestination.getPath() + "</b>");
					}
					catch(IOException exc)
					{
						log(Level.WARNING, "Could not move locale file <b>" + rgstr[i] + "</b> to web server location <b>" + fileDestination.getPath() + "</b>");
						// A single failed move is enough to keep the source folder, so the entry
						// that could not be moved stays where it was.
						fMoved = false;
					}
				}
			}
			if(fMoved)
				FileUtil.delete(fileSource);
		}
	}
	
	/**
	 * Starts web server by starting the embedded Tomcat server.
	 */
	protected void doStart() throws LifecycleException
	{
		getTomcat().start();
	}

	/**
	 * Prepare web server. 
	 * This method instantiate, setup and prepare default, i.e. most commonly used, connecters. 
	 */
	protected void doSetup() 
	{
		String strServletName = "CorbitServlet";
		int iPort = CorbitServer.getPrefManager().getIntProperty("www.port", 1976);
		
		//
		//	Setup tomcat instance
		//
		getTomcat().setPort(iPort);
		File fileBaseServer = ServerPropertiesManager.getRootFolder();
		// The "_www" folder is both Tomcat's base directory and the document base of the root
		// context added below.
		File fileBaseWWW = new File(fileBaseServer, "_www");	
		LUtil.mkdirs(fileBaseWWW, "755", this);
		getTomcat().setBaseDir(fileBaseWWW.getPath());
		if(isLogging(Level.INFO))
			log(Level.INFO, "Web server will use <b>" + fileBaseWWW.getPath() + "</b> as root folder");

		// Entries from "<root>/locale" end up in "<root>/_www/WEB-INF/locale".
		copyLocaleFiles(new File(fileBaseServer, "locale"), new File(fileBaseWWW, "WEB-INF/locale"));
		
		//
		//	Create connectors
		//
		Connector conn = null;
		String strKeyFile = CorbitServer.getPrefManager().getProperty("www.ssl.keystoreFile", ServerPropertiesManager.SERVER_CONFIG_WWW_SSL_KEYFILE_DEFAULT);
		String strSSLEnabled = CorbitServer.getPrefManager().getProperty("www.ssl.enabled", null);
		if(
				(strKeyFile != null && !strKeyFile.isEmpty()) && 
				(strSSLEnabled == null || "true".equals(strSSLEnabled))) 
		{
			conn = getSslConnector();
			getTomcat().getService().addConnector(conn);
			
			getTomcat().getConnector().setRedirectPort(conn.getPort());
			if(isLogging(Level.INFO))
				log(Level.INFO, "Has connector <b>" + 
						conn.getScheme() + "://" + getTomcat().getServer().getAddress() + ":" + conn.getPort() + "/" + strServletName +
						"</b>");
		}
		else
		{
			// In this branch the default HTTP connector is the only one, and Tomcat creates it on
			// first access.
			conn = getTomcat().getConnector();
			if(isLogging(Level.INFO))
				log(Level.INFO, "Has connector <b>" + 
						"http://" + getTomcat().getServer().getAddress() + ":" + iPort + "/" + strServletName + 
						"</b>");
		}
		
		//
		//	Setup w3c server
		//
		
		//	Servlet context
		Context rootCtx = getTomcat().addContext("/", fileBaseWWW.getAbsolutePath());
		if(isLogging(Level.INFO))
			log(Level.INFO, "Web server adds Corbit web server application");
		//	Servlet
		setWrapper(Tomcat.addServlet(rootCtx, strServletName, new CorbitServlet((CorbitWebServer) getService())));
		//	Servlet mapping
		List<String> lstServerAlias = new ArrayList<String>();
		// One list drives both the servlet mappings and the filter's URL patterns, so an alias
		// added here gets the CORS filter too.
		lstServerAlias.add("/CorbitServlet");
		lstServerAlias.add("/corbit");
		lstServerAlias.add("/Corbit");
		lstServerAlias.add("/corbitserver");
		for(String strAlias : lstServerAlias)
			rootCtx.addServletMappingDecoded(strAlias, "CorbitServlet");
		
		//
		//	Add filter
		//
		Class<CorbitCORSFilter> filterClass = CorbitCORSFilter.class;
        String filterName = filterClass.getSimpleName();
		// The filter is registered by class name, so Tomcat creates the instance itself. It
		// matches both by servlet name and by every alias pattern.
		FilterDef def = new FilterDef();
        def.setFilterName(filterName);
        def.setFilterClass(filterClass.getName());
        rootCtx.addFilterDef(def);
        FilterMap map = new FilterMap();
        map.setFilterName(filterName);
        map.addServletName("CorbitServlet");
        for(String strAlias : lstServerAlias)
        	map.addURLPattern(strAlias);
        rootCtx.addFilterMap(map);
		
		//
		//	Clean up
		//
		rootCtx = null;
		fileBaseServer = null;
		fileBaseWWW = null;
	}
	
	/**
	 * Stops web server by stopping the embedded Tomcat server. This also stops the tomcat instance... 
	 */
	protected void doStop() 
	{
		try
		{
			// Pausing first stops the connector from taking new requests while the executor drains
			// those already running.
			getTomcat().getConnector().pause();
			
			// Only a ThreadPoolExecutor is shut down and awaited. Any other executor, or none,
			// goes straight on to stopping Tomcat.
			Executor executor = getTomcat().getConnector().getProtocolHandler().getExecutor();
				
			log(Level.FINE, "Waits for web server executor: " + executor);
            if (executor instanceof ThreadPoolExecutor) 
            {
            	try 
            	{
					ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) executor;
					threadPoolExecutor.shutdown();
					// This waits at most 30 s and then stops Tomcat anyway. An interrupt ends the
					// wait and stays set on the thread.
					if(!threadPoolExecutor.awaitTermination(30, TimeUnit.SECONDS)) 
						log(Level.WARNING, "Web server thread pool did not shut down gracefully within 30 seconds. Proceeding with forceful shutdown");
				} 
            	catch(InterruptedException exc) 
            	{
            		Thread.currentThread().interrupt();
				}
            }
            
			log(Level.INFO, "Stops embedded web server");
			getTomcat().stop();
			
			log(Level.FINE, "Waits for fully stopped embedded web server");
			getTomcat().getServer().await();
			
			log(Level.INFO, "Embedded web server fully stopped");
		}
		catch(Exception exc)
		{
			// Any failure in the shutdown sequence is only logged; the finally block still clears
			// the instance.
			if(isLogging(Level.SEVERE))
				log(Level.SEVERE, "Web server could not be destroyed", exc);
		}
		finally
		{
			// Without this reset, getTomcat would hand the stopped instance to the next doSetup
			// and doStart.
			mtomcat = null;
		}
	}
	
	/**
	 * Get default connector, i.e. http connector. A non secure connector. 
	 * @return Connector connector instance.
	 */
	private static Connector getDefaultConnector()
	{
		Connector connector = new Connector();
		int iPort = CorbitServer.getPrefManager().getIntProperty("www.port", 1976);
		connector.setPort(iPort);
		connector.setSecure(false);
		connector.setScheme("http");
		connector.setAttribute("clientAuth", "false");
		connector.setAttribute("protocol", "HTTP/1.1");
		connector.setAttribute("maxThreads", "200");
		connector.setAttribute("protocol", "org.apache.coyote.http11.Http11Protocol");
		return connector; 
	}
	
	/**
	 * Lazy loaded tomcat instance.
	 * @return The tomcat server.
	 */
	private Tomcat getTomcat()
	{
		// Each call after a reset makes a new Tomcat. That is why doSetup and doStart, which both
		// go through this getter, work on the same instance only while mtomcat is non-null.
		if(mtomcat == null)
			mtomcat = new Tomcat();
		return mtomcat;
	}
	
	/**
	 * Get default encrypted ssl connector. 
	 * @return Connector connector instance.
	 */
	private static Connector getSslConnector()
	{
		Connector connector = new Connector();
		int iPort = CorbitServer.getPrefManager().getIntProperty("www.ssl.port", 3443);
		String strKeyAlias = CorbitServer.getPrefManager().getProperty("www.ssl.keyAlias", "corbit");
		String strKeyPass = CorbitServer.getPrefManager().getProperty("www.ssl.keystorePass", "password");
		String strKeyType = CorbitServer.getPrefManager().getProperty("www.ssl.keystoreType", "PKCS12");
		String strKeyFile = CorbitServer.getPrefManager().getProperty("www.ssl.keystoreFile", ServerPropertiesManager.SERVER_CONFIG_WWW_SSL_KEYFILE_DEFAULT);
		
		connector.setPort(iPort);
		connector.setSecure(true);
		connector.setScheme("https");
		connector.setAttribute("keyAlias", strKeyAlias);
		connector.setAttribute("keystorePass", strKeyPass);
		connector.setAttribute("keystoreType", strKeyType);
		connector.setAttribute("keystoreFile", strKeyFile);
		connector.setAttribute("clientAuth", "false");
		connector.setAttribute("protocol", "HTTP/1.1");
		connector.setAttribute("sslProtocol", "TLS");
		connector.setAttribute("maxThreads", "200");
		connector.setAttribute("protocol", "org.apache.coyote.http11.Http11AprProtocol");
		connector.setAttribute("SSLEnabled", true);
		return connector; 
	}
	
	private Wrapper getWrapper()
	{
		return mwrapperService;
	}
	
	private void setWrapper(Wrapper wrapper)
	{
		mwrapperService = wrapper;
	}
}

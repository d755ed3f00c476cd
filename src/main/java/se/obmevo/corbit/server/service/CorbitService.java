package se.obmevo.corbit.server.service;

import java.io.File;
import java.security.Security;
import java.util.logging.Level;

import org.apache.log4j.PropertyConfigurator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import se.obmevo.corbit.server.CorbitDeadlockDetectionThread;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.CorbitServerThreadGroup;
import se.obmevo.corbit.server.ServerLiveWorkflowModel;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;
import se.obmevo.core.LUtil;
import se.obmevo.util.LogUtil;

/**
 * Corbit server service.
 * Setup and starts services, using other service components. Also creates thread group to be used by the access of all operations.<br>
 */

public class CorbitService {
	
	// --------------------------------------- static/global values ---------------------------------------------

	private static CorbitServer mserver;
	/**
	 * Only one service thread is kept. startCorbitService interrupts the old one before replacing
	 * it.
	 */
	private static ServiceThread mthr;

	
	// --------------------------------------- Utils ---------------------------------------------
	
	private static void loadLocale() {
	}


	// --------------------------------------- init ---------------------------------------------
	
	
	public static void main(String[] args) {
		try
		{
			// Initiate logging
			
			LUtil.init("Corbit Service");
			CorbitServer.systemLog("---------------------------------- Server starting...");

			// Add shutdown hook
			Runtime.getRuntime().addShutdownHook(new Closer());

		    loadLocale();
		    
		    // Count server starts
		    updateAppOpened();
		    
			// Create a specific thread group for general threads
		    LUtil.setMainThreadGroup(new CorbitServerThreadGroup());
			
			// Set thread name prefix
		 	LUtil.setThreadNamePrefix("Corbit ");
	     	
			// Exception handling for threads
			Thread.setDefaultUncaughtExceptionHandler(LUtil.getMainThreadGroup());

			// Enable bouncy castle
			Security.addProvider(new BouncyCastleProvider());
			
			CorbitDeadlockDetectionThread thrDeadlock = new CorbitDeadlockDetectionThread();
			thrDeadlock.start();
			
			CorbitServer.systemLog("Creates server instance");
			
			// Create Corbit server
			mserver = new CorbitServer();
			
			// Enhance log printed to console?
			if (CorbitServer.getPrefManager().isDebugging())
			{
				CorbitServer.systemLog("Debug mode enabled");
				// Load log4j properties from default path
				File fileLog4jConfig = new File(System.getProperty("user.dir")+"/config/log4j.properties");
				PropertyConfigurator.configure(fileLog4jConfig.getAbsolutePath());
				CorbitServer.systemLog("Log4j properties file: "+fileLog4jConfig.getAbsolutePath());
			}
			
			// Set current server GLOBAL
			LUtil.put("Corbit.currentServer", mserver);
			
			CorbitServer.systemLog("Server instance is created, log folder: "+LUtil.getLogFolder());
			
			CorbitServer.systemLog("Corbit server version: 8.0");
			CorbitServer.systemLog("Java version: "+System.getProperty("java.version"));
			
			LUtil.log(Level.INFO, "Starts server, system environment: "+CorbitServerUtil.getSystemEnvironment());
			
			// Start service thread
			startCorbitService();
		}
		catch (Exception ex) {
			CorbitServer.systemLog("Failed starting server", ex);
		}
	}
	
	
	/** Stops, if running, and starts Corbit service. */

	public static void startCorbitService() {
		// Stop if running
		if (mthr != null)
		{
			// The interrupt ends the old thread's sleep loop, and its run method returns.
			mthr.interrupt();
		}
		// Set server run
		CorbitServerUtil.setServerRun(true, 0);
		CorbitServer.systemLog("Server is running");
		// Start thread regardless
		mthr = new ServiceThread();
		mthr.start();
	}
	
	/**
	 * Stops Corbit Server.
	 */
	
	public static void stopCorbitService() {
		// Waits up to 5000 ms in 25 ms steps (200 polls) for running workflows, then shuts logging
		// down. The service thread is interrupted last, because as a non-daemon thread it keeps
		// the JVM alive.
		int iTime = 0;
		CorbitServer.systemLog("Stops Corbit Server");
		try
		{
			// Set server stop
			CorbitServer.systemLog("Closing down Corbit service...");
			CorbitServerUtil.setServerRun(false, 0);
			CorbitServer.systemLog("Corbit Server is stopped");
			
			CorbitServerUtil.disposeResources();
			CorbitServer.getDBServer().getHandlerSession().setRunning(false);

			// Wait for running workflow processes to stop
			int iRunningCount = 0;
			// The running count is recomputed from zero on each poll.
			do
			{
				Thread.sleep(25);
				// Count running
				iRunningCount = 0;
				for (ServerLiveWorkflowModel modelWorkflow : CorbitServer.getLiveWorkflowManager().getDataModels())
				{
					if (modelWorkflow.isRunning())
					{
						iRunningCount++;
					}
				}
				LUtil.log(Level.INFO, "Corbit Server has "+iRunningCount+" running workflows");
				iTime += 25;
			} while ((iRunningCount > 0) && (iTime < 5000));
		}	
		catch (Exception ex) {
			LUtil.log(Level.INFO, "Corbit experienced error while closing", ex);
		}
		
		LUtil.log(Level.INFO, "Corbit server has stopped running");
		LUtil.getLogManager().shutdown();
		LogUtil.shutdown();
		if (mthr != null)
		{
			mthr.interrupt();
		}
	}
	
	/**
	 * Read from and written back to JVM system properties. Example: "3" becomes "4", and a missing
	 * value or one below 1 becomes "1". A non-numeric value throws, is ignored, and leaves the
	 * property unchanged.
	 */
	private static void updateAppOpened() {
		String strCount = System.getProperty("Corbit.openAppCount");
		strCount = (strCount == null) ? null : strCount.trim();
		try
		{
			if ((strCount == null) || (Integer.parseInt(strCount) < 1))
			{
				strCount = "1";
			}
			else
			{
				strCount = (Integer.parseInt(strCount)+1)+"";
			}
			System.setProperty("Corbit.openAppCount", strCount);
			CorbitServer.systemLog("Server has now started "+strCount+" times");
			strCount = null;
		}
		catch (Exception ex)
		{
			// Ignore
		}
	}
	
	
	// -------------------------------------- startup thread ----------------------------------------------------------------------------
	
	
	public static class ServiceThread extends Thread {
		
		public ServiceThread() {
			// Create thread in specific thread group
			super((ThreadGroup)LUtil.get("App.mainThreadGroup"), "Corbit service");
			// Non-daemon, so this thread alone keeps the JVM running.
			setDaemon(false);
			LUtil.log(Level.INFO, "Corbit main service thread created");
		}


		@Override
		public void run() {
			LUtil.log(Level.INFO, "Corbit main service thread started");
			
			try
			{
				// Only an interrupt leaves this loop.
				while(true)
				{
					// Sleep
					Thread.sleep(60000);
				}
			}
			catch (Exception ex) {
				LUtil.log(Level.INFO, "Service thread interrupted", ex);
			}
		}
	}

	
	// --------------------------------------- close thread -----------------------------------------------------------------------------
	
	
	public static class Closer extends Thread {
		public Closer() {
			// Create thread in specific thread group
			super((ThreadGroup)LUtil.get("App.mainThreadGroup"), "service closer");
			setDaemon(true);
		}
		
		@Override
		public void run() {
			stopCorbitService();
			
		}
	}

}

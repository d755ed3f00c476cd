package se.obmevo.corbit.core.service;

import com.bravea.util.CommonUtil;
import com.bravea.util.LogUtil;

import java.io.File;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.obmevo.corbit.core.CorbitServer;
import se.obmevo.corbit.core.ServerWorkflowModel;
import se.obmevo.corbit.core.util.ServerPropertiesManagerListener;
import se.obmevo.corbit.service.util.CorbitServerUtil;
import se.obmevo.core.LUtil;

/**
 * Thread for scheduled system backups.
 * 
 */
public class CorbitSystemBackupServerThread extends ACorbitServiceThread 
{
	/**
	 * Listener for changes to system properties.
	 */
	private ServerPropertiesManagerListener mlistenerServerProperties;
	
	/**
	 * Timer holding the next scheduled save.
	 */
	private Timer mtimer;
	
	/**
	 * Next recorded save 
	 */
	private Long mlNextSave;
	
	/**
	 * Instance system backup thread for the server service.
	 * @param service The service for this thread.
	 */
	public CorbitSystemBackupServerThread(CorbitSystemBackupServer service)
	{
		super(service);
	}

	/**
	 * Utility method that calculate next available system backup as long.
	 * @return The calculated system backup as millis.
	 */
	private long calculateNextSystemBackup()
	{
		// The value is "HH:mm" or a bare hour, and it falls back to 23:00 when the property is
		// absent. For example, "7" gives 07:00.
		String strTime = CorbitServer.getPrefManager().getProperty("systemBackupTime", "23:00");
		int iColon = strTime.indexOf(":");
		int iHour = 23;
		int iMinute = 0;
		int iInterval = 24;
		
		try
		{
			// Without a colon the whole string is the hour. An unparsable hour or one outside
			// 0..23 becomes 23, so "25:30" gives 23:30.
			iHour = iColon == -1 ? Integer.parseInt(strTime) : Integer.parseInt(strTime.substring(0, iColon));
			if(iHour < 0 || iHour > 23) iHour = 23;
		}
		catch(Exception exc)
		{
			iHour = 23;
		}
		try
		{
			// Without a colon the minute is 0. An unparsable minute or one outside 0..59 also
			// becomes 0.
			iMinute = iColon == -1 ? 0 : Integer.parseInt(strTime.substring(iColon+1));
			if(iMinute < 0 || iMinute > 59) iMinute = 0;
		}
		catch(Exception exc)
		{
			iMinute = 0;
		}
		
		String strInterval = CorbitServer.getPrefManager().getProperty("systemBackupInterval", "24");
		try
		{
			// The interval is in hours. A value below 1 or an unparsable value becomes 24.
			iInterval = Integer.parseInt(strInterval);
			if(iInterval < 1) iInterval = 24;
		}
		catch(Exception exc)
		{
			iInterval = 24;
		}
		
		Calendar cal = Calendar.getInstance();
		// With no recorded save, the schedule anchors to the configured time of day. After that it
		// steps the interval from the previous save, so a new time setting only applies once
		// mlNextSave is reset to null.
		if(mlNextSave == null)
		{
			cal.set(Calendar.HOUR_OF_DAY, iHour);
			cal.set(Calendar.MINUTE, iMinute);
			cal.set(Calendar.SECOND, 0);
			// If today's slot has passed, use tomorrow's. For example, at 23:30 with "23:00" the
			// next save is tomorrow at 23:00.
			if(cal.getTimeInMillis() < System.currentTimeMillis()) cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		else
		{
			cal.setTimeInMillis(mlNextSave);
			// This steps from the recorded save, not from now. For example, a save at 23:00 with
			// interval 6 gives 05:00 the next day.
			cal.add(Calendar.HOUR_OF_DAY, iInterval);
		}
		
		if(isLogging(Level.INFO))
			log(Level.INFO,
					"Calculates system backup time from time <b>" + strTime + "</b> and internval <b>" + strInterval + "</b>, " +
					"result: <i>" + CommonUtil.getTime(cal.getTimeInMillis(), "yyyy-MM-dd HH:mm") + "</i>");
		
		// This publishes the next backup time for display only. The returned millis drive the
		// timer.
		CorbitServer.getInfoManager().setProperty(
				"info.nextBackup", 
				CommonUtil.getTime(cal.getTime(), "yyyy-MM-dd HH:mm:ss"));
		
		return cal.getTimeInMillis();
	}

	/**
	 * Starts thread.
	 * In fact, this thread does nothing except adding a listener, publishing the latest backup and preparing the save system backup timer.
	 */
	protected void doStart() throws Exception
	{
		CorbitServer.getPrefManager().addServerPropertiesManagerListener(getListenerServerProperties());
		
		// The backup with the greatest name is the latest, since the names sort by their
		// timestamp. Dots become colons to turn the "HH.mm.ss" of the folder name back into a time.
		List<BackupItem> lstBackup = getBackups();
		String strLatest = null;
		for(BackupItem item : lstBackup)
			if(item != null && (strLatest == null || item.getName().compareTo(strLatest) > 0))
				strLatest = item.getName();
		if(strLatest != null)
			CorbitServer.getInfoManager().setProperty("info.latestBackup", strLatest.replaceAll("\\.", ":"));
		lstBackup = null;
		
		startNextTimer();
	}

	/**
	 * Setup method that resets the next recorded save. All else on demand...
	 */
	protected void doSetup() 
	{
		// Clearing this makes the next calculation anchor to the configured time of day again.
		mlNextSave = null;
	}

	/**
	 * Stops thread, i.e. do nothing except removing listeners and stopping backup timers...
	 */
	protected void doStop() 
	{
		CorbitServer.getPrefManager().removeServerPropertiesManagerListener(getListenerServerProperties());
		stopTimer();
	}

	/**
	 * Get all database backups currently available on this node.
	 * @return List of backups, empty if no backups was found.
	 */
	public List<BackupItem> getBackups()
	{
		File fileRoot = CorbitServer.getPrefManager().getSystemBackupFolder();
		// list() returns null when the folder is missing or unreadable, and that counts as no
		// backups.
		String[] rgstr = fileRoot.list();
		File fileTmp = null;
		String[] rgstrTable = null;
		
		List<BackupItem> lstBackup = new ArrayList<BackupItem>(); 
		BackupItem backup = null;
		
		int iM = rgstr == null ? 0 : rgstr.length;
		for(int i=0 ; i<iM ; ++i)
		{
			fileTmp = new File(fileRoot, rgstr[i]);
			if(
					fileTmp.isDirectory() &&
					fileTmp.getName().startsWith("Corbit backup"))
			{
				backup = new BackupItem();
				// The name is the text after the first "-", which is the timestamp part of the
				// folder name written by saveSystemDatabase.
				backup.setName(rgstr[i].substring(rgstr[i].indexOf("-")+1).trim());
				
				// A structural backup is listed only if it holds at least one ".tab" file. A
				// complete backup is listed without looking inside.
				if(!fileTmp.getName().startsWith("Corbit backup (complete)"))
				{
					rgstrTable = fileTmp.list();
					
					int iTM = rgstrTable == null ? 0 : rgstrTable.length;
					for(int iT=0; iT<iTM; ++iT)
					{
						if(rgstrTable[iT].endsWith(".tab"))
						{
							// This strips the four characters of ".tab" to get the table id.
							backup.addTable(rgstrTable[iT].substring(0, rgstrTable[iT].length()-4));
						}
					}
					
					if(!backup.tables().isEmpty())
						lstBackup.add(backup);
				}
				else
				{
					backup.setComplete(true);
					lstBackup.add(backup);
				}
			}
		}
		fileRoot = null;
		rgstr = null;
		fileTmp = null;
		rgstrTable = null;
		backup = null;
		return lstBackup;
	}
	
	/**
	 * Listener for changes in settings.
	 * @return Listener class that restart timer if system back up time in settings are changed.
	 */
	private ServerPropertiesManagerListener getListenerServerProperties()
	{
		// A single cached instance lets doStop remove the same listener that doStart added.
		if(mlistenerServerProperties == null)
			mlistenerServerProperties = new ServerPropertiesManagerListener() 
				{
					public void serverPropertyRemoved(String strKey, String strOldValue) {}
					public void serverPropertySet(String strKey, String strOldValue, String strNewValue) 
					{
						// A time change re-anchors the schedule to the time of day. An interval
						// change keeps stepping from the last recorded save.
						synchronized(CorbitSystemBackupServerThread.this)
						{
							if("systemBackupTime".equals(strKey)) 
								mlNextSave = null;
							if("systemBackupTime".equals(strKey) || "systemBackupInterval".equals(strKey))
								startNextTimer();
						}
					}
				};
				
		return mlistenerServerProperties;
	}
	
	/**
	 * Utility method that restores the database tables saved in the input file root.
	 * @param file The backup folder where tables are saved.
	 * @param lstTableID List of tables to restore.
	 * @param logger Optional logger to save all actions performed.
	 */
	public void restoreFromFile(final File file, final List<String> lstTableID, Logger logger)
	{
		// Workflows running now are remembered so that only these are running again after the
		// restore.
		List<ServerWorkflowModel> lstWorkflow = new ArrayList<ServerWorkflowModel>();
		File fileTable = null;
		StringBuffer strLog = new StringBuffer();
		ServerWorkflowModel modTmp = null;
		boolean fRun = false;
		int iCount = 0;
		
		//
		//	Stops all running workflows
		//
		for(ServerWorkflowModel mod : CorbitServer.getWorkflowManager().dataModels())
			if(mod.isRunning()) lstWorkflow.add(mod);
		if(logger != null && logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, "Stops all running workflows: #" + lstWorkflow.size());
		
		strLog.setLength(0);
		for(ServerWorkflowModel mod : lstWorkflow)
		{
			CorbitServer.getWorkflowManager().setWorkflowRunning(mod.getVCID(), false, 0);
			strLog.append("<br />Stopped workflow <b>").append(mod.getName()).append("</b>");
		}
		if(logger != null && logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, LogUtil.wrapCollapsible("Stopped " + lstWorkflow.size() + " workflows", strLog.toString()));
		
		//
		//	Stops server and starts restore of the tables
		//
		
		//
		// Stop server
		//
		if(logger != null && logger.isLoggable(Level.FINE)) logger.log(Level.FINE, "Stops Corbit server...");
		// The server is stopped before any table is replaced.
		CorbitServerUtil.setServerRun(false, 0);
		
		if(logger != null && logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, 
					"Server stopped, " +
					"restores " + lstTableID.size() + " tables from system backup <b>" + file.getPath() + "</b> " +
					"(delay 2500 ms)");
		
		//
		// Wait for a while
		//
		try { Thread.sleep(2500); }
		catch(InterruptedException exc) 
		{ 
			// An interrupted delay is only logged, and the restore still goes on.
			if(logger != null && logger.isLoggable(Level.WARNING))
				logger.log(Level.WARNING, "Error during delay to restore", exc);
		}
		
		//
		// Restores all tables
		//
		for(String strTable : lstTableID)
		{
			// Each table is read from "<id>.tab" in the backup folder, the same names getBackups
			// lists.
			fileTable = new File(file, strTable + ".tab");		
			if(logger != null && logger.isLoggable(Level.FINE)) 
				logger.log(Level.FINE, "Restores table <b>" + strTable + "</b>");	
			// A table that cannot be restored is logged, and the rest are still restored.
			try
			{
				CorbitServer.getDBServer().restoreTable(strTable, fileTable);
			}
			catch(SQLException exc)
			{
				if(logger != null && logger.isLoggable(Level.SEVERE))
					logger.log(Level.SEVERE, "Could not restore table <b>" + strTable + "</b>", exc);
			}
		}
		
		//
		//	Starts server
		//
		if(logger != null && logger.isLoggable(Level.FINE)) logger.log(Level.FINE, "Starts Corbit server...");
		CorbitServerUtil.setServerRun(true, 0);
		// This polls every 200 ms until startup ends and ignores interrupts, so the workflows
		// below see the restored data.
		while(CorbitServerUtil.getServer().isStartingUp()) 
			try { Thread.sleep(200); } catch(InterruptedException exc) {}
		if(logger != null && logger.isLoggable(Level.FINE)) logger.log(Level.FINE, "Corbit server is fully restarted");
		
		//
		//	Starts all previous running workflows
		//
		if(logger != null && logger.isLoggable(Level.FINE)) logger.log(Level.FINE, "Starts all previous running workflows");
		strLog.setLength(0);
		iCount = 0;
		fRun = false;
		// Every workflow is set explicitly, so the running state after the restore matches the
		// state before it, whatever the restored tables hold.
		for(ServerWorkflowModel mod : CorbitServer.getWorkflowManager().dataModels())
		{
			fRun = false;
			for(ServerWorkflowModel modRun : lstWorkflow)
				if(modRun.getVCID().equals(mod.getVCID()))
				{
					fRun = true;
					break;
				}
			// A null result means the workflow id does not exist in the restored data.
			modTmp = CorbitServer.getWorkflowManager().setWorkflowRunning(mod.getVCID(), fRun, 0);
			if(modTmp != null)
			{
				if(fRun) 
				{
					strLog.append("<br />Started workflow <b>").append(modTmp.getName()).append("</b>");
					iCount++;
				}
				else
					strLog.append("<br />Stopped workflow <b>").append(modTmp.getName()).append("</b> since it was not started before restore");
			}
			else
				strLog.append("<br />Workflow <b>").append(mod.getName()).append("</b> was not found in the restored data and was not restarted");
		}
		if(logger != null && logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, LogUtil.wrapCollapsible("Started " + iCount + " workflows", strLog.toString()));

		//
		//	Clean up
		//
		lstWorkflow = null;
		fileTable = null;
		strLog = null;
		modTmp = null;
	}
	
	/**
	 * Saves the database as backup to the system folder on the file system.
	 * @param fComplete True to save complete data, false to save structural data
	 * @param fForced Flag that states this save was forced by user.
	 */
	public void saveSystemDatabase(boolean fComplete, boolean fForced)
	{
		// The " - " separator is what getBackups splits on, and "(complete)" marks full dumps. The
		// time uses dots instead of colons so it can be part of a folder name.
		MessageFormat formatFileName = 
			new MessageFormat("Corbit backup " + 
					(fComplete ? "(complete) " : "") + 
					"- {0,date,yyyy-MM-dd HH.mm.ss}");
		File fileBackupFolder = null;

		fileBackupFolder = CorbitServer.getPrefManager().getSystemBackupFolder();
		long lTime = System.currentTimeMillis();
		fileBackupFolder = new File(fileBackupFolder, formatFileName.format(new Object[]{new Date()}));
		fileBackupFolder.mkdirs();
		boolean fSaved = false;
		
		try
		{
			CorbitServer.getDBServer().dumpDatabase(fComplete, fileBackupFolder);
			fSaved = true;
			if(isLogging(Level.INFO))
				log(Level.INFO, (fForced ? "User forced " : "Saved ") + (fComplete ? "complete " : "structural ") + "system backup in folder <b>" + fileBackupFolder.getPath() + "</b>");
		}
		catch(SQLException exc)
		{
			if(LUtil.isLogging(Level.SEVERE))
			{
				LUtil.log(Level.SEVERE, "Could not save system backup in folder <b>" + fileBackupFolder.getPath() + "</b>", exc);
			}
			if(isLogging(Level.SEVERE))
				log(Level.SEVERE, "Could not save system backup in folder <b>" + fileBackupFolder.getPath() + "</b>", exc);
		}
		
		if(fSaved) 
			CorbitServer.getInfoManager().setProperty("info.latestBackup", CommonUtil.getTime(lTime, "yyyy-MM-dd HH:mm:ss"));
		
		// A Timer task runs once, so each scheduled save chains the next one. Forced saves leave
		// the schedule as it is.
		if(!fForced) startNextTimer();
		
		//
		//	Clean up
		//
		formatFileName = null;
		fileBackupFolder = null;
	}
	
	private synchronized void startNextTimer()
	{
		// The pending timer is cancelled first so that only one save is ever scheduled.
		stopTimer();
		mlNextSave = calculateNextSystemBackup();
		// A new Timer is needed because a cancelled Timer cannot schedule again.
		mtimer = new Timer();
		mtimer.schedule(new TimerTask() 
				{
					public void run() 
					{
						// This runs on the timer thread as a structural, unforced save, which then
						// schedules the following one.
						saveSystemDatabase(false, false);
					}
				}, mlNextSave - System.currentTimeMillis());
	}
	
	private synchronized void stopTimer()
	{
		if(mtimer != null) 
		{
			mtimer.cancel();
			mtimer = null;
		}
	}
}

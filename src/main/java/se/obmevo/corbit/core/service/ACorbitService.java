/*
 * Base for a service whose work runs on one ACorbitServiceThread, created lazily through the
 * subclass's createThread. Messages go to a lazily created FTLogger built from the subclass's log
 * ID, folder and file name. start launches the thread, stop interrupts it, calls the threadClosing
 * hook and waits until it no longer reports running, and restart does stop then start.
 * serviceCommand maps numeric codes onto these calls.
 */
package se.obmevo.corbit.core.service;

import java.util.logging.Level;

import se.obmevo.LService;
import se.obmevo.LogListener;
import se.obmevo.corbit.common.FTLogger;
import se.obmevo.core.LUtil;

public abstract class ACorbitService implements LogListener, LService
{
	/**
	 * Set back to null by stop, and by start when the thread has terminated, so the next getThread
	 * creates a fresh one.
	 */
	private ACorbitServiceThread mthr;
	private FTLogger mlogger;
	protected abstract ACorbitServiceThread createThread();
	public abstract String getLogFileName();
	public abstract String getLogFolder();
	public FTLogger getLogger()
	{
		if (mlogger == null)
		{
			// Built on first use, so getLogID, getLogFolder and getLogFileName must already return
			// their values the first time anything is logged.
			mlogger = new FTLogger(getLogID(), getLogFolder(), getLogFileName());
		}
		return mlogger;
	}
	public abstract String getLogID();
	public ACorbitServiceThread getThread()
	{
		if (mthr == null)
		{
			mthr = createThread();
		}
		return mthr;
	}
	public abstract String getServiceName();
	@Override
	public boolean isLogging(Level level)
	{
		return LUtil.isLogging(level);
	}
	@Override
	public void log(Level level, String strMessage)
	{
		log(level, strMessage, null);
	}
	@Override
	public void log(Level level, String strMessage, Throwable t)
	{
		if (getLogger() != null)
		{
			getLogger().log(level, strMessage, t);
		}
	}
	public void restart()
	{
		// stop clears the thread reference, so the start that follows always gets a new thread.
		if (isLogging(Level.INFO) == true)
		{
			LUtil.log(Level.INFO, new StringBuilder("Restarts service <b>").append(
					getServiceName()).append("</b>...").toString());
		}
		// always stop synchron
		stop(true);
		// start server
		start();
		if (isLogging(Level.FINE) == true)
		{
			LUtil.log(Level.FINE, new StringBuilder("Service <b>").append(
					getServiceName()).append("</b> is fully restarted").toString());
		}
	}

	@Override
	public void serviceCommand(int iCommand, boolean async)
	{
		// Code 10 restarts, 1 starts and 0 stops, passing async only to stop; any other code is
		// ignored.
		switch (iCommand)
		{
			// restart
			case 10:
				restart();
				break;
			
			// start
			case 1:
				start();
				break;
				
			// stop
			case 0:
				stop(async);
				break;
		}
	}

	public void start()
	{
		// a thread that has already ended cannot be started again
		if (getThread().getState() == Thread.State.TERMINATED)
		{
			mthr = null;
		}
		// never start with live managed threads...
		if (getThread().isAlive() == true)
		{
			if (isLogging(Level.WARNING) == true)
			{
				log(Level.WARNING, new StringBuilder("Trying to start service <b>").append(
						getServiceName()).append("</b> but an instance is already running").toString());
			}
			return;
		}
		
		// always start new thread
		if (isLogging(Level.INFO) == true)
		{
			LUtil.log(Level.INFO, new StringBuilder("Starts service <b>").append(
					getServiceName()).append("</b>...").toString());
		}
		getThread().start();
		if (isLogging(Level.FINE) == true)
		{
			LUtil.log(Level.FINE, new StringBuilder("Service <b>").append(
					getServiceName()).append("</b> is started").toString());
		}
	}
	
	public void stop(boolean async)
	{
		if (isLogging(Level.INFO) == true)
		{
			LUtil.log(Level.INFO, new StringBuilder("Stops service <b>").append(
					getServiceName()).append("</b>...").toString());
		}
		
		// interrupt (user might manually have stoped server before)
		getThread().interrupt();
		threadClosing(getThread());
		// wait for the server to handle closing
		long lLogTime = 5000;
		boolean bInterrupted = false;
		while (getThread().isRunning() == true)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e1)
			{
				// An interrupt of the waiting thread does not end the wait; it is remembered and
				// the flag is restored once the loop exits.
				bInterrupted = true;
			}
			lLogTime -= 100;
			if (lLogTime <= 0)
			{
				if (isLogging(Level.FINE) == true)
				{
					LUtil.log(Level.FINE, new StringBuilder("Waiting for service <b>").append(
							getServiceName()).append("</b> to fully stop").toString());
				}
				lLogTime = 5000;
			}
		}
		if (bInterrupted)
		{
			Thread.currentThread().interrupt();
		}
		mthr = null;
		if (isLogging(Level.FINE) == true)
		{
			LUtil.log(Level.FINE, new StringBuilder("Service <b>").append(
					getServiceName()).append("</b> is stopped").toString());
		}
	}
	
	protected abstract void threadClosing(ACorbitServiceThread thr);
}

/*
 * Service thread that runs subclass phases in order: doSetup, doStart, then a sleep loop that
 * lasts until interruption or an error, and finally doStop. The running flag becomes true only
 * after doStart succeeds and false after doStop. ACorbitService.stop polls this flag through
 * isRunning. All logging is forwarded to the owning service.
 */
package se.obmevo.corbit.core.service;

import com.bravea.util.CommonUtil;

import java.util.logging.Level;

import se.obmevo.LThread;
import se.obmevo.LogListener;

public abstract class ACorbitServiceThread extends LThread implements LogListener
{
	private ACorbitService mservice;
	/**
	 * Volatile, because another thread polls it through isRunning while this thread changes it.
	 */
	private volatile boolean mfRunning;
	private String mstrID;
	
	public ACorbitServiceThread(ACorbitService service)
	{
		super(service.getServiceName());
		mservice = service;
		// The creation timestamp goes into toString, which tells one thread instance from a later
		// one in the logs.
		mstrID = CommonUtil.getTime("yyyy-MM-dd HH:mm:ss");
	}
	
	protected abstract void doSetup() throws Exception;
	protected abstract void doStart() throws Exception;
	protected abstract void doStop();
	
	
	public ACorbitService getService()
	{
		return mservice;
	}
	
	@Override
	public boolean isLogging(Level level)
	{
		// With no service, nothing counts as logging.
		return getService() == null ? false:getService().isLogging(level);
	}
	
	public boolean isRunning()
	{
		return mfRunning;
	}

	@Override
	public void log(Level level, String strMessage)
	{
		log(level, strMessage, null);
	}

	@Override
	public void log(Level level, String strMessage, Throwable t)
	{
		if (getService() != null)
		{
			getService().log(level, strMessage, t);
		}
	}
	
	/**
	 * SETUP PHASE:<br/>
	 * Setup server for execution<br/><br/>
	 * START PHASE:<br/>
	 * Start the server and loop until interrupted, logging the status periodically<br/><br/>
	 * STOP PHASE:<br/>
	 * Stop the server and mark it as not running
	 * @throws InterruptedException
	 */
	protected final void runImpl() throws InterruptedException 
	{
		// this thread, loop every minute
		final long lSleep = 60000, lLogDelayTime = 600000;
		long lTimeToLog = 0;

		if (isLogging(Level.INFO) == true)
		{
			log(Level.INFO, new StringBuilder(toString()).append(
					" is setting up...").toString());
		}
		try
		{
			// setup
			doSetup();

			if (isLogging(Level.INFO) == true)
			{
				log(Level.INFO, new StringBuilder(toString()).append(
						" is starting...").toString());
			}
			
			doStart();
			// started
			setRunning(true);
			// The counter starts at 600000 and drops by 60000 each pass. The status line is
			// therefore logged every tenth pass, about every ten minutes.
			lTimeToLog = lLogDelayTime;
			
			// start loop
			while (true)
			{
				// An interrupt from stop wakes this sleep with InterruptedException, which is how
				// the loop ends.
				sleep(lSleep);
				// log status every ten minutes
				lTimeToLog -= lSleep;
				if (lTimeToLog <= 0)
				{
					if (isLogging(Level.INFO) == true)
					{
						log(Level.INFO, new StringBuilder(toString()).append(
								" status: running").toString());
					}
					lTimeToLog = lLogDelayTime;
				}
			}
		}
		catch (InterruptedException e)
		{
			if (isLogging(Level.INFO) == true)
			{
				log(Level.INFO, new StringBuilder(toString()).append(
						" is interrupted and is shutting down...").toString());
			}
		}
		catch (Throwable e)
		{
			if (isLogging(Level.SEVERE) == true)
			{
				log(Level.SEVERE, new StringBuilder(toString()).append(
						" experienced an error and is shuting down...").toString(), e);
			}
		}
		finally
		{
			// stopped
			try
			{
				// doStop runs on every exit, even when doSetup or doStart failed. Its exceptions
				// are swallowed so the running flag is still cleared.
				doStop();
			}
			catch (Exception e3)
			{
				// do nothing...
			}
			try
			{
				setRunning(false);
			}
			catch (Exception e2)
			{
				// do nothing
			}
		}
	}
	
	private void setRunning(boolean fRunning)
	{
		// Setting the same value again does nothing, so each start or stop message is logged once.
		if (isRunning() == fRunning)
		{
			return;
		}

		mfRunning = fRunning;
		if (fRunning == true)
		{
			if (isLogging(Level.INFO) == true)
			{
				log(Level.INFO, new StringBuilder(toString()).append(
						" is started").toString());
			}
		}	
		else
		{
			if (isLogging(Level.INFO) == true)
			{
				log(Level.INFO, new StringBuilder(toString()).append(
						" is stopped").toString());
			}
		}
	}
	
	public String toString()
	{
		return new StringBuilder(getName()).append(" [").append(mstrID).append("]").toString();
	}
}

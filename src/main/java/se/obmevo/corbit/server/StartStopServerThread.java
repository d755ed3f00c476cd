/*
 * A daemon thread that waits a given number of milliseconds and then starts or stops the server,
 * chosen at construction. While it waits, getTimeoutInSecond reports the time remaining, rounded
 * up to whole seconds. An interrupt during the wait cancels the action; any other failure is
 * written to the system log.
 */
package se.obmevo.corbit.server;

import se.obmevo.core.LUtil;

public class StartStopServerThread extends Thread
{
	/* constructor ********************************************************/
	public StartStopServerThread(CorbitServer server, boolean fRun, int iDelay)
	{
		super((ThreadGroup)LUtil.get("App.mainThreadGroup"), (fRun ? "Start server" : "Stop server"));
		setDaemon(true);
		mfRun = fRun;
		mserver = server;
		miDelay = iDelay;
	}
	
	/* public methods *****************************************************/
	public boolean getRunState()
	{
		return mfRun;
	}
	public int getTimeoutInSecond()
	{
		// Rounds up so a partial second still shows: 1250 ms left gives 2, and 0 or less gives 0,
		// including before run starts.
		return (int)Math.ceil((miDelayLeft / 1000.0));
	}
	@Override
	public void run()
	{
		miDelayLeft = miDelay;
		try
		{
			// Counts down in 50 ms steps, so a delay of 120 takes three sleeps, about 150 ms, and
			// leaves -30.
			while(miDelayLeft > 0)
			{
				sleep(50);
				miDelayLeft -= 50;
			}
			if(mfRun)
			{
				mserver.startServer();
			}
			else
			{
				mserver.stopServer();
			}
		}
		catch(InterruptedException e)
		{
			// A newer start or stop request replaces this one
		}
		catch(Exception e)
		{
			// Any failure from startServer or stopServer ends up here and is not thrown further.
			CorbitServer.systemLog("Could not " + (mfRun ? "start" : "stop") + " server", e);
		}
	}
	
	/* private variables **************************************************/
	private boolean mfRun;
	int miDelay;
	int miDelayLeft;
	private CorbitServer mserver;
}

package se.obmevo.core.ftp;

/**
 * Flags a timeout once no activity has been reported for the given time. Started by the transfer it watches, which
 * calls reset() on each block and finish() when done.
 */
public class FTPTimeoutThread extends Thread
{
	private final long mlTimeout;
	private volatile long mlLastActivity = System.currentTimeMillis();
	private volatile boolean mfTimeout;
	private volatile boolean mfFinished;

	/**
	 * @param lTimeout the allowed time without activity, in milliseconds
	 */
	public FTPTimeoutThread(long lTimeout)
	{
		super("FTP timeout");
		setDaemon(true);
		mlTimeout = lTimeout;
	}

	public void finish()
	{
		mfFinished = true;
		interrupt();
	}

	public boolean isTimeout()
	{
		return mfTimeout;
	}

	public void reset()
	{
		mlLastActivity = System.currentTimeMillis();
	}

	@Override
	public void run()
	{
		long lLeft;

		while (!mfFinished)
		{
			lLeft = mlLastActivity + mlTimeout - System.currentTimeMillis();
			if (lLeft <= 0)
			{
				mfTimeout = true;
				return;
			}
			try
			{
				Thread.sleep(lLeft);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}

package se.obmevo.corbit.server.service;

import java.util.logging.Level;

import se.obmevo.LThread;
import se.obmevo.LogListener;
import se.obmevo.util.CommonUtil;

/**
 * Lifecycle: doSetup, then doStart, then doHandle in a loop every 60 ms until interrupted or
 * failing. doStop always runs at the end.
 */
public abstract class ACorbitServiceThread extends LThread implements LogListener {

	private ACorbitService mservice;
	private volatile boolean mfRunning;
	private String mstrID;

	public ACorbitServiceThread(ACorbitService service) {

		super(service.getServiceName());

		mservice = service;
		// The creation time, to the second, is shown in toString to tell successive threads of one
		// service apart. Threads created within the same second share it.
		mstrID = CommonUtil.getTime("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * This method is called repeatedly, with a short sleep in between,
	 * while the thread is running.
	 */
	protected abstract void doHandle();

	/**
	 * This method is called first when the thread runs.
	 * This method is the place for setup code or connections to databases
	 * 
	 * @throws Exception
	 *             a exception is thrown if the setup fails.
	 */
	protected abstract void doSetup() throws Exception;

	/**
	 * This method is called after the setup, before the thread
	 * enters its running loop.
	 * 
	 * @throws Exception
	 *             a exception is thrown if the start fails, which
	 *             will make the thread shut down.
	 */
	protected abstract void doStart() throws Exception;

	/**
	 * This method is called when the thread is stopped after
	 * it is aborted or closed.
	 */
	protected abstract void doStop();

	public ACorbitService getService() {

		return mservice;
	}

	public boolean isLogging(Level level) {

		return getService() == null ? false : getService().isLogging(level);
	}

	public boolean isRunning() {

		return mfRunning;
	}

	public void log(Level level, String strMessage) {

		log(level, strMessage, null);
	}

	public void log(Level level, String strMessage, Throwable t) {

		if (getService() != null) {
			
			getService().log(level, strMessage, t);
		}
	}

	@Override
	protected final void runImpl() throws InterruptedException {

		// A status line is logged every 600000 ms (10 minutes), about every 10000 loops. Time
		// spent in doHandle is not counted, so the real interval is longer.
		long lSleep = 60;
		long lLogDelayTime = 600000;
		long lTimeToLog = 0;

		if (isLogging(Level.INFO)) {

			log(Level.INFO, new StringBuilder().append(toString()).append(" is setting up...").toString());
		}

		try {

			doSetup();

			if (isLogging(Level.INFO)) {

				log(Level.INFO, new StringBuilder().append(toString()).append(" is starting...").toString());
			}

			doStart();

			// Set only after doStart succeeds. stop() waits on this flag.
			setRunning(true);

			lTimeToLog = lLogDelayTime;

			while (true) {

				sleep(lSleep);

				doHandle();

				lTimeToLog -= lSleep;

				if (lTimeToLog <= 0) {

					if (isLogging(Level.INFO)) {

						log(Level.INFO, new StringBuilder().append(toString()).append(" status: running").toString());
					}

					lTimeToLog = lLogDelayTime;
				}
			}
		}
		catch (InterruptedException e) {

			if (isLogging(Level.INFO)) {

				log(Level.INFO, new StringBuilder().append(toString()).append(" is interrupted and is shutting down...").toString());
			}
		}
		catch (Throwable e) {

			if (isLogging(Level.SEVERE)) {

				log(Level.SEVERE, new StringBuilder().append(toString()).append(" experienced an error and is shuting down...").toString(), e);
			}
		}
		finally {

			// doStop runs even when setup failed. Its exceptions are swallowed so the running flag
			// is still cleared, and cleared last, so stop() returns only after doStop.
			try {

				doStop();
			}
			catch (Exception e) {
				
			}

			try {

				setRunning(false);
			}
			catch (Exception e) {
				
			}
		}
	}

	/**
	 * Unchanged state is ignored, so each transition is logged once.
	 */
	private void setRunning(boolean fRunning) {

		if (isRunning() == fRunning) {

			return;
		}

		mfRunning = fRunning;

		if (fRunning) {

			if (isLogging(Level.INFO)) {

				log(Level.INFO, new StringBuilder().append(toString()).append(" is started").toString());
			}
		}
		else if (isLogging(Level.INFO)) {

			log(Level.INFO, new StringBuilder().append(toString()).append(" is stopped").toString());
		}
	}

	@Override
	public String toString() {

		return new StringBuilder(getName()).append(" [").append(mstrID).append("]").toString();
	}
}

package se.obmevo.corbit.server.service;

import java.util.logging.Level;

import se.obmevo.LService;
import se.obmevo.LogListener;
import se.obmevo.corbit.common.FTLogger;
import se.obmevo.core.LUtil;

/**
 * A service holds at most one thread reference at a time. The thread is created on first use and
 * dropped by stop(), so each start after a stop runs a newly created thread.
 */
public abstract class ACorbitService implements LogListener, LService {

	private ACorbitServiceThread mthr;
	private FTLogger mlogger;

	/**
	 * Creates a service thread.
	 * 
	 * @return the service thread
	 */
	protected abstract ACorbitServiceThread createThread();

	/**
	 * Gets the file name for the service log.
	 * 
	 * @return the log file name
	 */
	public abstract String getLogFileName();

	/**
	 * Gets the log folder where the service logs to.
	 * 
	 * @return the log folder
	 */
	public abstract String getLogFolder();

	/**
	 * Gets the service logger.
	 * 
	 * @return the service logger
	 */
	public FTLogger getLogger() {

		// Created on first use from the subclass's log ID, folder and file name. Later changes to
		// those values do not affect this logger.
		if (mlogger == null) {

			mlogger = new FTLogger(getLogID(), getLogFolder(), getLogFileName());
		}

		return mlogger;
	}

	/**
	 * Gets the service log ID.
	 * 
	 * @return the service log ID
	 */
	public abstract String getLogID();

	/**
	 * Gets the service thread.
	 * 
	 * @return the service thread
	 */
	public ACorbitServiceThread getThread() {

		if (mthr == null) {

			mthr = createThread();
		}

		return mthr;
	}

	/**
	 * Gets the name of the service.
	 * 
	 * @return the service name.
	 */
	public abstract String getServiceName();

	public boolean isLogging(Level level) {

		return LUtil.isLogging(level);
	}

	public void log(Level level, String strMessage) {

		log(level, strMessage, null);
	}

	public void log(Level level, String strMessage, Throwable t) {

		if (getLogger() != null) {
			
			getLogger().log(level, strMessage, t);
		}
	}

	/**
	 * Restarts the service.
	 */
	public void restart() {

		if (isLogging(Level.INFO)) {

			LUtil.log(Level.INFO, new StringBuilder("Restarts service <b>").append(getServiceName()).append("</b>...").toString());
		}

		// stop() blocks until the old thread has finished and clears it, so start() runs a new
		// thread and not the stopped one.
		stop();
		start();

		if (isLogging(Level.FINE)) {

			LUtil.log(Level.FINE, new StringBuilder("Service <b>").append(getServiceName()).append("</b> is fully restarted").toString());
		}
	}

	/**
	 * Interprets a command for the service.
	 * 
	 * @param iCommand
	 *            the command (0 stops, 1 starts, 10 restarts)
	 * @param async
	 *            if the command can be run in an async way
	 */
	public void serviceCommand(int iCommand, boolean async) {

		// Codes other than 0, 1 and 10 are ignored without any log entry.
		switch (iCommand) {
			case 0:
				stop();

				break;
			case 1:
				start();

				break;
			case 10:
				restart();

				break;
			default:

				break;
		}
	}

	/**
	 * Starts the service.
	 */
	public void start() {

		// A thread that has already ended cannot be started again
		if (getThread().getState() == Thread.State.TERMINATED) {

			mthr = null;
		}

		// If a thread is already alive, this only warns and returns, so a second instance is never
		// started.
		if (getThread().isAlive()) {

			if (isLogging(Level.WARNING)) {

				log(Level.WARNING, new StringBuilder("Trying to start service <b>").append(getServiceName()).append("</b> but an instance is already running").toString());
			}

			return;
		}

		if (isLogging(Level.INFO)) {

			LUtil.log(Level.INFO, new StringBuilder("Starts service <b>").append(getServiceName()).append("</b>...").toString());
		}

		getThread().start();

		if (isLogging(Level.FINE)) {

			LUtil.log(Level.FINE, new StringBuilder("Service <b>").append(getServiceName()).append("</b> is started").toString());
		}
	}

	/**
	 * Stops the service and waits until its thread is no longer running.
	 */
	public void stop() {

		if (isLogging(Level.INFO)) {

			LUtil.log(Level.INFO, new StringBuilder("Stops service <b>").append(getServiceName()).append("</b>...").toString());
		}

		// Interrupting first makes the thread's loop sleep throw, which sends runImpl into its
		// shutdown path. The subclass hook runs after that.
		getThread().interrupt();

		threadClosing(getThread());

		/*
		 * Waits for the service to fully finish.
		 */
		long lLogTime = 5000;
		boolean fInterrupted = false;

		// Polls every 100 ms with no timeout and logs a reminder every 5000 ms, i.e. every 50
		// polls. isRunning is only true between doStart and the end of doStop, so a thread still
		// in setup is not waited for. An interrupt of the caller is restored after the wait.
		while (getThread().isRunning()) {

			try {

				Thread.sleep(100);
			}
			catch (InterruptedException ie) {

				fInterrupted = true;
			}

			lLogTime -= 100;

			if (lLogTime <= 0) {

				if (isLogging(Level.FINE)) {

					LUtil.log(Level.FINE, new StringBuilder("Waiting for service <b>").append(getServiceName()).append("</b> to fully stop").toString());
				}

				lLogTime = 5000;
			}
		}

		if (fInterrupted) {

			Thread.currentThread().interrupt();
		}

		// Forces the next getThread() to create a new thread.
		mthr = null;

		if (isLogging(Level.FINE)) {

			LUtil.log(Level.FINE, new StringBuilder("Service <b>").append(getServiceName()).append("</b> is stopped").toString());
		}
	}

	/**
	 * Called after the thread has been interrupted, before waiting for it to stop.
	 * 
	 * @param thr
	 *            the thread to be stopped
	 */
	protected abstract void threadClosing(ACorbitServiceThread thr);
}

package se.obmevo.fx;

import javafx.concurrent.Task;

/**
 * Background task of an ITaskHolder. It waits its initial delay, then runs callImpl while the holder
 * still names it as the current task for its key; a newer task for the same key makes it stop.
 */
public abstract class ABTask<T> extends Task<T> {
	private final ITaskHolder mholder;
	private final int miID;
	private final String mstrKey;
	private final long mlInitialDelay;

	public ABTask(ITaskHolder holder, int iID, String strKey, long lInitialDelay) {
		mholder = holder;
		miID = iID;
		mstrKey = strKey;
		mlInitialDelay = lInitialDelay;
	}

	protected abstract T callImpl() throws Exception;

	@Override
	protected T call() throws Exception {
		if (mlInitialDelay > 0)
			sleep(mlInitialDelay);
		if (!isValid())
			return null;
		return callImpl();
	}

	public ITaskHolder getHolder() {
		return mholder;
	}

	/** True while the holder still names this task as current for its key. */
	public boolean isValid() {
		return !isCancelled() && (mholder == null || mholder.getCurrentTaskID(mstrKey) == miID);
	}

	/** Sleeps; throws InterruptedException when the task was interrupted or replaced meanwhile. */
	protected void sleep(long lMillis) throws InterruptedException {
		Thread.sleep(lMillis);
		if (!isValid())
			throw new InterruptedException("Task " + mstrKey + " " + miID + " is no longer current");
	}
}

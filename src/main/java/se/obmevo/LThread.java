package se.obmevo;

import java.util.logging.Level;

import se.obmevo.core.LUtil;
import se.obmevo.util.LogUtil;

/**
 * Thread that runs runImpl. A numbered thread belongs to a thread class of a ThreadIDHolder and
 * carries the ID it was started with.
 */
public abstract class LThread extends Thread {
	private int miThreadID;
	private ThreadIDHolder mholder;
	private String mstrThreadClass;

	public LThread() {
		super(LUtil.getThreadName("thread"));
	}

	public LThread(String strName) {
		super(LUtil.getThreadName(strName));
	}

	public LThread(ThreadGroup group, String strName) {
		super(group, LUtil.getThreadName(strName));
	}

	public LThread(int iThreadID, ThreadIDHolder holder, String strThreadClass, String strName) {
		this(iThreadID, holder, strThreadClass, strName, null);
	}

	/**
	 * A null group gives the group of the creating thread.
	 */
	public LThread(int iThreadID, ThreadIDHolder holder, String strThreadClass, String strName, ThreadGroup group) {
		super(group, LUtil.getThreadName(strName));
		miThreadID = iThreadID;
		mholder = holder;
		mstrThreadClass = strThreadClass;
	}

	public int getLocalThreadID() {
		return miThreadID;
	}

	public String getThreadClass() {
		return mstrThreadClass;
	}

	public ThreadIDHolder getThreadIDHolder() {
		return mholder;
	}

	/**
	 * Whether this thread is still the current one of its thread class; a thread without holder
	 * always is.
	 */
	private boolean isCurrentThread() {
		return mholder == null || mstrThreadClass == null || mholder.getCurrentThreadID(mstrThreadClass) == miThreadID;
	}

	/**
	 * Logs the parts (a Throwable part is the exception) to the program's log.
	 */
	public void log(Level level, Object... rgMessage) {
		LogUtil.log(level, rgMessage);
	}

	@Override
	public void run() {
		try {
			runImpl();
		} catch (InterruptedException e) {
			LUtil.log(Level.FINE, getName() + " interrupted");
		}
	}

	protected abstract void runImpl() throws InterruptedException;

	/**
	 * Sleeps, then ends the thread's work with an InterruptedException when the thread was
	 * interrupted or is no longer the current one of its thread class.
	 */
	public void sleepAndCheck(long lMillis) throws InterruptedException {
		sleep(lMillis);
		if (isInterrupted() || !isCurrentThread()) throw new InterruptedException(getName() + " is replaced or stopped");
	}
}

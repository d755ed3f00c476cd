package se.obmevo;

/**
 * Owner of numbered threads. A thread of a thread class is the current one as long as the holder
 * returns its ID for that class; an older thread of the same class knows it has been replaced.
 */
public interface ThreadIDHolder {
	public int getCurrentThreadID(String strThreadClass);
}

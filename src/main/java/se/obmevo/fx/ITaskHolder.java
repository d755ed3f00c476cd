package se.obmevo.fx;

/**
 * Owner of background tasks. A task stays valid while its ID is the holder's current ID for its key.
 */
public interface ITaskHolder {
	public int getCurrentTaskID(String strTaskKey);
}

package se.obmevo.corbit.server;

import java.util.Date;

import se.obmevo.ALModel;

/**
 * Statistic model. Carries one session statistics.
 *
 */
public class SessionStatisticModel extends ALModel {
	
	private static final long serialVersionUID = 1L;

	// Props
	public static final String PROP_ID = "id";
	public static final String PROP_START_TIME = "startTime";
	public static final String PROP_END_TIME = "endTime";
	public static final String PROP_HANDLED_OK_COUNT = "handledOkCount";
	public static final String PROP_HANDLED_FAILED_COUNT = "handledFailedCount";
	public static final String PROP_HANDLED_IGNORED_COUNT = "handledIgnoredCount";
	public static final String PROP_HANDLED_BYTECOUNT = "handledByteCount";
	public static final String PROP_TOTAL_RUNTIME_S = "totalRuntime_s";
	
	/**
	 * Constructor
	 *
	 * @param iID
	 */
	public SessionStatisticModel(int iID) {
		super();
		// The ID is kept as a property so getID reads it back the same way.
		setProperty(PROP_ID, iID);
	}
	
	/**
	 * Returns end time
	 *
	 * @return the endTime (can be NULL!)
	 */
	public Date getEndTime() {
		return ((Date)getProperty(PROP_END_TIME, null));
	}

	/**
	 * Returns HandledByteCount
	 *
	 * @return the handledByteCount
	 */
	public long getHandledByteCount() {
		// The cast expects a Long, so the byte count must be stored as a Long. An Integer value
		// throws ClassCastException.
		return ((Long)getProperty(PROP_HANDLED_BYTECOUNT, 0L));
	}
	
	/**
	 * Returns HandledFailedCount
	 *
	 * @return the handledFailedCount
	 */
	public int getHandledFailedCount() {
		return ((Integer)getProperty(PROP_HANDLED_FAILED_COUNT, 0));
	}
	
	/**
	 * Returns HandledIgnoredCount
	 *
	 * @return the handledIgnoredCount
	 */
	public int getHandledIgnoredCount() {
		return ((Integer)getProperty(PROP_HANDLED_IGNORED_COUNT, 0));
	}
	
	/**
	 * Returns HandledOkCount
	 *
	 * @return the handledOkCount
	 */
	public int getHandledOkCount() {
		return ((Integer)getProperty(PROP_HANDLED_OK_COUNT, 0));
	}
	
	/**
	 * Returns ID
	 *
	 * @return the iD
	 */
	public int getID() {
		return ((Integer)getProperty(PROP_ID, 0));
	}
	
	/**
	 * Returns start time
	 *
	 * @return the startTime (can be NULL!)
	 */
	public Date getStartTime() {
		return ((Date)getProperty(PROP_START_TIME, null));
	}
	
	/**
	 * Returns TOTAL runtime in seconds
	 *
	 * @return the total runtime in seconds. If not set and both start and end time is set, it will be calculated
	 */
	public long getTotalRuntime() {
		long lTime = ((Long)getProperty(PROP_TOTAL_RUNTIME_S, 0L));
		if ((lTime == 0) && (getEndTime() != null) && (getStartTime() != null)) {
			// Example: start 10:00:00.000 and end 10:01:30.500 give 90500 ms / 1000 = 90 s,
			// truncated. A stored 0 counts as unset and is recomputed.
			lTime = (getEndTime().getTime() - getStartTime().getTime()) / 1000;
		}
		return lTime;
	}
	
	/**
	 * Is session open or not?
	 * 
	 * @return end time == null
	 */
	public boolean isOpen() {
		// A session stays open until an end time is set.
		if (getEndTime() == null) { return true; }
		return false;
	}
	
}

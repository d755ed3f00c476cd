/*
 * Keeps a workflow's live state as string properties: counts, running state, next scan time per
 * source as JSON text, start times and message data. Each getter parses its stored text and falls
 * back to a default, so a missing or unparseable value reads as 0 (or STOPPED for the state)
 * instead of failing. Subclasses supply the workflow setup, and the name and description come from
 * it, with fallbacks when there is none.
 */
package se.obmevo.corbit.common;

import java.util.List;

import org.json.JSONObject;

import se.obmevo.core.AVersionModel;

/**
 * The live state of a workflow shared by server and clients: running state, counts of queued,
 * processing, suspended and handled items, next scans of its sources and start countdown.
 */
public abstract class LiveWorkflowModel extends AVersionModel implements ILiveWorkflowModel
{
	private static final long serialVersionUID = 1L;
	
	public static final String P_RUNNING_STATE = "runningState";
	public static final String P_QUEUE_COUNT = "queueCount";
	public static final String P_PROCESSING_COUNT = "processingCount";
	public static final String P_SUSPENDED_COUNT = "suspensionCount";
	public static final String P_HANDLED_OK_COUNT = "handledOkCount";
	public static final String P_HANDLED_IGNORED_COUNT = "handledIgnoredCount";
	public static final String P_HANDLED_ERROR_COUNT = "handledErrorCount";
	public static final String P_NEXT_SOURCE_SCAN = "nextSourceScan";
	public static final String P_TIME_TO_START = "timeToStart";
	public static final String P_TEMP_STARTUP_DELAY = "tempStartupDelay";
	public static final String P_MESSAGE_DATA = "messageData";
	
	/**
	 * Tells the listeners that the workflow (e.g. its setup) changed.
	 */
	public void forceUpdate()
	{
		// A fresh timestamp makes each call's new value differ from the one before.
		firePropertyChange("forceUpdate", null, System.currentTimeMillis());
	}
	
	
	public String getDescription()
	{
		return getWorkflowSetupModel() == null ? "" : getWorkflowSetupModel().getDescription();
	}
	
	
	public int getHandledErrorCount()
	{
		return (int) getLong(P_HANDLED_ERROR_COUNT, 0);
	}
	
	
	public int getHandledIgnoredCount()
	{
		return (int) getLong(P_HANDLED_IGNORED_COUNT, 0);
	}
	
	
	public int getHandledOkCount()
	{
		return (int) getLong(P_HANDLED_OK_COUNT, 0);
	}
	
	
	/**
	 * Time of the latest property change.
	 */
	public Long getLatestChangeTime()
	{
		return latestChangeTimeProperty().get();
	}
	
	
	private long getLong(String strKey, long lDefault)
	{
		// Trims before parsing, so " 12 " reads as 12; "abc" or an empty value returns the
		// default.
		try {return Long.parseLong(getModelProperty(strKey, "" + lDefault).trim());}
		catch (NumberFormatException e) {return lDefault;}
	}
	
	
	public LiveWorkflowMessageType getMessageData()
	{
		// An empty property gives null, and so does text whose part before the first '|' names no
		// type.
		return LiveWorkflowMessageType.parse(getModelProperty(P_MESSAGE_DATA, ""));
	}
	
	
	/**
	 * The arguments of the message data, each workflow its own.
	 */
	public List<String> getMessageArguments()
	{
		// Example: "NEXT_SCAN|a|b" gives [a, b]; an empty property splits to one empty part, so
		// the result is an empty list.
		return LiveWorkflowMessageType.getArguments(getModelProperty(P_MESSAGE_DATA, ""));
	}
	
	
	/**
	 * Next scan time per source VCID (0: none, -100: automated scan).
	 */
	public JSONObject getNextSourceScan()
	{
		String strJSON = getModelProperty(P_NEXT_SOURCE_SCAN, "");
		// A blank property gives an empty object; each call builds a new object, so a change must
		// be written back, as setNextSourceScan does.
		return strJSON.isBlank() ? new JSONObject() : new JSONObject(strJSON);
	}
	
	
	public int getProcessingCount()
	{
		return (int) getLong(P_PROCESSING_COUNT, 0);
	}
	
	
	public int getQueueCount()
	{
		return (int) getLong(P_QUEUE_COUNT, 0);
	}
	
	
	@Override
	public StationRunningState getRunningState()
	{
		StationRunningState state = StationRunningState.getRunningState(getModelProperty(P_RUNNING_STATE, ""));
		// When the lookup returns null, the workflow reads as STOPPED.
		return state == null ? StationRunningState.STOPPED : state;
	}
	
	
	public int getSuspendedCount()
	{
		return (int) getLong(P_SUSPENDED_COUNT, 0);
	}
	
	
	/**
	 * Delay in ms before the next automatic start.
	 */
	public int getTempStartupDelay()
	{
		return (int) getLong(P_TEMP_STARTUP_DELAY, 0);
	}
	
	
	/**
	 * Time in ms left until a starting workflow runs.
	 */
	public long getTimeToStart()
	{
		return getLong(P_TIME_TO_START, 0);
	}
	
	
	@Override
	public abstract WorkflowSetupModel getWorkflowSetupModel();
	
	
	/**
	 * The name is the name of the workflow's setup.
	 */
	@Override
	public String getName()
	{
		// Without a setup, the name falls back to the model's own name.
		return getWorkflowSetupModel() == null ? super.getName() : getWorkflowSetupModel().getName();
	}
	
	
	public boolean isRunning()
	{
		return getRunningState() == StationRunningState.RUNNING;
	}
	
	
	public void setHandledErrorCount(int iCount)
	{
		setModelProperty(P_HANDLED_ERROR_COUNT, "" + iCount, false);
	}
	
	
	public void setHandledIgnoredCount(int iCount)
	{
		setModelProperty(P_HANDLED_IGNORED_COUNT, "" + iCount, false);
	}
	
	
	public void setHandledOkCount(int iCount)
	{
		setModelProperty(P_HANDLED_OK_COUNT, "" + iCount, false);
	}
	
	
	public synchronized void setNextSourceScan(String strSourceVCID, long lTime)
	{
		// Read, change and write of the JSON text; synchronized keeps two calls on the same model
		// from losing each other's entry, and a repeated VCID overwrites its earlier time.
		JSONObject json = getNextSourceScan();
		json.put(strSourceVCID, lTime);
		setModelProperty(P_NEXT_SOURCE_SCAN, json.toString(), false);
	}
	
	
	public void setProcessingCount(int iCount)
	{
		setModelProperty(P_PROCESSING_COUNT, "" + iCount, false);
	}
	
	
	public void setQueueCount(int iCount)
	{
		setModelProperty(P_QUEUE_COUNT, "" + iCount, false);
	}
	
	
	public void setRunningState(StationRunningState state)
	{
		setModelProperty(P_RUNNING_STATE, state == null ? null : state.getValue(), false);
	}
	
	
	public void setSuspendedCount(int iCount)
	{
		setModelProperty(P_SUSPENDED_COUNT, "" + iCount, false);
	}
	
	
	public void setTempStartupDelay(int iDelay)
	{
		setModelProperty(P_TEMP_STARTUP_DELAY, "" + iDelay, false);
	}
	
	
	public void setTimeToStart(long lTime)
	{
		setModelProperty(P_TIME_TO_START, "" + lTime, false);
	}
}

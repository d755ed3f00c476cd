/*
 * Five station running states, each tied to a string value. getRunningState maps a string back to
 * its state and returns null when nothing matches, null included. The other setup-model methods
 * return null or do nothing.
 */
package se.obmevo.corbit.common;

import se.obmevo.core.IComparableSetupModel;

import java.util.Map;

public enum StationRunningState implements IComparableSetupModel<StationRunningState>
{
	STOPPED("stopped"),
	STARTING("starting"),
	RESTARTS_STOPPING("restartsStopping"),
	RUNNING("running"),
	STOPPING("stopping");
	
	public static StationRunningState getRunningState(String strValue)
	{
		for (StationRunningState state : StationRunningState.values())
		{
			if (state.getValue().equals(strValue)) return state;
		}
		
		return null;
	}
	


	private String mstrValue;
	
	
	private StationRunningState(String strValue)
	{
		mstrValue = strValue;
	}
	
	
	/**
	 * The UID argument is ignored, and the cast throws unless mod is a StationRunningState. The
	 * signs order the states RUNNING, STARTING, RESTARTS_STOPPING, STOPPING, STOPPED, lowest
	 * first. For example, STARTING against RUNNING gives 1 and against STOPPING gives -1.
	 */
	@Override
	public int compare(String strCompareUID, IComparableSetupModel<?> mod)
	{
		if (((StationRunningState) mod).getValue().equals(getValue())) return 0;
		
		switch (this)
		{
		case STOPPED : return 1;
		case STARTING: return ((StationRunningState) mod == RUNNING ? 1 : -1);
		case RESTARTS_STOPPING: return ((StationRunningState) mod == STOPPED ? -1 : ((StationRunningState) mod == STOPPING ? -1 : 1));
		case RUNNING : return -1;
		case STOPPING : return ((StationRunningState) mod == STOPPED ? -1 : 1);
		}
		
		return 0;
	}
	
	
	@Override
	public StationRunningState createEditableCopy()
	{
		return null;
	}
	
	@Override
	public Map<String, Object> getEditedValues()
	{
		return null;
	}
	
	
	public String getUID()
	{
		return null;
	}
	
	public String getValue()
	{
		return mstrValue;
	}
	
	@Override
	public void mergeEdited(IComparableSetupModel<?> mod)
	{}
	
	@Override
	public void resetEditedValues()
	{}
}

package se.obmevo.corbit.common;

/**
 * Kinds of source scan schedules.
 */
public enum ScheduleTask
{
	NONE("none"),
	AUTOMATED("automated"),
	SECONDLY("secondly"),
	HOURLY("hourly"),
	DAILY("daily"),
	WEEKLY("weekly");
	
	/**
	 * Returns the task of the stored value, or null when none matches.
	 */
	public static ScheduleTask parse(String strValue)
	{
		for (ScheduleTask task : values()) if (task.getValue().equals(strValue)) return task;
		return null;
	}
	
	
	private final String mstrValue;
	
	private ScheduleTask(String strValue)
	{
		mstrValue = strValue;
	}
	
	public String getValue()
	{
		return mstrValue;
	}
}

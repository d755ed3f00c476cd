/*
 * Keeps a source's scan schedule as string model properties and computes the next scan time from
 * it. calculateNext takes the earliest of calculateNextStandard and calculateNextPart of every
 * schedule part, except at activation with scan at activation set, when it returns now. Getters
 * parse the stored strings and fall back to defaults when a value is missing or unreadable.
 * Setters write strings back. The parts list gets its item class and new items through
 * getPropertyListClass and createListItem.
 */
package se.obmevo.corbit.common;

import java.util.Calendar;

import javafx.collections.ObservableList;

import se.obmevo.core.APropertyModel;

/**
 * Scan schedule of a source: a standard task (every x seconds, hours, days at a time, weeks on
 * selected days at a time, automated or none) and additional schedule parts.
 */
public class ScheduleModel extends APropertyModel
{
	private static final long serialVersionUID = 1L;
	
	public static final String P_SCHEDULE_TASK = "scheduleTask";
	public static final String P_INTERVAL = "interval";
	public static final String P_SAFETY_MARGIN = "safetyMargin";
	public static final String P_SCAN_AT_ACTIVATION = "scanAtActivation";
	public static final String P_START_TIME_HOUR = "startTimeHour";
	public static final String P_START_TIME_MIN = "startTimeMin";
	public static final String P_SELECTED_DAYS = "selectedDays";
	public static final String P_SCHEDULE_PARTS = "xml-schedulePartsList";
	
	
	public ScheduleModel()
	{
	}
	
	
	public ScheduleModel(ScheduleTask task)
	{
		setScheduleTask(task);
	}
	
	
	/**
	 * The next scan time in ms: the earliest of the standard task and of every schedule part.
	 * With fFirst (at activation) and scan at activation set, it is now.
	 */
	public Long calculateNext(boolean fFirst)
	{
		long lNow = System.currentTimeMillis();
		long lNext = Long.MAX_VALUE;
		
		// This check comes before the standard task and the parts, so at activation neither is
		// consulted.
		if (fFirst && isScanAtActivation()) return lNow;
		
		// With task NONE and no parts, the result stays Long.MAX_VALUE.
		lNext = calculateNextStandard(lNow);
		for (SchedulePartModel part : getScheduleParts())
		{
			lNext = Math.min(lNext, part.calculateNextPart(lNow));
		}
		
		return lNext;
	}
	
	
	/**
	 * Next time of the standard task after lFrom; Long.MAX_VALUE for NONE.
	 */
	protected long calculateNextStandard(long lFrom)
	{
		Calendar cal = Calendar.getInstance();
		// An interval below 1 counts as 1, so SECONDLY with interval 0 gives lFrom + 1000 and
		// never lFrom itself.
		int iInterval = Math.max(1, getInterval());
		
		switch (getScheduleTask())
		{
		case AUTOMATED: return lFrom + 1000L;
		// The factor 1000L makes the product long, so a large interval such as 3,000,000 does not
		// overflow int.
		case SECONDLY: return lFrom + iInterval * 1000L;
		case HOURLY: return lFrom + iInterval * 3600000L;
		case DAILY:
			cal.setTimeInMillis(lFrom);
			// Starts from today's start time, then steps by whole intervals until the time is
			// strictly after lFrom. Example: lFrom 14:00, start 09:00, interval 2 gives today
			// 09:00, which is not later, so the result is 09:00 two days on.
			setTime(cal, getStartTimeHour(), getStartTimeMin());
			while (cal.getTimeInMillis() <= lFrom) cal.add(Calendar.DAY_OF_MONTH, iInterval);
			return cal.getTimeInMillis();
		case WEEKLY:
			cal.setTimeInMillis(lFrom);
			setTime(cal, getStartTimeHour(), getStartTimeMin());
			// Eight candidates cover today through the same day a week later. A selected day equal
			// to today whose time has passed is therefore found next week. With no day selected,
			// the result is Long.MAX_VALUE.
			for (int i = 0; i <= 7; i++)
			{
				if (cal.getTimeInMillis() > lFrom && getSelectedDays()[getDayIndex(cal)]) return cal.getTimeInMillis();
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
			return Long.MAX_VALUE;
		default: return Long.MAX_VALUE;
		}
	}
	
	
	/**
	 * Index of the calendar's week day in the selected days: 0 is Monday, 6 is Sunday.
	 */
	static int getDayIndex(Calendar cal)
	{
		// Calendar numbers Sunday 1 and Monday 2. So Monday gives (2 + 5) % 7 = 0, and Sunday
		// gives (1 + 5) % 7 = 6.
		return (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
	}
	
	
	/**
	 * Keeps the date, sets hour and minute, and zeroes seconds and milliseconds, so computed times
	 * fall on whole minutes.
	 */
	static void setTime(Calendar cal, int iHour, int iMin)
	{
		cal.set(Calendar.HOUR_OF_DAY, iHour);
		cal.set(Calendar.MINUTE, iMin);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}
	
	
	public int getInterval()
	{
		return getInt(P_INTERVAL, 60);
	}
	
	
	private int getInt(String strKey, int iDefault)
	{
		// A missing property parses the default. A blank or non-numeric value also yields the
		// default.
		try {return Integer.parseInt(getModelProperty(strKey, "" + iDefault).trim());}
		catch (NumberFormatException e) {return iDefault;}
	}
	
	
	/**
	 * Time in ms a detected item must stay unchanged before it is handled.
	 */
	public long getSafetyMargin()
	{
		try {return Long.parseLong(getModelProperty(P_SAFETY_MARGIN, "5000").trim());}
		catch (NumberFormatException e) {return 5000L;}
	}
	
	
	public ObservableList<SchedulePartModel> getScheduleParts()
	{
		return getList(P_SCHEDULE_PARTS);
	}
	
	
	public ScheduleTask getScheduleTask()
	{
		// An unknown or missing stored value reads as NONE, which calculateNextStandard schedules
		// as Long.MAX_VALUE.
		ScheduleTask task = ScheduleTask.parse(getModelProperty(P_SCHEDULE_TASK, ""));
		return task == null ? ScheduleTask.NONE : task;
	}
	
	
	/**
	 * Seven flags, Monday first.
	 */
	public boolean[] getSelectedDays()
	{
		boolean[] rgf = new boolean[7];
		String strDays = getModelProperty(P_SELECTED_DAYS, "");
		// The days are stored as '0'/'1' characters. A short string leaves the remaining days
		// false, and any character but '1' is false.
		for (int i = 0; i < 7 && i < strDays.length(); i++) rgf[i] = strDays.charAt(i) == '1';
		return rgf;
	}
	
	
	public int getStartTimeHour()
	{
		return getInt(P_START_TIME_HOUR, 0);
	}
	
	
	public int getStartTimeMin()
	{
		return getInt(P_START_TIME_MIN, 0);
	}
	
	
	public boolean isScanAtActivation()
	{
		// Only the exact text "true" counts as set.
		return "true".equals(getModelProperty(P_SCAN_AT_ACTIVATION, "false"));
	}
	
	
	@Override
	protected Class<?> getPropertyListClass(String strKey)
	{
		if (P_SCHEDULE_PARTS.equals(strKey)) return SchedulePartModel.class;
		return super.getPropertyListClass(strKey);
	}
	
	
	@Override
	protected Object createListItem(String strKey, String strIdentifier)
	{
		// Items under the parts key are created as SchedulePartModel, matching
		// getPropertyListClass. Other keys go to the superclass.
		if (P_SCHEDULE_PARTS.equals(strKey)) return new SchedulePartModel();
		return super.createListItem(strKey, strIdentifier);
	}
	
	
	public ScheduleModel setInterval(int iInterval)
	{
		setModelProperty(P_INTERVAL, "" + iInterval, false);
		return this;
	}
	
	
	public ScheduleModel setSafetyMargin(long lSafetyMargin)
	{
		setModelProperty(P_SAFETY_MARGIN, "" + lSafetyMargin, false);
		return this;
	}
	
	
	public ScheduleModel setScanAtActivation(boolean fScan)
	{
		setModelProperty(P_SCAN_AT_ACTIVATION, fScan ? "true" : "false", false);
		return this;
	}
	
	
	public ScheduleModel setScheduleTask(ScheduleTask task)
	{
		// A null task stores null, which getScheduleTask reads back as NONE.
		setModelProperty(P_SCHEDULE_TASK, task == null ? null : task.getValue(), false);
		return this;
	}
	
	
	public void setSelectedDays(boolean[] rgfDays)
	{
		StringBuilder sb = new StringBuilder();
		// Always writes seven characters. A null or short array is padded with '0'.
		for (int i = 0; i < 7; i++) sb.append(rgfDays != null && i < rgfDays.length && rgfDays[i] ? '1' : '0');
		setModelProperty(P_SELECTED_DAYS, sb.toString(), false);
	}
	
	
	public void setStartTime(int iHour, int iMin)
	{
		// The hour is written with the flag true and the minute with false. This matches the other
		// two-step writes of these models, where only the last write passes false.
		setModelProperty(P_START_TIME_HOUR, "" + iHour, true);
		setModelProperty(P_START_TIME_MIN, "" + iMin, false);
	}
}

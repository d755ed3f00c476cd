/*
 * Checks when ScheduleModel and SchedulePartModel say the next run is. calculateNext returns an
 * epoch millisecond time from the task type, interval, start time and selected days, and
 * Long.MAX_VALUE for NONE. A schedule with parts is read back from XML and takes the earliest
 * result of its parts' calculateNextPart. Parts carry restriction rows (day of week, month, hour
 * window) in the XML form that whenXML builds. Most results depend on the current clock and time
 * zone, so the assertions check ranges and calendar fields; the last test fixes its start time
 * with a cleared Calendar instead.
 */
package se.obmevo.corbit.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

class ScheduleModelTest
{
	/**
	 * The when XML as the client's SchedulePartWhenPane writes it.
	 */
	private static String whenXML(String... rgstrRow)
	{
		// Arguments come in pairs: an even index is the row id and the next odd index is the row's
		// value XML, so whenXML("a", "<x/>") gives one restrictionRow with id "a".
		StringBuilder sb = new StringBuilder("<schedulePartWhenSetup>");
		for (int i = 0; i < rgstrRow.length; i += 2)
		{
			sb.append("<restrictionRow id=\"").append(rgstrRow[i]).append("\"><value>").append(rgstrRow[i + 1]).append("</value></restrictionRow>");
		}
		return sb.append("</schedulePartWhenSetup>").toString();
	}
	
	
	@Test
	void standardTasks()
	{
		long lNow = System.currentTimeMillis();
		ScheduleModel secondly = new ScheduleModel(ScheduleTask.SECONDLY).setInterval(30);
		long lNext = secondly.calculateNext(false);
		// With an interval of 30 seconds, the result lies between the test's start plus 30000 ms
		// and the time now plus 30000 ms, which allows for however long calculateNext took.
		assertTrue(lNext >= lNow + 30000 && lNext <= System.currentTimeMillis() + 30000);
		
		// At activation the scan is immediate only when asked for
		secondly.setScanAtActivation(true);
		// Passing true asks for the activation time, which is now or earlier once
		// scan-at-activation is set; passing false still gives the regular interval, checked as
		// more than 20 seconds ahead to allow for run time.
		assertTrue(secondly.calculateNext(true) <= System.currentTimeMillis());
		assertTrue(secondly.calculateNext(false) > System.currentTimeMillis() + 20000);
		
		ScheduleModel daily = new ScheduleModel(ScheduleTask.DAILY).setInterval(1);
		daily.setStartTime(3, 15);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(daily.calculateNext(false));
		assertEquals(3, cal.get(Calendar.HOUR_OF_DAY));
		assertEquals(15, cal.get(Calendar.MINUTE));
		// Daily at 03:15 must come after now and at most one day ahead.
		assertTrue(cal.getTimeInMillis() > lNow && cal.getTimeInMillis() <= lNow + 24 * 3600000L);
		
		// Weekly on Wednesday (index 2, Monday first)
		ScheduleModel weekly = new ScheduleModel(ScheduleTask.WEEKLY);
		// Index 2 is Wednesday because this array starts on Monday, unlike Calendar's Sunday-first
		// constants.
		weekly.setSelectedDays(new boolean[] {false, false, true, false, false, false, false});
		weekly.setStartTime(12, 0);
		cal.setTimeInMillis(weekly.calculateNext(false));
		assertEquals(Calendar.WEDNESDAY, cal.get(Calendar.DAY_OF_WEEK));
		assertEquals(12, cal.get(Calendar.HOUR_OF_DAY));
		
		// The NONE task never runs, which Long.MAX_VALUE expresses.
		assertEquals(Long.MAX_VALUE, new ScheduleModel(ScheduleTask.NONE).calculateNext(false));
	}
	
	
	@Test
	void partsRestrictWhenAndSurviveXML()
	{
		ScheduleModel schedule = new ScheduleModel(ScheduleTask.NONE);
		SchedulePartModel partExact = new SchedulePartModel();
		// Saturdays at 06:30 exactly
		partExact.setWhenXML(whenXML("dayOfWeek", "<dayOfWeek day0=\"false\" day1=\"false\" day2=\"false\" day3=\"false\" day4=\"false\" day5=\"true\" day6=\"false\"/>",
				"hourOfDay", "<hourOfDay exact=\"06:30\"/>"));
		SchedulePartModel partWindow = new SchedulePartModel();
		// Every hour, in December only, between 22:00 and 23:00
		partWindow.setScheduleTask(ScheduleTask.HOURLY).setInterval(1);
		partWindow.setWhenXML(whenXML("monthOfYear", "<monthOfYear month12=\"true\"/>", "hourOfDay", "<hourOfDay from=\"22:00\" to=\"23:00\"/>"));
		// The schedule itself has task NONE, so its next time comes from these two parts alone.
		schedule.setList(ScheduleModel.P_SCHEDULE_PARTS, List.of(partExact, partWindow));
		
		// The client stores the schedule as XML; the server reads it back
		ScheduleModel scheduleRead = new ScheduleModel();
		try {scheduleRead.setXML(schedule.toXML());}
		catch (java.io.IOException e) {throw new AssertionError(e);}
		// Both parts, with their when XML, must survive toXML and setXML.
		assertEquals(2, scheduleRead.getScheduleParts().size());
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(scheduleRead.getScheduleParts().get(0).calculateNextPart(System.currentTimeMillis()));
		assertEquals(Calendar.SATURDAY, cal.get(Calendar.DAY_OF_WEEK));
		assertEquals(6, cal.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, cal.get(Calendar.MINUTE));
		
		cal.setTimeInMillis(scheduleRead.getScheduleParts().get(1).calculateNextPart(System.currentTimeMillis()));
		assertEquals(Calendar.DECEMBER, cal.get(Calendar.MONTH));
		// Only the lower edge of the 22:00 to 23:00 window is checked.
		assertTrue(cal.get(Calendar.HOUR_OF_DAY) >= 22, "within the time window: " + cal.getTime());
		
		// The schedule takes the earliest of its parts
		long lNext = Math.min(scheduleRead.getScheduleParts().get(0).calculateNextPart(System.currentTimeMillis()), 
				scheduleRead.getScheduleParts().get(1).calculateNextPart(System.currentTimeMillis()));
		// Each call reads the clock on its own, so the comparison allows one second of difference.
		assertTrue(Math.abs(scheduleRead.calculateNext(false) - lNext) < 1000);
	}
	
	
	@Test
	void partKeepsItsOwnTimeOnTheNextAllowedDay()
	{
		SchedulePartModel part = new SchedulePartModel();
		// Daily at 03:15, Monday to Friday only
		part.setScheduleTask(ScheduleTask.DAILY).setInterval(1);
		part.setStartTime(3, 15);
		part.setWhenXML(whenXML("dayOfWeek", "<dayOfWeek day0=\"true\" day1=\"true\" day2=\"true\" day3=\"true\" day4=\"true\" day5=\"false\" day6=\"false\"/>"));
		Calendar cal = Calendar.getInstance();
		// clear resets every field, so seconds and milliseconds are zero and only the fields set
		// next count.
		cal.clear();
		cal.set(2027, Calendar.JANUARY, 8, 10, 0); // a Friday
		// From Friday at 10:00, the day-of-week row rules out the 03:15 runs on Saturday and
		// Sunday, so the next run is Monday at 03:15; the part keeps its own start time instead of
		// moving to midnight.
		cal.setTimeInMillis(part.calculateNextPart(cal.getTimeInMillis()));
		assertEquals(Calendar.MONDAY, cal.get(Calendar.DAY_OF_WEEK));
		assertEquals(3, cal.get(Calendar.HOUR_OF_DAY));
		assertEquals(15, cal.get(Calendar.MINUTE));
		
		// An hourly part starts at the first allowed moment
		part.setScheduleTask(ScheduleTask.HOURLY);
		cal.clear();
		cal.set(2027, Calendar.JANUARY, 8, 23, 30);
		// As HOURLY with the same weekday row, from Friday at 23:30 the next hour falls on
		// Saturday, which is not allowed, so the result is the first allowed moment, Monday at
		// 00:00.
		cal.setTimeInMillis(part.calculateNextPart(cal.getTimeInMillis()));
		assertEquals(Calendar.MONDAY, cal.get(Calendar.DAY_OF_WEEK));
		assertEquals(0, cal.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, cal.get(Calendar.MINUTE));
	}
}

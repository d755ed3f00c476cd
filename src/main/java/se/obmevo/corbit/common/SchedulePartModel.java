package se.obmevo.corbit.common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import se.obmevo.core.LUtil;

/**
 * An additional schedule: a standard schedule that only runs while its "when" restrictions
 * (day of week, day of month, month of year, hour of day) allow, or at an exact time of day.
 */
public class SchedulePartModel extends ScheduleModel
{
	private static final long serialVersionUID = 1L;
	
	public static final String P_WHEN_XML = "whenXML";
	
	/** Searches at most this many steps (days or windows) ahead. */
	private static final int MAX_STEPS = 800;
	
	
	/**
	 * Next time after lFrom that this part schedules, Long.MAX_VALUE when none within the search.
	 */
	long calculateNextPart(long lFrom)
	{
		List<SchedulePartWhenRestrictionModel> lst = getWhenRestrictions();
		Element elExact = null;
		Calendar cal = Calendar.getInstance();
		
		for (SchedulePartWhenRestrictionModel mod : lst)
		{
			if ("hourOfDay".equals(mod.getRestrictionID()) && mod.getValue().hasAttribute("exact")) elExact = mod.getValue();
		}
		
		if (elExact != null)
		{
			int[] rgiTime = parseTime(elExact.getAttribute("exact"), 0);
			cal.setTimeInMillis(lFrom);
			setTime(cal, rgiTime[0], rgiTime[1]);
			for (int i = 0; i < MAX_STEPS; i++)
			{
				if (cal.getTimeInMillis() > lFrom && isDayAllowed(lst, cal)) return cal.getTimeInMillis();
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
			return Long.MAX_VALUE;
		}
		
		long lNext = calculateNextStandard(lFrom);
		for (int i = 0; i < MAX_STEPS && lNext != Long.MAX_VALUE; i++)
		{
			cal.setTimeInMillis(lNext);
			if (!isDayAllowed(lst, cal))
			{
				// Move to the start of the next day; a daily or weekly task to its own time from there
				setTime(cal, 0, 0);
				cal.add(Calendar.DAY_OF_MONTH, 1);
				lNext = cal.getTimeInMillis();
				if (getScheduleTask() == ScheduleTask.DAILY || getScheduleTask() == ScheduleTask.WEEKLY) lNext = calculateNextStandard(lNext - 1);
				continue;
			}
			long lWindow = getWindowStart(lst, cal);
			if (lWindow == lNext) return lNext;
			lNext = lWindow;
		}
		
		return Long.MAX_VALUE;
	}
	
	
	/**
	 * The calendar's time when it lies within every time window, else the start of the next window
	 * (today or the next day).
	 */
	private static long getWindowStart(List<SchedulePartWhenRestrictionModel> lst, Calendar cal)
	{
		long lTime = cal.getTimeInMillis();
		int iMinute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
		
		for (SchedulePartWhenRestrictionModel mod : lst)
		{
			if (!"hourOfDay".equals(mod.getRestrictionID())) continue;
			int[] rgiFrom = parseTime(mod.getValue().getAttribute("from"), 0);
			int[] rgiTo = parseTime(mod.getValue().getAttribute("to"), 24);
			int iFrom = rgiFrom[0] * 60 + rgiFrom[1];
			int iTo = rgiTo[0] * 60 + rgiTo[1];
			if (iMinute < iFrom || iMinute > iTo)
			{
				Calendar calStart = (Calendar) cal.clone();
				setTime(calStart, rgiFrom[0], rgiFrom[1]);
				if (iMinute > iTo) calStart.add(Calendar.DAY_OF_MONTH, 1);
				lTime = Math.max(lTime, calStart.getTimeInMillis());
			}
		}
		
		return lTime;
	}
	
	
	/**
	 * "HH:mm" as hour and minute; iDefaultHour with minute 0 when not readable.
	 */
	private static int[] parseTime(String strTime, int iDefaultHour)
	{
		try
		{
			String[] rgstr = strTime.trim().split(":");
			return new int[] {Integer.parseInt(rgstr[0]), rgstr.length > 1 ? Integer.parseInt(rgstr[1]) : 0};
		}
		catch (RuntimeException e) {return new int[] {iDefaultHour, 0};}
	}
	
	
	private static boolean isDayAllowed(List<SchedulePartWhenRestrictionModel> lst, Calendar cal)
	{
		for (SchedulePartWhenRestrictionModel mod : lst)
		{
			String strID = mod.getRestrictionID();
			if ("dayOfWeek".equals(strID) && !"true".equals(mod.getValue().getAttribute("day" + getDayIndex(cal)))) return false;
			if ("dayOfMonth".equals(strID) && !"true".equals(mod.getValue().getAttribute("date" + cal.get(Calendar.DAY_OF_MONTH)))) return false;
			if ("monthOfYear".equals(strID) && !"true".equals(mod.getValue().getAttribute("month" + (cal.get(Calendar.MONTH) + 1)))) return false;
		}
		return true;
	}
	
	
	/**
	 * The restrictions of the when XML; rows without ID or value are left out.
	 */
	List<SchedulePartWhenRestrictionModel> getWhenRestrictions()
	{
		List<SchedulePartWhenRestrictionModel> lst = new ArrayList<>();
		String strXML = getWhenXML();
		
		if (strXML.isBlank()) return lst;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			Element elRoot = factory.newDocumentBuilder().parse(new InputSource(new StringReader(strXML))).getDocumentElement();
			NodeList nl = elRoot.getElementsByTagName("restrictionRow");
			for (int i = 0; i < nl.getLength(); i++)
			{
				Element elRow = (Element) nl.item(i);
				NodeList nlValue = elRow.getElementsByTagName("value");
				Element elValue = null;
				if (nlValue.getLength() > 0)
				{
					for (Node node = nlValue.item(0).getFirstChild(); node != null && elValue == null; node = node.getNextSibling())
					{
						if (node instanceof Element) elValue = (Element) node;
					}
				}
				if (elRow.getAttribute("id").isEmpty() || elValue == null) continue;
				SchedulePartWhenRestrictionModel mod = new SchedulePartWhenRestrictionModel();
				mod.setRestrictionID(elRow.getAttribute("id"));
				mod.setValue(elValue);
				lst.add(mod);
			}
		}
		catch (Exception e) {LUtil.log(Level.WARNING, "Could not read schedule part restrictions", e);}
		
		return lst;
	}
	
	
	/**
	 * The attributes of a restriction's value XML (e.g. day0..day6, date1..date31,
	 * month1..month12, from/to/exact); empty when it cannot be read.
	 */
	private static Map<String, String> parseSetup(String strValueXML)
	{
		Map<String, String> map = new HashMap<>();
		if (strValueXML == null || strValueXML.isBlank()) return map;
		try
		{
			Element el = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(strValueXML))).getDocumentElement();
			NamedNodeMap attrs = el.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) map.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		catch (Exception e) {LUtil.log(Level.WARNING, "Could not read schedule restriction", e);}
		return map;
	}
	
	
	public static Map<String, String> parseDayOfMonthSetup(String strValueXML)
	{
		return parseSetup(strValueXML);
	}
	
	
	public static Map<String, String> parseDayOfWeekSetup(String strValueXML)
	{
		return parseSetup(strValueXML);
	}
	
	
	public static Map<String, String> parseHourOfDaySetup(String strValueXML)
	{
		return parseSetup(strValueXML);
	}
	
	
	public static Map<String, String> parseMonthOfYearSetup(String strValueXML)
	{
		return parseSetup(strValueXML);
	}
	
	
	public String getWhenXML()
	{
		return getModelProperty(P_WHEN_XML, "");
	}
	
	
	public void setWhenXML(String strXML)
	{
		setModelProperty(P_WHEN_XML, strXML, false);
	}
}

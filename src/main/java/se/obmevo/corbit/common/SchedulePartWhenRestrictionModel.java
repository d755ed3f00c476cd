package se.obmevo.corbit.common;

import org.w3c.dom.Element;

/**
 * One "when" restriction of a schedule part: its ID (dayOfWeek, dayOfMonth, monthOfYear,
 * hourOfDay) and its setup element.
 */
public class SchedulePartWhenRestrictionModel
{
	private String mstrRestrictionID;
	private Element melValue;
	
	
	public String getRestrictionID()
	{
		return mstrRestrictionID;
	}
	
	public Element getValue()
	{
		return melValue;
	}
	
	public void setRestrictionID(String strRestrictionID)
	{
		mstrRestrictionID = strRestrictionID;
	}
	
	public void setValue(Element elValue)
	{
		melValue = elValue;
	}
}

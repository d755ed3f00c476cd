/*
 * A Swing spinner model that holds a Date and steps one calendar field up or down by one unit; the
 * field is hour of day until setCalendarField changes it. Editor and HourMinFormat show and parse
 * the value as 24-hour "HH:mm" text. Each change of the value or of the step field fires a state
 * change, so attached editors redraw.
 */
package se.obmevo.corbit.server;

import java.text.AttributedCharacterIterator;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractSpinnerModel;
import javax.swing.JSpinner;

public class SpinnerHourMinModel extends AbstractSpinnerModel
{
	/* constants ***********************************************************/
	private static final long serialVersionUID = 1L;
	/**
	 * Field ids matched against FieldPosition.getField() in HourMinFormat.format; they are not
	 * Calendar constants.
	 */
	public static final int HOUR_FIELD = 0;
	public static final int MINUTE_FIELD = 1;
	
	/* public methods ******************************************************/
	public int getCalendarField()
	{
		return miFieldCalendar;
	}
	@Override
	public Object getNextValue()
	{
		// Works on a fresh Calendar copy, so mdate itself is not changed; the spinner commits the
		// result through setValue.
		Calendar cal = Calendar.getInstance();
		cal.setTime(mdate);
		// Calendar.add carries over into larger fields: stepping HOUR_OF_DAY up from 23:30 gives
		// 00:30 on the following day.
		cal.add(miFieldCalendar, 1);
		return cal.getTime();
	}
	@Override
	public Object getPreviousValue()
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(mdate);
		cal.add(miFieldCalendar, -1);
		return cal.getTime();
	}
	@Override
	public Object getValue()
	{
		return mdate;
	}
	public void setCalendarField(int iField) 
	{
		miFieldCalendar = iField;
		// Listeners are notified so the editor steps by the new field from its next up or down
		// action.
		fireStateChanged();
	}
	
	@Override
	public void setValue(Object obj)
	{
		try
		{
			// A value that is not a Date fails the cast, which is caught, so the previous value
			// stays and no change event fires.
			mdate = (Date) obj;
			fireStateChanged();
		}
		catch(Exception e)
		{
			// bad form
		}
	}
	
	/* inner classes ******************************************************/
	public static class Editor extends JSpinner.DateEditor
	{
		/* constructor *****************************************************/
		public Editor(JSpinner spin)
		{
			super(spin, "HH:mm");
			// Seven columns leave room around the five characters of "HH:mm".
			getTextField().setColumns(7);
		}

		/* constants *******************************************************/
		private static final long serialVersionUID = 1L;
	}
	public static class HourMinFormat extends Format
	{
		/* public methods **************************************************/
		@Override
		public StringBuffer format(Object obj, StringBuffer strbuf, FieldPosition pos)
		{
			mcal.setTime((Date) obj);
			// Begin and end indices are positions in the five-character text, e.g. in "09:45" the
			// hour is 0 to 2 and the minute is 3 to 5; any other field id leaves pos unchanged.
			if(pos.getField() == HOUR_FIELD)
			{
				pos.setBeginIndex(0);
				pos.setEndIndex(2);
			}
			else if(pos.getField() == MINUTE_FIELD)
			{
				pos.setBeginIndex(3);
				pos.setEndIndex(5);
			}
			strbuf.append(mformat.format(mcal.getTime()));
			return strbuf;
		}
		@Override
		public AttributedCharacterIterator formatToCharacterIterator(Object obj)
		{
			return mformat.formatToCharacterIterator(obj);
		}
		@Override
		public Object parseObject(String strSource, ParsePosition pos)
		{
			Date date = null;
			try
			{
				// A parse error leaves date null and sets the error index in pos; both are handed
				// back to the caller.
				date = mformat.parse(strSource, pos);
			}
			catch(Exception ex)
			{
			}
			return date;
		}
		
		/* constants *******************************************************/
		private static final long serialVersionUID = 1L;
		
		/* private variables ***********************************************/
		private Calendar mcal = Calendar.getInstance();
		private SimpleDateFormat mformat = new SimpleDateFormat("HH:mm");
	}
	public static class Field extends Format.Field
	{
		/* constructor *****************************************************/
		public Field(String strName)
		{
			super(strName);
		}

		/* constants *******************************************************/
		private static final long serialVersionUID = 1L;
	}
	
	/* private variables ***************************************************/
	private Date mdate = Calendar.getInstance().getTime();
	/**
	 * Calendar field that next and previous values step by.
	 */
	private int miFieldCalendar = Calendar.HOUR_OF_DAY;
}

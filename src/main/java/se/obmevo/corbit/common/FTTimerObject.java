package se.obmevo.corbit.common;

import java.io.IOException;

import org.w3c.dom.Element;

import se.obmevo.IItemWrapper;
import se.obmevo.core.LUtil;

/**
 * The item handled at each tick of a timer source. All ticks have the same object ID, so a tick
 * still in the queue stops the next one.
 */
public class FTTimerObject implements IItemWrapper
{
	private static final String OBJECT_ID = "timer";
	
	private long mlTime = System.currentTimeMillis();
	
	
	@Override
	public void fromXML(Element elRoot)
	{
		try {mlTime = Long.parseLong(elRoot.getAttribute("time"));}
		catch (NumberFormatException e) {mlTime = 0;}
	}
	
	@Override
	public long getLastModified()
	{
		return mlTime;
	}
	
	/**
	 * The item has no content.
	 */
	@Override
	public long getLength()
	{
		return 0;
	}
	
	@Override
	public String getName()
	{
		return "Timer " + LUtil.getTime(mlTime, "yyyy-MM-dd HH:mm:ss");
	}
	
	@Override
	public String getObjectID()
	{
		return OBJECT_ID;
	}
	
	@Override
	public boolean isWeakReference()
	{
		return false;
	}
	
	/**
	 * The ID is fixed.
	 */
	@Override
	public void setObjectID(String strID)
	{
	}
	
	@Override
	public Element toXML() throws IOException
	{
		Element el = LUtil.getEmptyDocument("FTTimerObject").getDocumentElement();
		el.setAttribute("time", "" + mlTime);
		return el;
	}
}

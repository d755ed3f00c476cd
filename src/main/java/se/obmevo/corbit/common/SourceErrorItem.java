/*
 * Carries the object ID, name and creation time of a source that reported a runtime error, as the
 * item handled for that error. It round-trips through the XML attributes object-id, name and
 * created. It reports no content and is never a weak reference.
 */
package se.obmevo.corbit.common;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.IItemWrapper;
import se.obmevo.core.LUtil;

/**
 * The item handled when a source reports a runtime error: it names the source.
 */
public class SourceErrorItem implements IItemWrapper
{
	private String mstrObjectID;
	private String mstrName;
	/**
	 * Set when the item is constructed; fromXML replaces it.
	 */
	private long mlCreated = System.currentTimeMillis();
	
	
	@Override
	public void fromXML(Element elRoot)
	{
		mstrObjectID = elRoot.getAttribute("object-id");
		mstrName = elRoot.getAttribute("name");
		// A missing attribute reads as an empty string, which, like any non-numeric text, fails to
		// parse and leaves the time 0.
		try {mlCreated = Long.parseLong(elRoot.getAttribute("created"));}
		catch (NumberFormatException e) {mlCreated = 0;}
	}
	
	@Override
	public long getLastModified()
	{
		return mlCreated;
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
		return mstrName;
	}
	
	@Override
	public String getObjectID()
	{
		return mstrObjectID;
	}
	
	@Override
	public boolean isWeakReference()
	{
		return false;
	}
	
	public void setName(String strName)
	{
		mstrName = strName;
	}
	
	@Override
	public void setObjectID(String strID)
	{
		mstrObjectID = strID;
	}
	
	@Override
	public Element toXML() throws IOException
	{
		Document doc = LUtil.getEmptyDocument("SourceErrorItem");
		// Null fields are written as empty strings, so after fromXML they come back as "" rather
		// than null.
		doc.getDocumentElement().setAttribute("object-id", mstrObjectID == null ? "" : mstrObjectID);
		doc.getDocumentElement().setAttribute("name", mstrName == null ? "" : mstrName);
		doc.getDocumentElement().setAttribute("created", "" + mlCreated);
		return doc.getDocumentElement();
	}
	
	@Override
	public String toString()
	{
		// Returns null when no name was set.
		return mstrName;
	}
}

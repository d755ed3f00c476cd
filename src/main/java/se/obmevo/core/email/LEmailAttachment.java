/*
 * Describes one email attachment by its email's ID, its file name and the path of its local copy,
 * and reports that copy's size and date through the item interface. The object ID joins email ID
 * and name with a slash, setObjectID splits it back, and toXML and fromXML carry the three fields
 * as attributes.
 */
package se.obmevo.core.email;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.w3c.dom.Element;

import se.obmevo.IItemWrapper;

/**
 * An attachment of an email, saved to a local file when its email was loaded.
 */
public class LEmailAttachment implements IItemWrapper, Serializable
{
	private static final long serialVersionUID = 1L;

	private String mstrEmailID;
	private String mstrName;
	private String mstrLocalFilePath;

	public LEmailAttachment()
	{
	}

	public LEmailAttachment(LEmailData email, String strName, String strLocalFilePath)
	{
		mstrEmailID = email.getObjectID();
		mstrName = strName;
		mstrLocalFilePath = strLocalFilePath;
	}

	public String getAttachmentName() { return mstrName; }
	public String getLocalFilePath() { return mstrLocalFilePath; }

	@Override
	public String getName() { return mstrName; }

	@Override
	public String getObjectID() { return mstrEmailID + "/" + mstrName; }

	@Override
	public void setObjectID(String strID)
	{
		// Splitting at the last slash keeps slashes inside an email ID, so "a/b/report.pdf" gives
		// email ID "a/b" and name "report.pdf"; with no slash the whole string becomes the email
		// ID and the name is kept.
		int i = strID.lastIndexOf('/');
		mstrEmailID = i < 0 ? strID : strID.substring(0, i);
		if (i >= 0) mstrName = strID.substring(i + 1);
	}

	@Override
	public long getLastModified() { return new File(mstrLocalFilePath).lastModified(); }

	@Override
	public long getLength() { return new File(mstrLocalFilePath).length(); }

	/** Always false: the attachment is a local file of its own. */
	@Override
	public boolean isWeakReference() { return false; }

	@Override
	public Element toXML() throws IOException
	{
		Element el = LEmailData.createElement("emailAttachment");
		el.setAttribute("emailID", mstrEmailID);
		el.setAttribute("name", mstrName);
		el.setAttribute("localFilePath", mstrLocalFilePath);
		return el;
	}

	@Override
	public void fromXML(Element el)
	{
		mstrEmailID = el.getAttribute("emailID");
		mstrName = el.getAttribute("name");
		mstrLocalFilePath = el.getAttribute("localFilePath");
	}

	@Override
	public String toString() { return mstrName; }
}

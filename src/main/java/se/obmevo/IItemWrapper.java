package se.obmevo;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;

/**
 * An item that a workflow handles (a file, an FTP file, an email, an asset). It is known by its
 * object ID and stored as XML with the handling it belongs to.
 */
public interface IItemWrapper {
	public void fromXML(Element elRoot) throws XPathExpressionException;

	public long getLastModified();

	/**
	 * The item's size in bytes.
	 */
	public long getLength();

	public String getName();

	public String getObjectID();

	/**
	 * A weak reference only points at an item that lives elsewhere, it is not the item itself.
	 */
	public boolean isWeakReference();

	public void setObjectID(String strID);

	public Element toXML() throws IOException;
}

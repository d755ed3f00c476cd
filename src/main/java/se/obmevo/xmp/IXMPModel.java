package se.obmevo.xmp;

import java.io.IOException;

import org.w3c.dom.Element;

/**
 * One XMP property: its namespace, prefix and name.
 */
public interface IXMPModel
{
	public String getNamespaceURI();
	public String getPrefix();
	public String getPropertyName();
	/** The prefix and the property name joined by a colon, as in "dc:title". */
	public String getPrefixAndName();
	public void setXML(Element el) throws IOException;
}

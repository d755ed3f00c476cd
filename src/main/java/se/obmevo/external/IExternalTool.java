package se.obmevo.external;

import java.beans.PropertyChangeListener;

import org.w3c.dom.Element;

/**
 * An outside program (ImageMagick, ExifTool, ...) the workflows call. Its setup travels between
 * server and client as XML.
 */
public interface IExternalTool
{
	public String getExternalToolID();
	public String getExternalToolName();
	public String getExecutableName();
	/** The user's path when set, else the executable name looked up on the system path. */
	public String getExecutablePath();
	public String getUserExecutablePath();
	public void setUserExecutablePath(String strPath);
	/** "" when not checked yet, "[]" when the program was not found. */
	public String getVersion();
	public Element getSetupXML();
	/**
	 * @param fReadVersion take the version from the XML, else the tool checks it itself
	 * @param fReadStatus take the status from the XML
	 */
	public void setSetupXML(Element elSetup, boolean fReadVersion, boolean fReadStatus);

	public void addPropertyChangeListener(String strProperty, PropertyChangeListener listener);
	public void removePropertyChangeListener(String strProperty, PropertyChangeListener listener);
	public void addExternalToolListener(ExternalToolListener listener);
	public void removeExternalToolListener(ExternalToolListener listener);
}

/*
 * Declares a model whose values are strings kept under keys: read with a default, set one at a
 * time or from a map, watched by listeners for every key or one, and turned to and from a DOM
 * Element.
 */
package se.obmevo.core;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

import org.w3c.dom.Element;

/**
 * A model holding its values as string properties by key, exchanged and stored as XML.
 */
public interface IPropertyModel {
	public void addPropertyChangeListener(PropertyChangeListener listener);

	public void addPropertyChangeListener(String strKey, PropertyChangeListener listener);

	public void checkModelProperties();

	public String getDescription();

	public Map<String, String> getModelProperties();

	/**
	 * AVersionModel passes "" as the default and reads an empty result as an unset ID.
	 */
	public String getModelProperty(String strKey, String strDefault);

	public String getName();

	public void log(Level level, Object... rgMessage);

	public void removeModelProperty(String strKey);

	public void removePropertyChangeListener(PropertyChangeListener listener);

	public void removePropertyChangeListener(String strKey, PropertyChangeListener listener);

	public void setModelProperties(Map<String, String> map, boolean fEncodePasswords, boolean fMoreUpdates);

	/**
	 * AVersionModel passes false for fMoreUpdates on every field it sets.
	 */
	public void setModelProperty(String strKey, String strValue, boolean fMoreUpdates);

	public void setName(String strName);

	public void setSilent(boolean fSilent);

	public void setTempLog(StringBuffer strLog);

	public void setXML(Element elRoot);

	public String toHTMLString();

	public Element toXML() throws IOException;
}

package se.obmevo.corbit.common;

import java.io.IOException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

import se.obmevo.core.APropertyModel;
import se.obmevo.util.StringUtil;

/**
 * One restriction of a filter: which restriction (its ID), its setup as an XML element, and
 * whether its result is inverted.
 */
public class FilterRestrictionModel extends APropertyModel {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_RESTRICTION_ID = "restrictionID";
	public static final String P_INVERT = "invert";
	public static final String P_VALUE_XML = "xml-value";

	public String getRestrictionID() {
		return getModelProperty(P_RESTRICTION_ID, "");
	}

	/**
	 * Returns the setup element; an empty "data" element when none is set, null when it can not
	 * be read.
	 */
	public Element getValue() {
		String strXML = getModelProperty(P_VALUE_XML, "");
		try {
			return strXML.length() > 0 ? StringUtil.getXMLRootElement(strXML) : StringUtil.getEmptyDocument("data").getDocumentElement();
		} catch (Exception e) {
			log(Level.WARNING, "Could not read the setup of restriction " + getRestrictionID(), e);
			return null;
		}
	}

	public boolean isInvert() {
		return "true".equals(getModelProperty(P_INVERT, "false"));
	}

	public void setInvert(boolean fInvert) {
		setModelProperty(P_INVERT, fInvert ? "true" : "false", false);
	}

	public void setRestrictionID(String strID) {
		setModelProperty(P_RESTRICTION_ID, strID, false);
	}

	public void setValue(Element elValue) throws IOException {
		try {
			setModelProperty(P_VALUE_XML, elValue == null ? null : StringUtil.formatXML(elValue), false);
		} catch (TransformerException e) {
			throw new IOException(e);
		}
	}
}

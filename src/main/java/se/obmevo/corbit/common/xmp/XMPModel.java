/*
 * Describes one XMP property through model properties and reads or writes that property inside an
 * RDF/XML XMP DOM document. editXMPValue finds or builds an rdf:Description, collects the current
 * values, merges them with the new value by edit option, removes the old attribute and elements,
 * and appends one fresh element. valueCheck reads the same values without changing the document
 * and compares them with a given string. Both find the property by namespace URI and local name,
 * so those two should be set before either is called.
 */
package se.obmevo.corbit.common.xmp;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.obmevo.LogListener;
import se.obmevo.StringCompare;
import se.obmevo.corbit.common.XMPEditOption;
import se.obmevo.core.AVersionModel;
import se.obmevo.xmp.IXMPModel;
import se.obmevo.xmp.XMPDataType;

/**
 * An XMP property: namespace (URI, prefix, human name), property name (and human name), value
 * type and schema class. Custom fields are set up by the users, the others are the defaults.
 */
public class XMPModel extends AVersionModel implements IXMPModel
{
	private static final long serialVersionUID = 1L;
	
	public static final String P_CUSTOM_FIELD = "customField";
	public static final String P_NAMESPACE_URI = "namespaceURI";
	public static final String P_NAMESPACE_HUMAN = "namespaceHuman";
	public static final String P_PREFIX = "prefix";
	public static final String P_PROPERTY_NAME = "propertyName";
	public static final String P_PROPERTY_HUMAN_NAME = "propertyHumanName";
	public static final String P_VALUE_TYPE = "valueType";
	public static final String P_SCHEMA_CLASS = "schemaClass";
	
	/**
	 * The rdf:RDF, rdf:Description, container and rdf:li elements are all created and looked up in
	 * this namespace.
	 */
	private static final String NS_RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	/**
	 * Namespace of the xml:lang attribute put on language alternative items.
	 */
	private static final String NS_XML = "http://www.w3.org/XML/1998/namespace";
	
	
	public String getNamespaceHuman()
	{
		return getModelProperty(P_NAMESPACE_HUMAN, "");
	}
	
	public String getNamespaceURI()
	{
		return getModelProperty(P_NAMESPACE_URI, "");
	}
	
	public String getPrefix()
	{
		return getModelProperty(P_PREFIX, "");
	}
	
	/**
	 * "prefix:propertyName", e.g. "dc:title".
	 */
	public String getPrefixAndName()
	{
		return getPrefix() + ":" + getPropertyName();
	}
	
	public String getPropertyHumanName()
	{
		return getModelProperty(P_PROPERTY_HUMAN_NAME, "");
	}
	
	public String getPropertyName()
	{
		return getModelProperty(P_PROPERTY_NAME, "");
	}
	
	public XMPDataType getValueType()
	{
		return XMPDataType.parse(getModelProperty(P_VALUE_TYPE, ""));
	}
	
	public boolean isCustomField()
	{
		// An unset flag counts as custom, so only a stored "false" or other non-"true" text marks
		// a default field.
		return "true".equals(getModelProperty(P_CUSTOM_FIELD, "true"));
	}
	
	public void setCustomField(boolean fCustom)
	{
		setModelProperty(P_CUSTOM_FIELD, fCustom ? "true" : "false", false);
	}
	
	public void setNamespaceHuman(String strName)
	{
		setModelProperty(P_NAMESPACE_HUMAN, strName, false);
	}
	
	public void setNamespaceURI(String strURI)
	{
		setModelProperty(P_NAMESPACE_URI, strURI, false);
	}
	
	public void setPrefix(String strPrefix)
	{
		setModelProperty(P_PREFIX, strPrefix, false);
	}
	
	public void setPropertyHumanName(String strName)
	{
		setModelProperty(P_PROPERTY_HUMAN_NAME, strName, false);
	}
	
	public void setPropertyName(String strName)
	{
		setModelProperty(P_PROPERTY_NAME, strName, false);
	}
	
	public void setSchemaClass(String strClass)
	{
		setModelProperty(P_SCHEMA_CLASS, strClass, false);
	}
	
	public void setValueType(XMPDataType type)
	{
		// A null type stores null as the value type.
		setModelProperty(P_VALUE_TYPE, type == null ? null : type.getValue(), false);
	}
	
	
	/**
	 * Sets this property in the XMP document: the new value replaces the old, or is added after
	 * (APPEND) or before (PRECEDE) it. List types (bag, seq) take one item per comma-separated part
	 * of the value, language alternatives the default language.
	 *
	 * @return the edited document
	 */
	public Document editXMPValue(Document docXMP, String strValue, XMPEditOption option, LogListener logger)
	{
		// Created when the document has none, so the later steps always have a description to
		// write into.
		Element elDescription = getRDFDescription(docXMP, true);
		List<String> lstOld = getValues(elDescription);
		List<String> lstNew = new ArrayList<>();
		List<String> lstResult = new ArrayList<>();
		boolean fList = isList();
		
		// List values are split on commas, trimmed, and blank parts dropped: " a, ,b" gives [a,
		// b], and a null value gives no items. A non-list value is kept whole, so lstNew.get(0)
		// below always exists.
		if (fList) for (String str : (strValue == null ? "" : strValue).split(",")) {if (!str.isBlank()) lstNew.add(str.trim());}
		else lstNew.add(strValue == null ? "" : strValue);
		
		// A null option acts as REPLACE.
		switch (option == null ? XMPEditOption.REPLACE : option)
		{
		case APPEND:
			// For a single value the old values are joined with no separator and the new one
			// appended: old "abc", new "d" gives "abcd".
			if (fList) {lstResult.addAll(lstOld); lstResult.addAll(lstNew);}
			else lstResult.add(String.join("", lstOld) + lstNew.get(0));
			break;
		case PRECEDE:
			// Mirror of APPEND: new "d", old "abc" gives "dabc", and list items keep new-then-old
			// order.
			if (fList) {lstResult.addAll(lstNew); lstResult.addAll(lstOld);}
			else lstResult.add(lstNew.get(0) + String.join("", lstOld));
			break;
		// REPLACE keeps only the new values; an all-blank list value leaves lstResult empty, which
		// writes an empty container.
		default: lstResult.addAll(lstNew); break;
		}
		
		// Both the attribute form and every element form are removed first, so the property
		// appears exactly once afterwards.
		removeProperty(elDescription);
		Element elProperty = docXMP.createElementNS(getNamespaceURI(), getPrefix() + ":" + getPropertyName());
		// BAG becomes rdf:Bag, LANGUAGE rdf:Alt, and SEQ_STRING or SEQ_DATE rdf:Seq; other types
		// get plain text. LANGUAGE is not a list in isList, so its value is not split and becomes
		// a single item.
		String strContainer = getValueType() == XMPDataType.BAG ? "Bag" : getValueType() == XMPDataType.LANGUAGE ? "Alt" : fList ? "Seq" : null;
		// Takes the first result value, or empty text when there is none.
		if (strContainer == null) elProperty.setTextContent(lstResult.isEmpty() ? "" : lstResult.get(0));
		else
		{
			Element elContainer = docXMP.createElementNS(NS_RDF, "rdf:" + strContainer);
			for (String str : lstResult)
			{
				Element elItem = docXMP.createElementNS(NS_RDF, "rdf:li");
				// Each language item is marked as the default language, "x-default".
				if (getValueType() == XMPDataType.LANGUAGE) elItem.setAttributeNS(NS_XML, "xml:lang", "x-default");
				elItem.setTextContent(str);
				elContainer.appendChild(elItem);
			}
			elProperty.appendChild(elContainer);
		}
		elDescription.appendChild(elProperty);
		if (logger != null) logger.log(Level.FINER, "XMP " + getPrefixAndName() + " set to " + lstResult);
		
		return docXMP;
	}
	
	
	/**
	 * The rdf:Description that holds this property (its namespace), or the first one; created
	 * when fCreate is set and there is none.
	 */
	private Element getRDFDescription(Document docXMP, boolean fCreate)
	{
		NodeList nl = docXMP.getElementsByTagNameNS(NS_RDF, "Description");
		for (int i = 0; i < nl.getLength(); i++)
		{
			Element el = (Element) nl.item(i);
			// getElementsByTagNameNS searches all descendants, so a description holding the
			// property at any depth, or as an attribute, is chosen.
			if (el.getElementsByTagNameNS(getNamespaceURI(), getPropertyName()).getLength() > 0 || el.hasAttributeNS(getNamespaceURI(), getPropertyName())) return el;
		}
		// With no such description the first one in document order is used.
		if (nl.getLength() > 0) return (Element) nl.item(0);
		if (!fCreate) return null;
		
		NodeList nlRDF = docXMP.getElementsByTagNameNS(NS_RDF, "RDF");
		Element elRDF = nlRDF.getLength() > 0 ? (Element) nlRDF.item(0) : null;
		// Without an rdf:RDF element one is appended to the document element, and the new
		// description goes inside it.
		if (elRDF == null)
		{
			elRDF = docXMP.createElementNS(NS_RDF, "rdf:RDF");
			docXMP.getDocumentElement().appendChild(elRDF);
		}
		Element elDescription = docXMP.createElementNS(NS_RDF, "rdf:Description");
		elDescription.setAttributeNS(NS_RDF, "rdf:about", "");
		elRDF.appendChild(elDescription);
		return elDescription;
	}
	
	
	/**
	 * The values of this property in the description: its list items, or its one value.
	 */
	private List<String> getValues(Element elDescription)
	{
		List<String> lst = new ArrayList<>();
		// A null description, from valueCheck on a document without one, gives an empty list.
		if (elDescription == null) return lst;
		
		// A value held as an attribute comes first in the list.
		Attr attr = elDescription.getAttributeNodeNS(getNamespaceURI(), getPropertyName());
		if (attr != null) lst.add(attr.getValue());
		for (Node node = elDescription.getFirstChild(); node != null; node = node.getNextSibling())
		{
			// Only direct children in this property's namespace with its local name count.
			if (!(node instanceof Element) || !getPropertyName().equals(node.getLocalName()) || !getNamespaceURI().equals(node.getNamespaceURI())) continue;
			NodeList nlItem = ((Element) node).getElementsByTagNameNS(NS_RDF, "li");
			// An element with no rdf:li items gives its trimmed text; item texts are added
			// untrimmed.
			if (nlItem.getLength() == 0) lst.add(node.getTextContent().trim());
			for (int i = 0; i < nlItem.getLength(); i++) lst.add(nlItem.item(i).getTextContent());
		}
		return lst;
	}
	
	
	private boolean isList()
	{
		XMPDataType type = getValueType();
		// LANGUAGE is not counted here, so its values are never split on commas.
		return type == XMPDataType.BAG || type == XMPDataType.SEQ_STRING || type == XMPDataType.SEQ_DATE;
	}
	
	
	private void removeProperty(Element elDescription)
	{
		elDescription.removeAttributeNS(getNamespaceURI(), getPropertyName());
		List<Node> lst = new ArrayList<>();
		// Matches are collected first and removed afterwards, because removing a node during the
		// sibling walk would make getNextSibling return null and end the walk early.
		for (Node node = elDescription.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element && getPropertyName().equals(node.getLocalName()) && getNamespaceURI().equals(node.getNamespaceURI())) lst.add(node);
		}
		for (Node node : lst) elDescription.removeChild(node);
	}
	
	
	/**
	 * Checks the value of this property in the XMP document (list items joined with ", "):
	 * EQUALS, CONTAINS, or HAS_VALUE (any non-empty value); a missing property fails.
	 */
	public boolean valueCheck(Document docXMP, String strValueCheck, StringCompare compare, boolean fCaseSensitive, LogListener logger)
	{
		// Passes fCreate false, so checking never adds a description to the document.
		List<String> lst = getValues(getRDFDescription(docXMP, false));
		// Values are joined with ", ": items "a" and "b" give "a, b". With no values the result is
		// null, which fails every check below.
		String strValue = lst.isEmpty() ? null : String.join(", ", lst);
		// A null check string is compared as empty text.
		String strCheck = strValueCheck == null ? "" : strValueCheck;
		boolean fPass;
		
		// A null compare mode acts as EQUALS.
		switch (compare == null ? StringCompare.EQUALS : compare)
		{
		case EQUALS: fPass = strValue != null && (fCaseSensitive ? strValue.equals(strCheck) : strValue.equalsIgnoreCase(strCheck)); break;
		// Without case sensitivity both strings are lowercased before the contains test.
		case CONTAINS: fPass = strValue != null && (fCaseSensitive ? strValue.contains(strCheck) : strValue.toLowerCase().contains(strCheck.toLowerCase())); break;
		case HAS_VALUE: fPass = strValue != null && !strValue.isEmpty(); break;
		// Any other compare mode fails.
		default: fPass = false; break;
		}
		if (logger != null) logger.log(Level.FINER, "XMP " + getPrefixAndName() + " value " + strValue + ": " + fPass);
		return fPass;
	}
}

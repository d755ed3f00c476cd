package se.obmevo.corbit.common;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads the setups of filter restrictions. A setup element (e.g. "data") holds its settings as
 * attributes ("compare", "value", "unit", ...) and as child elements with text ("value"); a
 * plain text setup element ("text") holds one text.
 */
public class FTCommonUtil
{
	/**
	 * Every attribute of the setup element, and the text of each child element by its name. A
	 * setup without child elements puts its own text under strTextKey when it has any. Empty when
	 * the restriction has no setup.
	 */
	private static Map<String, String> parseRestriction(FilterRestrictionModel mod, String strTextKey) throws IOException
	{
		Map<String, String> map = new HashMap<>();
		Element elSetup = mod == null ? null : mod.getValue();
		boolean fHasChild = false;
		
		if (elSetup == null) return map;
		
		NamedNodeMap attrs = elSetup.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) map.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		for (Node node = elSetup.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element)
			{
				fHasChild = true;
				map.put(node.getNodeName(), node.getTextContent());
			}
		}
		if (!fHasChild && !elSetup.getTextContent().isEmpty() && !map.containsKey(strTextKey)) map.put(strTextKey, elSetup.getTextContent());
		
		return map;
	}
	
	
	/**
	 * bucketType, key, compare, caseSensitive, value.
	 */
	public static Map<String, String> parseRestrictionBucket(FilterRestrictionModel mod) throws XPathExpressionException, IOException
	{
		return parseRestriction(mod, "value");
	}
	
	/**
	 * valueID (the colorspace).
	 */
	public static Map<String, String> parseRestrictionColorSpaceSetup(FilterRestrictionModel mod) throws XPathExpressionException, IOException
	{
		return parseRestriction(mod, "valueID");
	}
	
	/**
	 * filePath (the macro text of the file to look for).
	 */
	public static Map<String, String> parseRestrictionFileExists(FilterRestrictionModel mod) throws XPathExpressionException, IOException
	{
		return parseRestriction(mod, "filePath");
	}
	
	/**
	 * valueW, compareW, valueH, compareH.
	 */
	public static Map<String, String> parseRestrictionImageDimensionSetup(FilterRestrictionModel mod) throws XPathExpressionException, IOException
	{
		return parseRestriction(mod, "value");
	}
	
	/**
	 * The resolution values and comparisons.
	 */
	public static Map<String, String> parseRestrictionImageResolutionSetup(FilterRestrictionModel mod) throws XPathExpressionException, IOException
	{
		return parseRestriction(mod, "value");
	}
	
	/**
	 * iptc (dataset number), compare, caseSensitive, value.
	 */
	public static Map<String, String> parseRestrictionIPTCSetup(FilterRestrictionModel mod) throws XPathExpressionException, IOException
	{
		return parseRestriction(mod, "value");
	}
	
	/**
	 * boxType and the box values.
	 */
	public static Map<String, String> parseRestrictionPDFFormatSetup(FilterRestrictionModel mod) throws XPathExpressionException, IOException
	{
		return parseRestriction(mod, "value");
	}
	
	/**
	 * compare, value, unit (also for counts and versions).
	 */
	public static Map<String, String> parseRestrictionSizeSetup(FilterRestrictionModel mod) throws XPathExpressionException, IOException
	{
		return parseRestriction(mod, "value");
	}
	
	/**
	 * compare, value, unit (a RestrictionTimeUnit ID).
	 */
	public static Map<String, String> parseRestrictionTimeSetup(FilterRestrictionModel mod) throws XPathExpressionException, IOException
	{
		return parseRestriction(mod, "value");
	}
	
	/**
	 * ns, property, compare, caseSensitive, value.
	 */
	public static Map<String, String> parseRestrictionXMPSetup(FilterRestrictionModel mod) throws XPathExpressionException, IOException
	{
		return parseRestriction(mod, "value");
	}
}

/*
 * Checks that FTCommonUtil turns a filter restriction's XML value into a key/value map, in the
 * shapes the client panes write: attributes plus a value child for IPTC, and plain element text as
 * the file path for the file-exists check. restriction parses an XML string and sets it as the
 * value of a new FilterRestrictionModel.
 */
package se.obmevo.corbit.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import se.obmevo.util.StringUtil;

class FTCommonUtilTest
{
	private static FilterRestrictionModel restriction(String strValueXML) throws Exception
	{
		FilterRestrictionModel mod = new FilterRestrictionModel();
		mod.setValue(StringUtil.getXMLRootElement(strValueXML));
		return mod;
	}
	
	
	@Test
	void readsSetupsAsTheClientWritesThem() throws Exception
	{
		// IPTC pane: attributes and the value as child element
		Map<String, String> map = FTCommonUtil.parseRestrictionIPTCSetup(restriction("<data iptc=\"25\" compare=\"contains\"><value>a, b</value></data>"));
		assertEquals("25", map.get("iptc"));
		assertEquals("contains", map.get("compare"));
		assertEquals("a, b", map.get("value"));
		
		// Macro text pane: the text is the file path
		assertEquals("/in/%F%.xml", FTCommonUtil.parseRestrictionFileExists(restriction("<text>/in/%F%.xml</text>")).get("filePath"));
		
		// A restriction with no value set gives an empty map instead of an error.
		assertTrue(FTCommonUtil.parseRestrictionSizeSetup(new FilterRestrictionModel()).isEmpty());
	}
}

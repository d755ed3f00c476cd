/*
 * Abstract base for tests on an item's name. Subclasses supply the restriction ID, and filterImpl
 * matches the item's name against the model's value using LUtil.filterText.
 */
package se.obmevo.corbit.server.filterrestriction;

import java.text.ParseException;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.TemporaryLogger;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.server.AServerFilterRestriction;
import se.obmevo.core.LUtil;
import se.obmevo.util.StringUtil;

public abstract class NameRestriction extends AServerFilterRestriction {

	//==========================================================================
	@Override
	public boolean filterImpl(HandlingModel handler, 
			                      IItemWrapper item,  
			                      FilterRestrictionModel mod, 
                            TemporaryLogger logger) throws XPathExpressionException, IllegalArgumentException, ParseException 
  {
		String strValueCheck = null;
		String strActualValue = null;
		boolean fPass = false;
		// The test text is the model's value evaluated as an XPath string of the context node,
		// then trimmed and macro-parsed before matching.
		strValueCheck = (String) StringUtil.getXPathResult(mod.getValue(), ".", null, XPathConstants.STRING);
		
	  strValueCheck = parseMacro(handler, item, CorbitMacroUtil.parseMacroText(strValueCheck.trim()));
		
		strActualValue = item.getName();
		// The test text goes first and the actual name second, the same argument order
		// MP3StringRestriction uses.
		fPass = LUtil.filterText(strValueCheck, strActualValue);
		logger.log("Tests name <b>" + strActualValue + "</b> with test value <b>" + strValueCheck + "</b>; Result: " + fPass);
		strValueCheck = null;
		strActualValue = null;
		return fPass;
	}
}

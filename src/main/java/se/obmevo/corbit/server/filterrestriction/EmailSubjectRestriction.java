/*
 * Tests whether an email's subject matches a configured text pattern, acting as the restriction
 * "emailSubject". The email is taken from the item if it is one, else from the handler. The
 * configured value goes through XPath string evaluation, trimming and macro expansion before
 * LUtil.filterText compares it with the subject. The subject, the test value and the result are
 * logged; with no email the method warns and returns false.
 */
package se.obmevo.corbit.server.filterrestriction;

import java.text.ParseException;
import java.util.logging.Level;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.TemporaryLogger;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.server.AServerFilterRestriction;
import se.obmevo.core.LUtil;
import se.obmevo.core.email.LEmailData;
import se.obmevo.util.StringUtil;

/**
 * Checks if a rule is valid for an email.
 */
public class EmailSubjectRestriction
	extends AServerFilterRestriction {
    @Override
	public String getRestrictionID() {
		return "emailSubject";
	}

    @Override
	public boolean filterImpl(HandlingModel handler, IItemWrapper item, FilterRestrictionModel mod, TemporaryLogger logger)
            throws XPathExpressionException, IllegalArgumentException, ParseException
    {
        LEmailData email = item != null && item instanceof LEmailData ? (LEmailData) item : handler.getEmail() != null ? handler.getEmail() : null;
        String strValueCheck = null;
        boolean fPass = false;
        if(email != null) {
            // The cast relies on XPathConstants.STRING producing a String result for the
            // expression ".".
            strValueCheck = (String) StringUtil.getXPathResult(mod.getValue(), ".", null, XPathConstants.STRING);
            strValueCheck = parseMacro(handler, item, CorbitMacroUtil.parseMacroText(strValueCheck.trim()));
            // If expansion yields null, the subject is tested against an empty pattern instead.
            fPass = LUtil.filterText(strValueCheck == null ? "" : strValueCheck.toString(), email.getSubject());
            logger.log(new StringBuilder("Tests email subject <b>").append(email.getSubject()).append("</b> with test value <b>").append(strValueCheck).append("</b>; Result: ").append(fPass).toString());
        } else {
            logger.log(Level.WARNING, "No email data to filter");
        }
        email = null;
        strValueCheck = null;
        return fPass;
    }
}

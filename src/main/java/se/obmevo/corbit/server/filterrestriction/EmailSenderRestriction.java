/*
 * Tests whether an email's From address matches a configured text pattern, acting as the
 * restriction with ID "emailSender". The email is the item when the item is an LEmailData,
 * otherwise the handler's email. The value is taken from the model as an XPath string result,
 * trimmed and macro-expanded, then matched against the sender by LUtil.filterText. The outcome is
 * logged with the address and returned; with no email a warning is logged and false returned.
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
public class EmailSenderRestriction
	extends AServerFilterRestriction {
    @Override
	public String getRestrictionID() {
		return "emailSender";
	}

    @Override
	public boolean filterImpl(HandlingModel handler, IItemWrapper item, FilterRestrictionModel mod, TemporaryLogger logger)
            throws ParseException, XPathExpressionException, IllegalArgumentException
    {
        LEmailData email = item != null && item instanceof LEmailData ? (LEmailData) item : handler.getEmail() != null ? handler.getEmail() : null;
        String strValueCheck = null;
        boolean fPass = false;
        if(email != null) {
            strValueCheck = (String) StringUtil.getXPathResult(mod.getValue(), ".", null, XPathConstants.STRING);
            strValueCheck = parseMacro(handler, item, CorbitMacroUtil.parseMacroText(strValueCheck.trim()));
            // A null expansion result is replaced by the empty string, so filterText always
            // receives a non-null pattern.
            fPass = LUtil.filterText(strValueCheck == null ? "" : strValueCheck.toString(), email.getFromAddress());
            logger.log(new StringBuilder("Tests email sender <b>").append(email.getFromAddress()).append("</b> with test value <b>").append(strValueCheck).append("</b>; Result: ").append(fPass).toString());
        } else {
            logger.log(Level.WARNING, "No email data to filter");
        }
        email = null;
        strValueCheck = null;
        return fPass;
    }
}

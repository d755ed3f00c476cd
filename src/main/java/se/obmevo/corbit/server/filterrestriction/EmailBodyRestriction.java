/*
 * Tests whether an email's body matches a configured text pattern, acting as the filter
 * restriction with ID "emailBody". filterImpl picks the email, reads the test value from the
 * restriction model, expands macros in it, and hands it with the body to LUtil.filterText. It then
 * logs and returns that verdict. Without an email it logs a warning and returns false.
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
public class EmailBodyRestriction
	extends AServerFilterRestriction {
    @Override
	public String getRestrictionID() {
		return "emailBody";
	}

    @Override
	public boolean filterImpl(HandlingModel handler, IItemWrapper item, FilterRestrictionModel mod, TemporaryLogger logger)
            throws ParseException, XPathExpressionException, IllegalArgumentException
    {
        // The item itself is used when it is an email; otherwise the handler's current email is
        // used, and the result is null if neither exists.
        LEmailData email = item != null && item instanceof LEmailData ? (LEmailData) item : handler.getEmail() != null ? handler.getEmail() : null;
        String strValueCheck = null;
        boolean fPass = false;
        if(email != null) {
            // The restriction value is evaluated with the XPath expression "." and requested as a
            // string, then trimmed before macro expansion.
            strValueCheck = (String) StringUtil.getXPathResult(mod.getValue(), ".", null, XPathConstants.STRING);
            strValueCheck = parseMacro(handler, item, CorbitMacroUtil.parseMacroText(strValueCheck.trim()));
            fPass = LUtil.filterText(strValueCheck == null ? "" : strValueCheck.toString(), email.getBody());
            // Only the first 100 characters of the text/plain body go into the log, so a
            // 250-character body shows 100 characters followed by "...".
            logger.log(new StringBuilder("Tests email body <b>").append(email.getBody("text/plain").substring(0, Math.min(100, email.getBody("text/plain").length()))).append("...</b> with test value <b>").append(strValueCheck).append("</b>; Result: ").append(fPass).toString());
        } else {
            logger.log(Level.WARNING, "No email data to filter");
        }
        email = null;
        strValueCheck = null;
        return fPass;
    }
}

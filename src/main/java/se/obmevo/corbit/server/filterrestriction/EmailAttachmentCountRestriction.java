/*
 * Filter restriction with id attCount that compares an email's attachment count with a configured
 * number. The email is the item itself when it is an LEmailData, otherwise the handler's email.
 * Without an email, the restriction logs a warning and fails. The configured value is trimmed,
 * macro-expanded, parsed as a double and compared using the NumberCompare operator from the setup.
 */
package se.obmevo.corbit.server.filterrestriction;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.xpath.XPathExpressionException;

import se.obmevo.IItemWrapper;
import se.obmevo.NumberCompare;
import se.obmevo.corbit.common.FTCommonUtil;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.TemporaryLogger;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.server.AServerFilterRestriction;
import se.obmevo.core.email.LEmailData;

/**
 * Tests the attachments count applied to the email
 *
 */
public class EmailAttachmentCountRestriction extends AServerFilterRestriction {
	
	/**
	 * <b>compare</b> number compare operator<br />
	 * <b>value</b> Macro available
	 */
	@Override
	public String getRestrictionID() {
		return "attCount";
	}

	@Override
	public boolean filterImpl(HandlingModel handler, IItemWrapper item,
			FilterRestrictionModel mod, TemporaryLogger logger)
			throws XPathExpressionException, IllegalArgumentException,
			IOException, ParseException {
		Map<String, String> mapSetup = null;
		// Precondition: when item is not an LEmailData, handler must be non-null, because its
		// email is read.
		LEmailData email = item != null && (item instanceof LEmailData) ? (LEmailData)item : handler.getEmail() != null ? handler.getEmail() : null;
		String strValueCheck = null;
		NumberCompare compare = null;
		boolean fPass = false;
		
		if (email != null) {
			// The size-restriction parser supplies the value and compare entries used here.
			mapSetup = FTCommonUtil.parseRestrictionSizeSetup(mod);
			strValueCheck = mapSetup.get("value");
			// The expanded text must parse as a number, or Double.parseDouble throws a
			// NumberFormatException that propagates to the caller.
			strValueCheck = parseMacro(handler, item, CorbitMacroUtil.parseMacroText(strValueCheck.trim()));
			int iAttachmentCount = email.getAttachmentCount();
			
			compare = NumberCompare.parse(mapSetup.get("compare"));
			// The count goes first and the parsed value second. With three attachments and value
			// "2", the operator is applied to 3 and 2.0.
			fPass = compare.check(iAttachmentCount, Double.parseDouble(strValueCheck));
			
			logger.log(new StringBuilder("Tests attachment count <b>").append(iAttachmentCount).append("</b> with test value <b>").append(strValueCheck).append("</b> and comparison: ").append(mapSetup.get("compare")).append("; Result: ").append(fPass).toString());
		} else {
			logger.log(Level.WARNING, "No email data to filter");
		}
		
		mapSetup = null;
		email = null;
		strValueCheck = null;
		return fPass;
	}

}

/*
 * Filter restriction with id attName that passes when any attachment name of an email matches a
 * configured pattern. The email is the item when it is an LEmailData, else the handler's email.
 * The value is read from the restriction model as an XPath string, trimmed and macro-expanded.
 * Attachment names are then tested in order with LUtil.filterText.
 */
package se.obmevo.corbit.server.filterrestriction;

import java.text.ParseException;
import java.util.List;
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
import se.obmevo.core.email.LEmailAttachment;
import se.obmevo.core.email.LEmailData;
import se.obmevo.util.StringUtil;

/**
 * Tests the attachment names of the email
 *
 */
public class EmailAttachmentNameRestriction extends AServerFilterRestriction {

	@Override
	public String getRestrictionID() {
		return "attName";
	}
	
	/**
	 * The restriction value is macro enabled and matched against each attachment name
	 */
	@Override
	public boolean filterImpl(HandlingModel handler, IItemWrapper item,
			FilterRestrictionModel mod, TemporaryLogger logger)
			throws ParseException, XPathExpressionException,
			IllegalArgumentException {
		// When item is not an LEmailData, handler must be non-null.
		LEmailData email = item != null && (item instanceof LEmailData) ? (LEmailData)item : handler.getEmail() != null ? handler.getEmail() : null;
		String strValueCheck = null;
		boolean fPass = false;
		
		if (email != null) {
			// The XPath "." yields the text content of the value node.
			strValueCheck = (String) StringUtil.getXPathResult(mod.getValue(), ".", null, XPathConstants.STRING);
			strValueCheck = parseMacro(handler, item, CorbitMacroUtil.parseMacroText(strValueCheck.trim()));
			
			List<LEmailAttachment> vAtt = email.getAttachments();
			// A null attachment list counts as empty, so the restriction fails.
			int iM = vAtt == null ? 0 : vAtt.size();
			// The loop stops after the first matching name, so later attachments are neither
			// tested nor logged.
			for (int i = 0; !fPass && i < iM; i++) {
				// A null check value is passed as an empty pattern.
				fPass = fPass || LUtil.filterText(strValueCheck == null ? "" : strValueCheck, vAtt.get(i).getAttachmentName());
				logger.log(new StringBuilder("Tests attachments name <b>").append(vAtt.get(i)).append("</b> with test value <b>").append(strValueCheck).append("</b>; Result: ").append(fPass).toString());
			}
			
			vAtt = null;
		} else {
			// Without an email the restriction fails with only this warning logged.
			logger.log(Level.WARNING, "No email data to filter");
		}
		
		email = null;
		strValueCheck = null;
		return fPass;
	}

}

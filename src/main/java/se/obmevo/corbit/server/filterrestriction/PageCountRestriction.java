/*
 * Decides whether an item passes a page-count filter. The operator and target value come from the
 * restriction model's setup map, and the target goes through macro expansion. The page count of
 * the item's local file is then compared against it as a double, and the inputs and result are
 * logged as HTML-marked text.
 */
package se.obmevo.corbit.server.filterrestriction;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.IItemWrapper;
import se.obmevo.NumberCompare;
import se.obmevo.corbit.common.FTCommonUtil;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.TemporaryLogger;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.server.AServerFilterRestriction;
import se.obmevo.core.LUtil;

public class PageCountRestriction extends AServerFilterRestriction {

	@Override
	public String getRestrictionID() {
		return "pageCount";
	}

	/**
	 * Compares the page count of the item's local file with the configured value
	 *
	 * @return <code>true</code> if the comparison passes
	 */
	@Override
	public boolean filterImpl(final HandlingModel handler, final IItemWrapper item, final FilterRestrictionModel mod,
			final TemporaryLogger logger) throws IOException, MessagingException, InterruptedException,
			XPathExpressionException, IllegalArgumentException, ParseException {
		Map<String, String> mapSetup = null;
		String strValueCheck = null;
		boolean fPass = false;
		NumberCompare compare = null;

		mapSetup = FTCommonUtil.parseRestrictionSizeSetup(mod);

		strValueCheck = mapSetup.get("value");
		// The raw value is trimmed, turned into macro text and expanded for this handler and item;
		// a missing value entry makes the trim throw.
		strValueCheck = parseMacro(handler, item, CorbitMacroUtil.parseMacroText(strValueCheck.trim()));

		int iPageCount = LUtil.getFilePageCount(getLocalFile(handler, item), handler);

		compare = NumberCompare.parse(mapSetup.get("compare"));
		// The expanded text must parse as a number, so "12" becomes 12.0, and text that is not
		// numeric throws NumberFormatException before anything is logged.
		fPass = compare.check(iPageCount, Double.parseDouble(strValueCheck));

		logger.log(new StringBuilder("Tests page count <b>").append(iPageCount).append("</b> with test value <b>")
				.append(strValueCheck).append("</b> and comparison: ").append(mapSetup.get("compare"))
				.append("; Result: ").append(fPass).toString());

		mapSetup = null;
		strValueCheck = null;

		return fPass;
	}

}

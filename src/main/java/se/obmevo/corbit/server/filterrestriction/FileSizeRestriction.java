/*
 * Compares an item's length against a configured size, acting as the restriction "fileSize". The
 * size setup supplies a value, a unit and a comparison. The value is macro-expanded, parsed as a
 * decimal and multiplied by the unit's byte multiplier, then NumberCompare checks the item length
 * against it. Both numbers, the comparison name and the result are logged.
 */
package se.obmevo.corbit.server.filterrestriction;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import se.obmevo.IItemWrapper;
import se.obmevo.NumberCompare;
import se.obmevo.corbit.common.FTCommonUtil;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.TemporaryLogger;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.server.AServerFilterRestriction;
import se.obmevo.core.FileSizeUnit;

/**
 * Checks if a rule is valid for the file size.
 */
public class FileSizeRestriction
	extends AServerFilterRestriction {
    @Override
	public String getRestrictionID() {
		return "fileSize";
	}

    @Override
	public boolean filterImpl(HandlingModel handler, IItemWrapper item, FilterRestrictionModel mod, TemporaryLogger logger)
            throws XPathExpressionException, IllegalArgumentException, IOException, ParseException
    {
        Map<String, String> mapSetup = null;
        String strValueCheck = null;
        NumberCompare compare = null;
        boolean fPass = false;
        mapSetup = FTCommonUtil.parseRestrictionSizeSetup(mod);
        strValueCheck = mapSetup.get("value");
        strValueCheck = parseMacro(handler, item, CorbitMacroUtil.parseMacroText(strValueCheck.trim()));
        // For example, "1.5" with a unit whose multiplier is 1024 gives 1536.0. A value that is
        // not numeric after expansion throws NumberFormatException.
        final double dValueCheck = Double.parseDouble(strValueCheck) * FileSizeUnit.parse(mapSetup.get("unit")).bytesMultiplyer();
        final long lLength = item.getLength();
        // The comparison kind comes from the "compare" setting, and check receives the item length
        // first and the threshold second.
        compare = NumberCompare.parse(mapSetup.get("compare"));
        fPass = compare.check(lLength, dValueCheck);
        logger.log(new StringBuilder("Tests size <b>").append(lLength).append("</b> with test value <b>").append(dValueCheck).append("</b> and comparison: ").append(mapSetup.get("compare")).append("; Result: ").append(fPass).toString());

        mapSetup = null;
        strValueCheck = null;
        return fPass;
    }
}

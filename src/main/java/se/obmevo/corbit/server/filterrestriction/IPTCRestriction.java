/*
 * Tests one IPTC metadata field of an item against a configured value, acting as the restriction
 * "iptc". The handler's weak bucket caches, per object ID, both a loaded flag and the parsed field
 * map. While the bucket keeps these entries, the item's local file is parsed only once and later
 * checks reuse the map. The setup names the numeric field, the comparison, the value
 * (macro-expanded) and case sensitivity; the field is looked up by that number and compared by
 * equality, substring or presence.
 */
package se.obmevo.corbit.server.filterrestriction;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.IItemWrapper;
import se.obmevo.StringCompare;
import se.obmevo.corbit.common.FTCommonUtil;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.TemporaryLogger;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.util.FTUtil;
import se.obmevo.corbit.server.AServerFilterRestriction;

/**
 * Checks if a rule is valid for the IPTC info.
 */
public class IPTCRestriction
	extends AServerFilterRestriction {
    @Override
	public String getRestrictionID() {
		return "iptc";
	}

    @Override
	public boolean filterImpl(HandlingModel handler, IItemWrapper item, FilterRestrictionModel mod, TemporaryLogger logger)
            throws IOException, MessagingException, InterruptedException, XPathExpressionException, IllegalArgumentException, ParseException
    {
        Map<String, String> mapSetup = null;
        Map<Integer, String> mapIPTC = null;
        boolean fPass = false;
        Map<String, Object> mapBucketWeak = handler == null ? null : handler.getWeakBucket();
        String strIPTCValue = null;
        String strValueCheck = null;
        boolean fCaseSensitive = false;
        mapSetup = FTCommonUtil.parseRestrictionIPTCSetup(mod);
        // Any setting other than exactly "true" makes the comparisons case-insensitive.
        fCaseSensitive = "true".equals(mapSetup.get("caseSensitive"));
        strValueCheck = mapSetup.get("value");
        strValueCheck = parseMacro(handler, item, CorbitMacroUtil.parseMacroText(strValueCheck.trim()));

        // IPTC not loaded yet?
        if (mapBucketWeak != null && ((!mapBucketWeak.containsKey("iptcLoaded." + item.getObjectID())) || (!"true".equals(mapBucketWeak.get("iptcLoaded." + item.getObjectID()))))) {
            logger.log("IPTC not yet loaded, loading now.");
            mapIPTC = FTUtil.loadIPTC(getLocalFile(handler, item));
            if (mapIPTC != null) {
                mapBucketWeak.put("source.iptc." + item.getObjectID(), mapIPTC);
            }
            // The flag is set even when loading returned null, so a file without IPTC data is not
            // parsed again on later checks; its map stays absent and the check fails.
            mapBucketWeak.put("iptcLoaded." + item.getObjectID(), "true");
        }
        // The map is read from the bucket rather than the local variable, so cached and freshly
        // loaded maps take the same path.
        mapIPTC = (Map<Integer, String>) mapBucketWeak.get("source.iptc." + item.getObjectID());
        if (mapIPTC != null) {
            // The "iptc" setting must be an integer field number. A field missing from the map
            // yields null, which makes each of the three comparisons fail.
            strIPTCValue = mapIPTC.containsKey(Integer.parseInt(mapSetup.get("iptc"))) ? mapIPTC.get(Integer.parseInt(mapSetup.get("iptc"))) : null;
            logger.log(new StringBuilder("IPTC value for field ").append(mapSetup.get("iptc")).append(": <b>").append(strIPTCValue).append("</b>").toString());
            switch(StringCompare.parse(mapSetup.get("compare"))) {
                case EQUALS: {
                    fPass = strIPTCValue == null ? false : (fCaseSensitive ? strIPTCValue.equals(strValueCheck) : strIPTCValue.equalsIgnoreCase(strValueCheck));
                    break;
                }
                case CONTAINS: {
                    // Case-insensitive containment lowercases both sides, so "Old Town Harbour"
                    // contains "harbour".
                    fPass = strIPTCValue == null ? false : (fCaseSensitive ? strIPTCValue.indexOf(strValueCheck) != -1 : strIPTCValue.toLowerCase().indexOf(strValueCheck.toLowerCase()) != -1);
                    break;
                }
                case HAS_VALUE: {
                    // HAS_VALUE ignores the configured value and passes for any non-empty field.
                    // Compare kinds outside these three cases leave the result false.
                    fPass = strIPTCValue != null && strIPTCValue.length() > 0;
                    break;
                }
            }
        }

        mapSetup = null;
        mapIPTC = null;
        mapBucketWeak = null;
        strIPTCValue = null;
        strValueCheck = null;
        return fPass;
    }
}

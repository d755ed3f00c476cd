package se.obmevo.corbit.server.filterrestriction;

import java.io.IOException;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import se.obmevo.IItemWrapper;
import se.obmevo.RestrictionTimeUnit;
import se.obmevo.TimeCompare;
import se.obmevo.corbit.common.FTCommonUtil;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.TemporaryLogger;
import se.obmevo.corbit.server.AServerFilterRestriction;
import se.obmevo.util.CommonUtil;

/**
 * Filter restriction that tests how long ago the handler detected the item.
 */
public class TimeFromDiscoveryRestriction extends AServerFilterRestriction {

	@Override
	public String getRestrictionID() {
		return "timeFromDiscovery";
	}

	/**
	 * Compares the time the item was detected with the current time minus the
	 * configured amount of time
	 *
	 * @return <code>true</code> if the comparison passes
	 */
	@Override
	public boolean filterImpl(final HandlingModel handler, final IItemWrapper item, final FilterRestrictionModel mod,
			final TemporaryLogger logger) throws XPathExpressionException, IllegalArgumentException, IOException {
		Map<String, String> mapSetup = null;
		TimeCompare compare = null;
		boolean fPass = false;
		long lTimeToCheck = 0;

		mapSetup = FTCommonUtil.parseRestrictionTimeSetup(mod);

		// "value" is a count of units and is multiplied into milliseconds. For example, 5 with a
		// multiplier of 60000 gives 300000 ms, which puts the reference point five minutes before
		// now. The multiplication is not range checked, so a very large value wraps the long.
		compare = TimeCompare.parse(mapSetup.get("compare"));

		// Get number of units
		lTimeToCheck = Long.parseLong(mapSetup.get("value"));
		// change to miliseconds
		lTimeToCheck *= RestrictionTimeUnit.getUnit(mapSetup.get("unit")).milliSecondMultplier();

		// Create time reference to current time - number fo miliseconds
		fPass = compare.compare(System.currentTimeMillis() - lTimeToCheck, handler.getDetectedTime());

		// The reference time is computed again here with a new clock reading, so the logged time
		// can be a few milliseconds later than the one compared.
		logger.log(new StringBuilder("Tests detected time <b>").append(CommonUtil.getTime(handler.getDetectedTime(), "yyyy-MM-dd HH:mm:ss")).append("</b> with ").append("<b>")
				.append(CommonUtil.getTime(System.currentTimeMillis() - lTimeToCheck, "yyyy-MM-dd HH:mm:ss"))
				.append("</b>; Result: ").append(fPass).toString());

		mapSetup = null;

		return fPass;
	}

}

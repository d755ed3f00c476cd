/*
 * Passes an item by comparing its last-modified time with a moving threshold: the current time
 * minus a configured span. The setup supplies "compare", "value" and "unit". Errors from reading
 * the setup or the item are logged through the handler and leave the result false.
 */
package se.obmevo.corbit.server.filterrestriction;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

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
import se.obmevo.util.StringUtil;

public class ModificationTimeRestriction extends AServerFilterRestriction {

	//==============================================================================
	@Override
	public String getRestrictionID() {
	  return "modificationTime";
	}

	//==========================================================================
	@Override
	public boolean filterImpl(HandlingModel          handler, 
			                      IItemWrapper           item,  
			                      FilterRestrictionModel mod, 
                            TemporaryLogger        logger) {
		Map<String, String> mapSetup = null;
		TimeCompare       compare  = null;
		boolean               fPass    = false;
		long            lTimeToCheck = 0;
		long                 lModTime = -1;
		
	  try {
	  	// find last modification time in item
		  lModTime = item.getLastModified();
		  // find comparison method
	  	mapSetup = FTCommonUtil.parseRestrictionTimeSetup(mod);
		  compare  = TimeCompare.parse(mapSetup.get("compare"));
		  // The value is a whole number of units, converted to milliseconds with the unit's
		  // multiplier. For example, value 2 with a multiplier of 3,600,000 gives 7,200,000 ms, so
		  // the threshold is now minus 7,200,000.
		  lTimeToCheck = Long.parseLong(mapSetup.get("value"));
		  lTimeToCheck *= RestrictionTimeUnit.getUnit(mapSetup.get("unit")).milliSecondMultplier();
		  // do the comparison
			fPass = compare.compare(System.currentTimeMillis() - lTimeToCheck, lModTime);
			logger.log("Tests modification time <b>" + CommonUtil.getTime(lModTime, "yyyy-MM-dd HH:mm:ss") + "</b> with " + 
						                             "<b>" + CommonUtil.getTime(System.currentTimeMillis() - lTimeToCheck, "yyyy-MM-dd HH:mm:ss") + "</b>; Result: " + fPass);
	  } catch (IllegalArgumentException | XPathExpressionException | IOException e) {
	  	handler.log(Level.SEVERE, "Error filtering modification time" + StringUtil.mapToHTMLTable(mapSetup), e);
	  }

		mapSetup = null;
		return fPass;
	}
}

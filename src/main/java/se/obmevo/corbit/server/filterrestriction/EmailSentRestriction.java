/*
 * Decides whether an email was sent recently enough, acting as the restriction "emailSent". The
 * time setup from the model supplies a numeric value and a unit. The value is scaled to
 * milliseconds, and the check passes while the sent date plus that span is still later than now.
 * The log shows the sent date beside the cutoff instant, which is now minus the span. No email
 * means a warning and false.
 */
package se.obmevo.corbit.server.filterrestriction;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.xpath.XPathExpressionException;

import se.obmevo.IItemWrapper;
import se.obmevo.RestrictionTimeUnit;
import se.obmevo.corbit.common.FTCommonUtil;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.TemporaryLogger;
import se.obmevo.corbit.server.AServerFilterRestriction;
import se.obmevo.core.email.LEmailData;
import se.obmevo.util.CommonUtil;

/**
 * Checks if a rule is valid for an email.
 */
public class EmailSentRestriction
	extends AServerFilterRestriction {
    @Override
	public String getRestrictionID() {
		return "emailSent";
	}

    @Override
	public boolean filterImpl(HandlingModel handler, IItemWrapper item, FilterRestrictionModel mod, TemporaryLogger logger)
            throws XPathExpressionException, IllegalArgumentException, IOException
    {
        Map<String, String> mapSetup = null;
        LEmailData email = item != null && item instanceof LEmailData ? (LEmailData) item : handler.getEmail() != null ? handler.getEmail() : null;
        boolean fPass = false;
        long lTimeToCheck = 0;
        if(email != null) {
            mapSetup = FTCommonUtil.parseRestrictionTimeSetup(mod);
            // A value that is not a whole number throws NumberFormatException, which is an
            // IllegalArgumentException.
            lTimeToCheck = Long.parseLong(mapSetup.get("value"));
            // Units other than the four cases leave the number unscaled, so it counts as
            // milliseconds; for example, 2 with HOUR becomes 2 × 3,600,000 = 7,200,000 ms.
            switch(RestrictionTimeUnit.getUnit(mapSetup.get("unit"))) {
                case SECOND: {lTimeToCheck *= 1000;break;}
                case MINUTE: {lTimeToCheck *= 60000;break;}
                case HOUR: {lTimeToCheck *= 60 * 60000;break;}
                case DAY: {lTimeToCheck *= 24 * 60 * 60000;break;}
            }
            // The test is strictly greater than zero, so an email sent exactly the span ago fails.
            fPass = (email.getSentDate().getTime() + lTimeToCheck) - System.currentTimeMillis() > 0;
            logger.log(new StringBuilder("Tests email sent date <b>").append(CommonUtil.getTime(email.getSentDate(), "yyyy-MM-dd HH:mm:ss")).append("</b> with ").append("<b>").append(CommonUtil.getTime(System.currentTimeMillis() - lTimeToCheck, "yyyy-MM-dd HH:mm:ss")).append("</b>; Result: ").append(fPass).toString());
        } else {
            logger.log(Level.WARNING, "No email data to filter");
        }
        mapSetup = null;
        email = null;
        return fPass;
    }
}

/*
 * Tests one numeric ID3 tag field of an MP3 item against a configured bound. The tag map is loaded
 * once per item into the handler's weak bucket under "mp3Loaded.<id>" and "source.mp3.<id>", keys
 * also used by MP3StringRestriction. The field to read is taken from the model's restriction ID,
 * and the bound and comparator come from the size-restriction setup.
 */
package se.obmevo.corbit.server.filterrestriction;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import org.blinkenlights.jid3.ID3Exception;

import se.obmevo.IItemWrapper;
import se.obmevo.NumberCompare;
import se.obmevo.corbit.common.FTCommonUtil;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.TemporaryLogger;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.util.FTUtil;
import se.obmevo.corbit.server.AServerFilterRestriction;

public class MP3IntRestriction extends AServerFilterRestriction {

	//==============================================================================
	public MP3IntRestriction() {
	}

	//==============================================================================
	@Override
	public String getRestrictionID() {
		return "mp3int";
	}

	//==========================================================================
	@SuppressWarnings("unchecked")
	@Override
	public boolean filterImpl(HandlingModel handler, 
			                      IItemWrapper item,  
			                      FilterRestrictionModel mod, 
                            TemporaryLogger logger) throws MessagingException, IOException, InterruptedException, XPathExpressionException, IllegalArgumentException, ParseException, ID3Exception {
		Map<String, String> mapSetup = null;
		Map<String, String> mapMP3 = null;
		boolean fPass = false;
		Map<String, Object> mapBucketWeak = handler == null ? null : handler.getWeakBucket();
		String strValueCheck = null;
		NumberCompare compare = null;
		
		// Only the "value" and "compare" entries of this setup are used below.
		mapSetup = FTCommonUtil.parseRestrictionSizeSetup(mod);
		
		// Loads tags only when the per-item flag is missing or not "true".
		if(mapBucketWeak != null && (!mapBucketWeak.containsKey("mp3Loaded." + item.getObjectID()) || 
		!"true".equals(mapBucketWeak.get("mp3Loaded." + item.getObjectID())))) {
			mapMP3 = FTUtil.loadMP3(this.getLocalFile(handler, item));
			if(mapMP3 != null) {
				mapBucketWeak.put("source.mp3." + item.getObjectID(), mapMP3);
		  }
			// The flag is set even when loadMP3 returned null, so a file without readable tags is
			// not re-read for the same item.
			mapBucketWeak.put("mp3Loaded." + item.getObjectID(), "true"); // only try once per item/filter...
		}

		// Without a bucket there is no tag map, and the result stays false.
		mapMP3 = mapBucketWeak == null ? null : (Map<String, String>) mapBucketWeak.get("source.mp3." + item.getObjectID());
		// The tag key is the model's restriction ID with its first seven characters removed. If
		// the item's tags have no such field, the test fails before the setup value is even read.
		if(mapMP3 != null && mapMP3.get(mod.getRestrictionID().substring(7)) != null) {
			strValueCheck = mapSetup.get("value");
			strValueCheck = parseMacro(handler, item, CorbitMacroUtil.parseMacroText(strValueCheck.trim()));
			// The tag value is trimmed and parsed as a double, so a non-numeric tag raises
			// NumberFormatException.
			double dValue = Double.parseDouble(mapMP3.get(mod.getRestrictionID().substring(7)).trim()); // cut "mp3int" from beginning
			compare = NumberCompare.parse(mapSetup.get("compare"));
			
			// Tag value first, configured bound second; the comparator decides the direction.
			fPass = compare.check(dValue, Double.parseDouble(strValueCheck));
			logger.log("Tests MP3 value <b>" + dValue + "</b> with test value <b>" + strValueCheck + "</b>; result: " + fPass);
		}

		mapSetup   			= null;
		mapMP3 			 		= null;
		mapBucketWeak  	= null;
		strValueCheck  	= null;
		compare 				= null;
		return fPass;
	}
}

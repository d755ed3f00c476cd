/*
 * Tests one text ID3 tag field of an MP3 item against a configured text. Tags are loaded once per
 * item into the handler's weak bucket, sharing the "mp3Loaded.<id>" and "source.mp3.<id>" keys
 * with MP3IntRestriction. The test text is the model's value, and the field is named by the
 * model's restriction ID. LUtil.filterText decides the match.
 */
package se.obmevo.corbit.server.filterrestriction;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.blinkenlights.jid3.ID3Exception;

import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.TemporaryLogger;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.util.FTUtil;
import se.obmevo.corbit.server.AServerFilterRestriction;
import se.obmevo.core.LUtil;
import se.obmevo.util.StringUtil;

public class MP3StringRestriction extends AServerFilterRestriction {

	//==============================================================================
	public MP3StringRestriction() {
	}

	//==============================================================================
	@Override
	public String getRestrictionID() {
		return "mp3string";
	}

	//==========================================================================
	@SuppressWarnings("unchecked")
	@Override
	public boolean filterImpl(HandlingModel handler, 
			                      IItemWrapper item,  
			                      FilterRestrictionModel mod, 
                            TemporaryLogger logger) throws XPathExpressionException, IllegalArgumentException, ParseException, MessagingException, IOException, InterruptedException, ID3Exception {
		Map<String, String> mapMP3 = null;
		boolean fPass = false;
		Map<String, Object> mapBucketWeak = handler == null ? null : handler.getWeakBucket();
		
		String strValueCheck = null;
		
		// Loads tags only when the per-item flag is missing or not "true".
		if(mapBucketWeak != null && (!mapBucketWeak.containsKey("mp3Loaded." + item.getObjectID()) || 
		!"true".equals(mapBucketWeak.get("mp3Loaded." + item.getObjectID())))) {
			mapMP3 = FTUtil.loadMP3(this.getLocalFile(handler, item));

			if(mapMP3 != null) {
				mapBucketWeak.put("source.mp3." + item.getObjectID(), mapMP3);
		  }
			// The flag is set even if no tags could be loaded, so each item is tried only once.
			mapBucketWeak.put("mp3Loaded." + item.getObjectID(), "true"); // only try once per item/filter...
		}

		// Picks up tags cached by an earlier call or by the numeric MP3 restriction.
		mapMP3 = (Map<String, String>) mapBucketWeak.get("source.mp3." + item.getObjectID());
		if(mapMP3 != null) {
			// The test text is the model's value evaluated as an XPath string of the context node,
			// then trimmed and macro-parsed.
			strValueCheck = (String) StringUtil.getXPathResult(mod.getValue(), ".", null, XPathConstants.STRING);
			strValueCheck = parseMacro(handler, item, CorbitMacroUtil.parseMacroText(strValueCheck.trim())); 
			// The tag key is the model's restriction ID with its first ten characters removed.
			String strMP3Value = mapMP3.get(mod.getRestrictionID().substring(10)/* cuts "mp3string" */);
			// A missing tag field fails. Otherwise filterText gets the test text first and the
			// trimmed tag value second, the same order NameRestriction uses.
			fPass = strMP3Value != null && LUtil.filterText(strValueCheck == null ? "" : strValueCheck.toString(), 
					                     strMP3Value.trim());
			logger.log("Tests MP3 value <b>" + (strMP3Value == null ? "" : strMP3Value.trim()) + "</b> with test value <b>" + 
			                                   strValueCheck + "</b>; result: " + fPass);
		}

		mapBucketWeak  	= null;
		strValueCheck  	= null;
		return fPass;
	}
}

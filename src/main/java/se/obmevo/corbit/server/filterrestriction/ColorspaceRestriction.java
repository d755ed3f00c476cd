/*
 * Filter restriction with id colorspace that matches an asset's colorspace name against a
 * configured value. Image data is loaded from the item's local file and cached in the handler's
 * weak bucket under source.imagedata.<objectID>. An imageDataLoaded.<objectID> flag guards the
 * load, and that flag is set even when loading fails. The check then reads the cached map's
 * colorspace entry, which may list several space-separated names.
 */
package se.obmevo.corbit.server.filterrestriction;

import java.io.IOException;
import java.util.Map;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.FTCommonUtil;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.TemporaryLogger;
import se.obmevo.corbit.common.util.FTUtil;
import se.obmevo.corbit.server.AServerFilterRestriction;

/**
 * Test colorspace for assets
 *
 */
public class ColorspaceRestriction extends AServerFilterRestriction {

	@Override
	public String getRestrictionID() {
		return "colorspace";
	}

	/**
	 * The colorspace value may hold several synonymous names separated by spaces,
	 * like <i>YCbCr</i> <i>YcbCr</i> <i>YCC</i>; the test value matches any one of them
	 */
	@Override
	public boolean filterImpl(HandlingModel handler, IItemWrapper item,
			FilterRestrictionModel mod, TemporaryLogger logger)
			throws XPathExpressionException, IllegalArgumentException,
			IOException, MessagingException, InterruptedException {
		Map<String, String> mapSetup = null;
		Map<String, Object> mapImageData = null;
		boolean fPass = false;
		// A null handler gives no weak bucket, so nothing is loaded and the result stays false.
		Map<String, Object> mapBucketWeak = handler == null ? null : handler.getWeakBucket();
		String strValueCheck = null;

		mapSetup = FTCommonUtil.parseRestrictionColorSpaceSetup(mod);
		
		// Load image data once per object
		if (mapBucketWeak != null && (!mapBucketWeak.containsKey(new StringBuilder("imageDataLoaded.").append(item.getObjectID()).toString()) || !"true".equals(mapBucketWeak.get(new StringBuilder("imageDataLoaded.").append(item.getObjectID()).toString())))) {
			logger.log("Image data not yet loaded, loading now.");
			
			// If loading returns null, nothing is cached, but the flag below is still set. Later
			// calls for the same object then skip loading and fail the test.
			mapImageData = FTUtil.loadImageData(getLocalFile(handler, item), logger);
			// Map might be null if loading failed
			if (mapImageData != null) {
				mapBucketWeak.put(new StringBuilder("source.imagedata.").append(item.getObjectID()).toString(), mapImageData);
			}
			mapBucketWeak.put(new StringBuilder("imageDataLoaded.").append(item.getObjectID()).toString(), "true");
		}

		// Test colorspace
		mapImageData = handler == null ? null : (Map<String, Object>) handler.getWeakBucketValue(new StringBuilder("source.imagedata.").append(item.getObjectID()).toString());
		// Without cached image data no comparison is made and the result stays false.
		if (mapImageData != null) {
			strValueCheck = mapSetup.get("valueID");
			String strCS = (String)mapImageData.get("colorspace");
			// Example: for colorspace "YCbCr YcbCr YCC", test value "YCC" passes via the endsWith
			// branch. "CC" fails, because every branch requires a whole space-delimited name.
			fPass = strCS != null && (strCS.equals(strValueCheck) || strCS.startsWith(new StringBuilder(String.valueOf(strValueCheck)).append(" ").toString()) || strCS.endsWith(new StringBuilder(" ").append(strValueCheck).toString()) || strCS.indexOf(new StringBuilder(" ").append(strValueCheck).append(" ").toString()) != -1);
			logger.log(new StringBuilder("Tests colorspace <b>").append(strCS).append("</b> with test value <b>").append(strValueCheck).append("</b>; result: ").append(fPass).toString());
		}
		
		mapSetup = null;
		mapImageData = null;
		mapBucketWeak= null;
		strValueCheck = null;
		return fPass;
	}

}

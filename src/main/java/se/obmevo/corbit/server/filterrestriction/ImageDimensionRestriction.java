/*
 * Decides whether an item's image passes a pixel width test and a pixel height test. filterImpl
 * reads the setup from the restriction model and loads the image data once per item into the
 * handler's weak bucket. It then asks checkDimension for the width, and asks for the height only
 * if the width passes. The bucket keys "imageDataLoaded.<id>" and "source.imagedata.<id>" are the
 * same ones ImageResolutionRestriction uses, so whichever of the two runs first loads the data for
 * both.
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
import se.obmevo.corbit.common.util.FTUtil;
import se.obmevo.corbit.server.AServerFilterRestriction;

public class ImageDimensionRestriction extends AServerFilterRestriction {

	//==============================================================================
	private boolean checkDimension(HandlingModel handler, 
																 IItemWrapper     item, 
																 Map<String, String> mapSetup, 
																 Map<String, Object> mapImageData, 
																 boolean fWidth,
																 FilterRestrictionModel mod) throws ParseException 
	{
		// Tests one side of the image against its configured bound. fWidth selects the
		// "valueW"/"compareW" pair and the "width.px" entry; otherwise the height pair and
		// "height.px" are used. The configured value is trimmed and macro-parsed before being read
		// as a double.
		NumberCompare compare = null;
		double dSize = 0.0;
		String strValueCheck = mapSetup.get(fWidth ? "valueW" : "valueH");
		boolean fPass = false;
    // parse macro
    strValueCheck = parseMacro(handler, item, CorbitMacroUtil.parseMacroText(strValueCheck.trim()));	
		// Pixel sizes are stored in the image data as strings, so they are parsed here.
		dSize = Double.parseDouble((String) mapImageData.get(fWidth ? "width.px" : "height.px"));
		compare = NumberCompare.parse(mapSetup.get(fWidth ? "compareW" : "compareH"));
		// A size of zero or less fails without consulting the comparator. For example, width.px
		// "1200" with valueW "800" becomes compare.check(1200.0, 800.0), while width.px "0" leaves
		// the result false.
		if(dSize > 0)
		  fPass = compare.check(dSize, Double.parseDouble(strValueCheck));
		compare        = null;
		strValueCheck  = null;
		return fPass;
	}
	
	//==============================================================================
	@Override
	public String getRestrictionID() 
	{
	  return "imageDimensions";
	}

	//==========================================================================
	@SuppressWarnings("unchecked")
	@Override
	public boolean filterImpl(HandlingModel handler, 
			                      IItemWrapper item,  
			                      FilterRestrictionModel mod, 
                            TemporaryLogger logger) throws ParseException, XPathExpressionException, IllegalArgumentException, IOException, MessagingException, InterruptedException 
  {
		Map<String, String> mapSetup = null;
		Map<String, Object> mapImageData = null;
		boolean fPass = false;
		// With no handler there is no bucket, and the loading step below is skipped.
		Map<String, Object> mapBucketWeak = handler == null ? null : handler.getWeakBucket();
		
		mapSetup = FTCommonUtil.parseRestrictionImageDimensionSetup(mod);
		// Loads only when the per-item flag is absent or holds something other than "true".
		if(mapBucketWeak != null && (!mapBucketWeak.containsKey("imageDataLoaded." + item.getObjectID()) || 
		!"true".equals(mapBucketWeak.get("imageDataLoaded." + item.getObjectID())))) {
		  logger.log("Image data not yet loaded, loading now.");
			mapImageData = FTUtil.loadImageData(this.getLocalFile(handler, item), logger);
			if(mapImageData != null) {
				mapBucketWeak.put("source.imagedata." + item.getObjectID(), mapImageData);
		  }
			// The flag is set even when loadImageData returned null. An unreadable image is
			// therefore not loaded again for the same item, and later calls find no data and fail.
			mapBucketWeak.put("imageDataLoaded." + item.getObjectID(), "true"); // only try once per item/filter...
		}

		// Reads back from the bucket instead of using the freshly loaded map, so data cached by an
		// earlier call or by the resolution restriction is used as well.
		mapImageData = (Map<String, Object>) mapBucketWeak.get("source.imagedata." + item.getObjectID());
		if(mapImageData != null) {
			fPass = checkDimension(handler, item, mapSetup, mapImageData, true, mod);
			// Both sides must pass.
			if(fPass) {
				fPass = checkDimension(handler, item, mapSetup, mapImageData, false, mod);
			}
		}

		mapSetup        = null;
		mapImageData   = null;
		mapBucketWeak = null;
		return fPass;
	}
}

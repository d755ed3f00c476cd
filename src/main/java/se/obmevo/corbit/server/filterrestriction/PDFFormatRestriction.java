/*
 * Tests a PDF item's page-box width and height against configured bounds. filterImpl reads the PDF
 * format setup and gets the file's PDF info map, with no bucket caching, unlike the image and MP3
 * restrictions. It then calls checkBox for the width, and for the height only if the width passes.
 * The box type named in the setup decides which size array is read from the info map.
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
import se.obmevo.pdf.PDFBox;
import se.obmevo.pdf.PDFUtil;

public class PDFFormatRestriction extends AServerFilterRestriction {

	//==============================================================================
	/**
	 * @throws ParseException 
	 */
	private boolean checkBox(HandlingModel handler, IItemWrapper item, Map<String, String> mapSetup, 
			                     Map<String, Object> mapPDFInfo, boolean fWidth, 
			                     FilterRestrictionModel mod) throws ParseException {
		// Reads the box chosen by "boxType" from the info map as a float array: index 0 is the
		// width and index 1 the height. fWidth also selects "valueWidth"/"compareWidth" or the
		// height pair.
		NumberCompare compare = null;
		PDFBox box = null;
		float[] rgSize = null;
		float dSize = 0;
		String strValueCheck = mapSetup.get(fWidth ? "valueWidth" : "valueHeight");
		boolean fPass = false ;
		// parse value
		box = PDFBox.parse(mapSetup.get("boxType"));
		    
    strValueCheck = parseMacro(handler, item, CorbitMacroUtil.parseMacroText(strValueCheck.trim()));
		rgSize = (float[]) mapPDFInfo.get(box.getValue());
    // A box missing from the info map gives -1, which then fails the positivity test. For example,
    // an array {595.0, 842.0} with fWidth false yields 842.0.
    dSize  = rgSize == null ? -1 : rgSize[fWidth ? 0 : 1];
		compare = NumberCompare.parse(mapSetup.get(fWidth ? "compareWidth" : "compareHeight"));
		// Zero or negative sizes fail without comparing; otherwise the float size is widened to
		// double for the check.
		if(dSize > 0 )
		  fPass = compare.check(dSize, Double.parseDouble(strValueCheck));
		compare = null;
		box = null;
		rgSize = null;
		strValueCheck = null;
		return fPass;
	}

	//==============================================================================
	@Override
	public String getRestrictionID() 
	{
	  return "PDFFormat";
	}

	//==========================================================================
	@Override
	public boolean filterImpl(HandlingModel handler, 
			                     IItemWrapper     item,  
			                     FilterRestrictionModel mod, 
                           TemporaryLogger logger) throws XPathExpressionException, IllegalArgumentException, IOException, MessagingException, InterruptedException, ParseException {
		Map<String, String> mapSetup = null;
		Map<String, Object> mapPDFInfo = null;
		boolean fPass = false;
		
		mapSetup = FTCommonUtil.parseRestrictionPDFFormatSetup(mod);
		// The info is read from the local file on every call, since nothing here caches it.
		mapPDFInfo = PDFUtil.getPDFInfo(this.getLocalFile(handler, item), handler);
		fPass = checkBox(handler, item, mapSetup, mapPDFInfo, true, mod);
		// Both width and height must pass; the height is checked only after the width passes.
		if(fPass)
			fPass = checkBox(handler, item, mapSetup, mapPDFInfo, false, mod);

		mapSetup   			= null;
		mapPDFInfo 			= null;
		return fPass;
	}
}

/*
 * Tests a PDF item's version number against a configured bound. The local file is opened with
 * PDFBox, and the version is read from the document catalog when one is set, otherwise from
 * CorbitServerUtil. The value and comparator come from the size-restriction setup, and the loaded
 * document is closed on every path.
 */
package se.obmevo.corbit.server.filterrestriction;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import se.obmevo.IFileItem;
import se.obmevo.IItemWrapper;
import se.obmevo.NumberCompare;
import se.obmevo.corbit.common.FTCommonUtil;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.TemporaryLogger;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.server.AServerFilterRestriction;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;

public class PDFVersionRestriction extends AServerFilterRestriction {

	//==============================================================================
	public PDFVersionRestriction() {
	}

	//==============================================================================
	@Override
	public String getRestrictionID() 
	{
	  return "PDFVersion";
	}

	//==========================================================================
  @Override
  public boolean filterImpl(HandlingModel      	 handler, 
                            IItemWrapper        	 item,  
			                      FilterRestrictionModel mod,
                            TemporaryLogger 			 logger
                            ) throws XPathExpressionException,
			                               IllegalArgumentException,
			                               IOException,
			                               MessagingException,
			                               InterruptedException,
			                               ParseException {
		Map<String, String> mapSetup = null;
		PDDocument docPDF = null;
		boolean fPass = false;
		double dRealVersion = 0;
		String strValueCheck = null;
		NumberCompare compare = null;
		IFileItem fileLocal = null;

		try{
		  // Only the "value" and "compare" entries are used from this setup.
		  mapSetup = FTCommonUtil.parseRestrictionSizeSetup(mod);
		
		  fileLocal = this.getLocalFile(handler, item);
		
			docPDF = Loader.loadPDF(fileLocal.getLocalFile());
			// A catalog version string is parsed directly, so "1.7" becomes 1.7. When the catalog
			// has no version, CorbitServerUtil.getPDFVersion reads it from the file instead.
			dRealVersion = docPDF.getDocumentCatalog().getVersion() == null ? CorbitServerUtil.getPDFVersion(fileLocal.getLocalFile()) : Double.parseDouble(docPDF.getDocumentCatalog().getVersion());
			
			strValueCheck = mapSetup.get("value");
			strValueCheck = parseMacro(handler, item, CorbitMacroUtil.parseMacroText(strValueCheck.trim()));

			// A version of zero or less fails without parsing the comparator.
			if(dRealVersion > 0) {
				compare = NumberCompare.parse(mapSetup.get("compare"));
			
				fPass = compare.check(dRealVersion, Double.parseDouble(strValueCheck));
			}
	  } finally{
	    // Closes the document whether the test succeeded or threw. Errors from close are swallowed
	    // so they cannot replace the result or an earlier exception.
	    if(docPDF != null)try{docPDF.close();}catch(Exception e){}
	  }
		

		mapSetup   			= null;
		docPDF 		 			= null;
		strValueCheck 	= null;
		compare 				= null;
		return fPass;
	}
}

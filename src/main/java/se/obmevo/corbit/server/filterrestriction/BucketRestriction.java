/*
 * Filter restriction with id bucket that reads one bucket entry and compares its text with a
 * configured value. filterImpl parses the restriction model into a setup map. Based on bucketType,
 * it picks the handler's object bucket, the workflow's station bucket or the server's system
 * bucket, and it turns a missing entry into an empty string. The configured value is
 * macro-expanded before an EQUALS, CONTAINS or HAS_VALUE comparison, and the outcome is logged as
 * a collapsible HTML entry.
 */
package se.obmevo.corbit.server.filterrestriction;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import se.obmevo.IItemWrapper;
import se.obmevo.StringCompare;
import se.obmevo.bucket.IBucketItem;
import se.obmevo.corbit.common.BucketType;
import se.obmevo.corbit.common.FTCommonUtil;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.TemporaryLogger;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.server.AServerFilterRestriction;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

/**
 * Tests object/station/system bucket <b>key</b> against <b>value</b> 
 *
 */
public class BucketRestriction extends AServerFilterRestriction {

	/**
	 * <b>bucketType</b> Object, station or system<br />
	 * <b>key</b> bucket key<br />
	 * <b>compare</b> compare operator
	 * <b>value</b> Value to tests with
	 * <b>caseSensitive</b> <i>true</i> if "true" (<i>false</i> otherwise)
	 */
	@Override
	public String getRestrictionID() {
		return "bucket";
	}

	@Override
	public boolean filterImpl(HandlingModel handler, IItemWrapper item,
			FilterRestrictionModel mod, TemporaryLogger logger)
			throws WorkflowRuntimeException, XPathExpressionException,
			IllegalArgumentException, IOException, ParseException {
		Map<String, String> mapSetup = null;
		boolean fPass = false;
		String strBucketValue = null;
		String strValueCheck = null;
		IBucketItem bucket = null;
		boolean fCaseSensitive = false;
		
		mapSetup = FTCommonUtil.parseRestrictionBucket(mod);
		// Only the exact lowercase string "true" enables case-sensitive matching; a missing value
		// or "TRUE" means case-insensitive.
		fCaseSensitive = "true".equals(mapSetup.get("caseSensitive"));
		
		// Get bucketdata
		switch (BucketType.parse(mapSetup.get("bucketType"))) {
			// OBJECT reads the handler's strong bucket, STATION the workflow setup bucket, and
			// SYSTEM the bucket from CorbitServer. Any other type leaves bucket null.
			case OBJECT  : bucket = handler.getStrongBucketValue(mapSetup.get("key")); break;
			case STATION : bucket = handler.getWorkflow().getWorkflowSetupModel().getWorkflowBucket(mapSetup.get("key")); break;
			case SYSTEM  : bucket = CorbitServer.getSystemBucketValue(mapSetup.get("key")); break;
			default : break;
		}
		// A missing entry becomes an empty string. With an empty bucket value, EQUALS passes only
		// for an empty check value, CONTAINS passes for an empty check value (indexOf("") is 0),
		// and HAS_VALUE fails.
		strBucketValue = bucket == null ? "" : bucket.toString();
		
		// Parse macro text and run check
		strValueCheck = parseMacro(handler, item, CorbitMacroUtil.parseMacroText(mapSetup.get("value")));
		// Example: bucket value "Approved" and check value "app", case-insensitive. EQUALS fails,
		// but CONTAINS passes because both sides are lowercased and "approved" contains "app". Any
		// other operator leaves fPass false.
		switch (StringCompare.parse(mapSetup.get("compare"))) {
			case EQUALS :
				fPass = strBucketValue == null ? false : fCaseSensitive ? strBucketValue.equals(strValueCheck) : strBucketValue.equalsIgnoreCase(strValueCheck);
				break;
			case CONTAINS :
				fPass = strBucketValue == null ? false : fCaseSensitive ? strBucketValue.indexOf(strValueCheck) != -1 : strBucketValue.toLowerCase().indexOf(strValueCheck.toLowerCase()) != -1;
				break;
			case HAS_VALUE :
				fPass = strBucketValue != null && strBucketValue.length() > 0; 
				break;
			default :
				break;
		}
		
		// The key is XML-escaped and both values are HTML-escaped because the log entry is
		// rendered as HTML. The operator is parsed again only to label the entry.
		logger.log(LogUtil.wrapCollapsible(
				new StringBuilder("Tests [").append(mapSetup.get("bucketType")).append("] bucket <b>").append(StringUtil.xmlEscape(mapSetup.get("key"))).append("</b>  ").append(StringCompare.parse(mapSetup.get("compare"))).append(", result: ").append(fPass).toString(),
				new StringBuilder("<b>Bucket value</b><br />").append(StringUtil.htmlEscape(strBucketValue)).append("<p><b>Value to check</b><br />").append(StringUtil.htmlEscape(strValueCheck)).append("</p>").toString()));
		
		mapSetup = null;
		strBucketValue = null;
		strValueCheck = null;
		return fPass;
	}

}

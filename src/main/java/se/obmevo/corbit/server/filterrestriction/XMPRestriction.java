/*
 * Decides whether an item passes an XMP filter. Setup gives the namespace, property, comparison,
 * target value and case flag, and the value goes through macro expansion. The item's XMP is loaded
 * at most once per object ID into the handler's weak bucket, as raw text and as a parsed document.
 * The property definition found by namespace and name then checks that document. Without a handler
 * no XMP is read and the result is false.
 */
package se.obmevo.corbit.server.filterrestriction;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.Map;

import javax.mail.MessagingException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

import se.obmevo.IItemWrapper;
import se.obmevo.StringCompare;
import se.obmevo.corbit.common.FTCommonUtil;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.TemporaryLogger;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.util.FTUtil;
import se.obmevo.corbit.common.xmp.XMPModel;
import se.obmevo.corbit.server.AServerFilterRestriction;
import se.obmevo.core.LUtil;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

public class XMPRestriction extends AServerFilterRestriction {

	@Override
	public String getRestrictionID() {
		return "XMP";
	}

	public XMPRestriction() {
		super();
	}

	/**
	 * Checks an XMP property of the item's local file against the configured
	 * value. The loaded XMP is kept in the handler's weak bucket.
	 *
	 * @return <code>true</code> if the check passes
	 */
	@Override
	public boolean filterImpl(final HandlingModel handler, final IItemWrapper item, final FilterRestrictionModel mod,
			final TemporaryLogger logger) throws SecurityException, IllegalArgumentException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException,
			InstantiationException, IOException, TransformerException, XPathExpressionException,
			InterruptedException, MessagingException, ParseException {
		Map<String, String> mapSetup = null;
		String strXMP = null;
		Document docXMP = null;
		boolean fPass = false;
		Map<String, Object> mapBucketWeak = (handler == null ? null : handler.getWeakBucket());
		String strValueCheck = null;
		XMPModel xmpData = null;
		boolean fCaseSensitive = false;

		mapSetup = FTCommonUtil.parseRestrictionXMPSetup(mod);

		logger.log(LogUtil.wrapCollapsible("XMP setup", LUtil.mapToHTMLTable(mapSetup)));
		// Only the exact text "true" turns on case sensitivity; an absent or other value leaves it
		// off.
		fCaseSensitive = "true".equals(mapSetup.get("caseSensitive"));

		// Setup valuetocheck
		strValueCheck = mapSetup.get("value");
		// A null or empty value skips macro expansion and is passed to the check unchanged.
		if ((strValueCheck == null || strValueCheck.isEmpty()) == false) {
			strValueCheck = parseMacro(handler, item,
					CorbitMacroUtil.parseMacroText(strValueCheck.trim()));
		}

		if (mapBucketWeak != null) {
			// Loading happens when the loaded flag for this object ID is missing or not "true";
			// the ID suffix keeps several items apart in one shared bucket.
			if (mapBucketWeak.containsKey(new StringBuilder("xmpLoaded.").append(item.getObjectID()).toString()) == false
					|| ("true"
							.equals(mapBucketWeak.get(new StringBuilder("xmpLoaded.").append(item.getObjectID())
									.toString())))
							== false) {

				logger.log("XMP is not yet loaded, loading now.");
				strXMP = FTUtil.loadXMP(getLocalFile(handler, item), logger);

				// When no XMP is found nothing is stored, yet the flag below is still set, so
				// later checks on this item skip reloading and see no document.
				if (strXMP != null) {
					mapBucketWeak.put(new StringBuilder("source.xmp.xml.").append(item.getObjectID()).toString(),
							strXMP);
					mapBucketWeak.put(new StringBuilder("source.xmp.").append(item.getObjectID()).toString(),
							LUtil.getXMLDocument(strXMP));
				}

				mapBucketWeak.put(new StringBuilder("xmpLoaded.").append(item.getObjectID()).toString(),
						"true");
			}
		}

		// The document is read back from the bucket, so it may have been stored by an earlier
		// restriction on the same item.
		docXMP = (mapBucketWeak == null ? null
				: (Document) mapBucketWeak.get(new StringBuilder("source.xmp.").append(item.getObjectID()).toString()));

		// With no document the result stays false and no check result is logged.
		if ((docXMP == null) == false && (mapSetup == null) == false) {
			logger.log(
					LogUtil.wrapCollapsible("XMP loaded.", StringUtil.htmlEscape(StringUtil.formatXML(docXMP))));

			xmpData = (XMPModel) FTUtil.getXMPManager().getXMP(mapSetup.get("ns"), mapSetup.get("property"));

			// A namespace and property with no known definition fail the check; otherwise the
			// value check gets the parsed comparison, the case flag and a null final argument.
			fPass = (xmpData == null ? false
					: xmpData.valueCheck(docXMP, strValueCheck,
							StringCompare.parse(mapSetup.get("compare")), fCaseSensitive, null));

			logger.log(new StringBuilder("XMP ").append(
					xmpData == null ? "-no xmp data found-" : xmpData.getPrefixAndName())
					.append(" checks ").append(StringCompare.parse(mapSetup.get("compare"))).append(" <b>")
					.append(StringUtil.htmlEscape(strValueCheck == null ? "" : strValueCheck.trim())).append("</b> ")
					.append("; result: ").append(fPass).toString());
		}

		mapSetup = null;
		strXMP = null;
		docXMP = null;
		mapBucketWeak = null;
		strValueCheck = null;
		xmpData = null;

		return fPass;
	}

}

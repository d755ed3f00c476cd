/*
 * Sends a PUT request to a Display Ads REST server and stores the server's reply in the handler's
 * buckets. The server URL and every non-blank configured field are rendered through macro
 * substitution against the handler and item, and each becomes one named request parameter. Main
 * and extra image files are attached as file parameters before the call. The response's raw body,
 * code, reason and exception message are saved under keys prefixed with the action's name. Any
 * exception inside the request block is logged and rethrown as an UNKNOWN_ERROR
 * WorkflowRuntimeException, and post-handling runs in a finally block either way.
 */
package se.obmevo.corbit.server.wc.action;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.bucket.BucketString;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.wcomponent.action.ActionObmevoDisplayAdsModel;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.corbit.server.util.ServerActionUtil;
import se.obmevo.core.LUtil;
import se.obmevo.restapi.RESTCallType;
import se.obmevo.restapi.RESTConnection;
import se.obmevo.restapi.RESTFileParameter;
import se.obmevo.restapi.RESTParameter;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

public class ServerActionObmevoDisplayAds
		extends
			ActionObmevoDisplayAdsModel
		implements
			ServerAction {

	/**
	 * Serial Version UID.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	public boolean executeAction(HandlingModel handler, ItemQueue iq)
			throws WorkflowRuntimeException, IOException, InterruptedException,
			ParseException, MessagingException, XPathExpressionException,
			IllegalArgumentException {
		
		RESTConnection conn = null;
		List<RESTFileParameter> lstFiles = new ArrayList<RESTFileParameter>();
		String strKey = null;
		String strValue = null;
		String strExtra = null;
		Map<String, Object> mapResponse = null;
		final FTFile fileSource = getSourceFile(this, handler, iq.getItem());

		try {
			ServerActionUtil.preHandling(this, handler, iq, fileSource);

			try {
				// The request uses the platform default charset, so the encoding sent depends on
				// the JVM running the server.
				conn = new RESTConnection(CorbitMacroUtil.renderMacroString(getServerURL(), handler, iq.getItem()), RESTCallType.PUT, Charset.defaultCharset());

				// Filter Brand & Material ID (Optional)
				if(getFilterBrand().isBlank() == false && getFilterMaterialID().isBlank() == false){
					// Brand and material ID filters are sent only as a pair; if either configured
					// value is blank, neither parameter is added. The blank test is on the
					// configured text, so a value that renders to empty is still sent.
					strValue = CorbitMacroUtil.renderMacroString(getFilterBrand(), handler, iq.getItem());
					conn.addParameter(new RESTParameter("filter_brand", strValue, null));
					strValue = CorbitMacroUtil.renderMacroString(getFilterMaterialID(), handler, iq.getItem());
					conn.addParameter(new RESTParameter("filter_material_id", strValue, null));
				}

				if (getFilterUUID().isBlank() == false) {
					strValue = CorbitMacroUtil.renderMacroString(getFilterUUID(), handler, iq.getItem());
					conn.addParameter(new RESTParameter("filter_uuid", strValue, null));
				}

				if (getUUID().isBlank() == false) {
					strValue = CorbitMacroUtil.renderMacroString(getUUID(), handler, iq.getItem());
					conn.addParameter(new RESTParameter("uuid", strValue, null));
				}

				if (getBrandNames().isBlank() == false) {
					strValue = CorbitMacroUtil.renderMacroString(getBrandNames(), handler, iq.getItem());
					final StringBuffer strBrands = new StringBuffer();
					// Pieces split on comma or semicolon are rejoined with commas and blank pieces
					// are skipped, so a rendered Alpha;Beta,,Gamma is sent as Alpha,Beta,Gamma.
					for (String strT : LUtil.separateList(strValue, new String[]{",", ";"}, true, true)) {
						if (strT.isBlank() == false) {
							strBrands.append(strBrands.length() == 0 ? "" : ",").append(strT);
						}
					}
					// The brand parameter is added even when every piece was blank, in which case
					// it carries an empty string.
					conn.addParameter(new RESTParameter("brand", strBrands.toString(), null));
				}

				if (getMaterialID().isBlank() == false) {
					strValue = CorbitMacroUtil.renderMacroString(getMaterialID(), handler, iq.getItem());
					conn.addParameter(new RESTParameter("material_id", strValue, null));
				}

				if (getPublicationStart().isBlank() == false) {
					strValue = CorbitMacroUtil.renderMacroString(getPublicationStart(), handler, iq.getItem());
					conn.addParameter(new RESTParameter("publication_start", strValue, null));
				}

				if (getPublicationEnd().isBlank() == false) {
					strValue = CorbitMacroUtil.renderMacroString(getPublicationEnd(), handler, iq.getItem());
					conn.addParameter(new RESTParameter("publication_end", strValue, null));
				}

				if (getCategoryID().isBlank() == false) {
					strValue = CorbitMacroUtil.renderMacroString(getCategoryID(), handler, iq.getItem());
					// Category is the one field checked again after rendering, so a macro that
					// renders to blank omits category_id instead of sending it empty.
					if(strValue.isBlank() == false){
						conn.addParameter(new RESTParameter("category_id", strValue, null));
					}
				}

				if (getTitle().isBlank() == false) {
					strValue = CorbitMacroUtil.renderMacroString(getTitle(), handler, iq.getItem());
					conn.addParameter(new RESTParameter("title", strValue, null));
				}

				if (getSubjectName().isBlank() == false) {
					strValue = CorbitMacroUtil.renderMacroString(getSubjectName(), handler, iq.getItem());
					conn.addParameter(new RESTParameter("subject_name", strValue, null));
				}

				if (getSubjectLocation().isBlank() == false) {
					strValue = CorbitMacroUtil.renderMacroString(getSubjectLocation(), handler, iq.getItem());
					conn.addParameter(new RESTParameter("subject_location", strValue, null));
				}

				if (getSubjectBirthDate().isBlank() == false) {
					strValue = CorbitMacroUtil.renderMacroString(getSubjectBirthDate(), handler, iq.getItem());
					conn.addParameter(new RESTParameter("subject_birth_date", strValue, null));
				}

				if (getSubjectDeceaseDate().isBlank() == false) {
					strValue = CorbitMacroUtil.renderMacroString(getSubjectDeceaseDate(), handler, iq.getItem());
					conn.addParameter(new RESTParameter("subject_decease_date", strValue, null));
				}

				if (getAdvertiserName().isBlank() == false) {
					strValue = CorbitMacroUtil.renderMacroString(getAdvertiserName(), handler, iq.getItem());
					conn.addParameter(new RESTParameter("advertiser_name", strValue, null));
				}

				if (getBody().isBlank() == false) {
					strValue = CorbitMacroUtil.renderMacroString(getBody(), handler, iq.getItem());
					conn.addParameter(new RESTParameter("body", strValue, null));
				}

				// The configured path is tested with isEmpty, so a whitespace-only path is
				// rendered and then dropped by the isBlank check below.
				if (getMainImagePath().isEmpty() == false) {
					strValue = CorbitMacroUtil.renderMacroString(getMainImagePath(), handler, iq.getItem());
					if (strValue.isBlank() == false) {
						final File fileT = new File(strValue);
						if (fileT.exists() && fileT.isFile()) {
							// The upload part is named main followed by the suffix
							// LUtil.fileSuffix derives from the file's name.
							lstFiles.add(new RESTFileParameter("main" + LUtil.fileSuffix(fileT.getName(), true), fileT));
						}
						else{
							// A main image that is not an existing regular file aborts the
							// request; the catch below rewraps this exception as UNKNOWN_ERROR.
							throw new WorkflowRuntimeException(WorkflowRuntimeError.SOURCE_NOT_FOUND, strValue);
						}
					}
				}
				if (getExtraImagePath().isBlank() == false) {
					// Extra images are numbered from 1, and the index advances only for files that
					// exist, so with three paths where the second is missing the parts are extra_1
					// and extra_2.
					int iIndex = 1;
					strExtra = CorbitMacroUtil.renderMacroString(getExtraImagePath(), handler, iq.getItem());
					for (String strT : LUtil.separateList(strExtra, new String[]{",", ";"}, true, true)) {
						strValue = strT;
						if (strValue.isBlank() == false) {
							final File fileT = new File(strValue);
							if (fileT.exists() && fileT.isFile()) {
								// Missing extra image files are skipped silently, unlike the main
								// image.
								lstFiles.add(new RESTFileParameter("extra_" + iIndex++ + LUtil.fileSuffix(fileT.getName(), true), fileT));
							}
						}
					}
				}

				// Add files parameters (if there are any).
				if (!lstFiles.isEmpty()) {
					// Files are attached only when at least one was found, so a request without
					// images carries parameters alone.
					conn.addFiles(lstFiles);
				}

				log(Level.FINER, "Call to " + conn.getURI());
				// The returned map holds the reply under response.code, response.reason,
				// response.exception and response.raw, and may itself be null.
				mapResponse = conn.call(10000, handler);

				log(Level.FINER, 
						LogUtil.wrapCollapsible(
								"Response" + (mapResponse == null ? " [NULL]" : ""), 
								(mapResponse == null ? "" : 
									"Response Code: " + mapResponse.get("response.code") + "<br />" +
									"Response Reason: " + mapResponse.get("response.reason") + "<br />" +
									"Response Exception: " + mapResponse.get("response.exception") + "<br />" +
									"Response Raw: " + StringUtil.htmlEscape(mapResponse.get("response.raw") + ""))));

				// The action's name prefixes each bucket key, so an action named ads stores
				// ads.response, ads.response.code and so on.
				strKey = getName();
				if(mapResponse != null){
					// An absent key yields null and no bucket is set, while a present key is
					// turned into a string through concatenation.
					strValue = mapResponse.containsKey("response.raw") ? mapResponse.get("response.raw") + "" : null;
					if(strValue != null){
						handler.setStrongBucketValue(strKey + ".response", new BucketString(strValue));
					}
					strValue = mapResponse.containsKey("response.code") ? mapResponse.get("response.code") + "" : null;
					if(strValue != null){
						handler.setStrongBucketValue(strKey + ".response.code", new BucketString(strValue));
					}
					strValue = mapResponse.containsKey("response.reason") ? mapResponse.get("response.reason") + "" : null;
					if(strValue != null){
						handler.setStrongBucketValue(strKey + ".response.reason", new BucketString(strValue));
					}
					// The exception entry is cast to Exception, and its message is stored only
					// when non-null and non-empty.
					strValue = mapResponse.containsKey("response.exception") ? ((Exception)mapResponse.get("response.exception")).getMessage() : null;
					if(strValue != null && strValue.isEmpty() == false){
						handler.setStrongBucketValue(strKey + ".response.exception.message", new BucketString(strValue));
					}
				}
			} catch (Exception e) {
				// This catch covers every exception from the block, including
				// WorkflowRuntimeException and InterruptedException, and rethrows each as
				// UNKNOWN_ERROR.
				log(Level.SEVERE, "Error when sending request to Display Ads Server", e);
				throw new WorkflowRuntimeException(WorkflowRuntimeError.UNKNOWN_ERROR, e);
			}
		}
		finally{
			ServerActionUtil.postHandling(this, handler, iq, fileSource);
		}

		// Cleanup
		conn = null;
		strKey = null;
		strValue = null;
		strExtra = null;
		mapResponse = null;

		return true;
	}

	/**
	 * Returns false because this action has no destination file; executeAction reads only the
	 * source and the configured paths.
	 */
	protected boolean shouldCalculateDestinationFile() {
		return false;
	}

}

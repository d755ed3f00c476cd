/*
 * Keeps the add-creative task's settings as text model properties on top of the line item ID from
 * GAMTaskGeneralModel. The activate type is stored as its value text and parsed back on read. The
 * creative's setup element is stored as formatted XML text and parsed into an element on each
 * read. The preview site and bucket key are plain texts.
 */
package se.obmevo.corbit.common.googleAdManager;

import java.io.IOException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

import se.obmevo.util.StringUtil;

/**
 * Task that makes a creative from the item's file and adds it to the line item. The creative's
 * own setup is kept as XML of its type's model.
 */
public class GAMTaskAddCreativeToLineItem extends GAMTaskGeneralModel {
	private static final long	serialVersionUID		= 1L;
	private static final String	P_PREVIEW_URL_SITE		= "previewURLSite";
	private static final String	P_PREVIEW_URL_BUCKET_KEY	= "previewURLBucketKey";
	private static final String	P_ACTIVATE_TYPE			= "activateType";
	private static final String	P_CREATIVE_TYPE			= "creativeType";
	private static final String	P_CREATIVE_TYPE_SETUP	= "creativeTypeSetup";

	public GAMLineItemActivateType getActivateType() {
		// An unset or unknown value parses to DO_NOT_CHANGE, the first constant, so by default the
		// line item's status is left alone.
		return GAMLineItemActivateType.parse(getModelProperty(P_ACTIVATE_TYPE, ""));
	}

	public GAMCreativeType getCreativeType() {
		return GAMCreativeType.parse(getModelProperty(P_CREATIVE_TYPE, ""));
	}

	/**
	 * Null when none is set or it can not be read.
	 */
	public Element getCreativeTypeSetup() {
		String strXML = getModelProperty(P_CREATIVE_TYPE_SETUP, "");

		try {
			// An empty property means no setup and is not parsed; a read failure is logged and
			// also gives null, so callers see it as unset.
			return strXML.isEmpty() ? null : StringUtil.getXMLRootElement(strXML);
		} catch (IOException e) {
			log(Level.WARNING, "Could not read the creative setup", e);
			return null;
		}
	}

	public String getPreviewURLBucketKey() {
		return getModelProperty(P_PREVIEW_URL_BUCKET_KEY, "");
	}

	public String getPreviewURLSite() {
		return getModelProperty(P_PREVIEW_URL_SITE, "");
	}

	public void setActivateType(GAMLineItemActivateType type) {
		setModelProperty(P_ACTIVATE_TYPE, type == null ? null : type.getValue(), false);
	}

	public void setCreativeType(GAMCreativeType type) {
		setModelProperty(P_CREATIVE_TYPE, type == null ? null : type.getValue(), false);
	}

	public void setCreativeTypeSetup(Element elSetup) throws IOException {
		try {
			// The element is saved as text, so a later read gives a new element parsed from that
			// text. A transformer failure is rethrown as IOException, the same failure type the
			// getter handles.
			setModelProperty(P_CREATIVE_TYPE_SETUP, elSetup == null ? null : StringUtil.formatXML(elSetup), false);
		} catch (TransformerException e) {
			throw new IOException(e);
		}
	}

	public void setPreviewURLBucketKey(String strKey) {
		setModelProperty(P_PREVIEW_URL_BUCKET_KEY, strKey, false);
	}

	public void setPreviewURLSite(String strSite) {
		setModelProperty(P_PREVIEW_URL_SITE, strSite, false);
	}
}

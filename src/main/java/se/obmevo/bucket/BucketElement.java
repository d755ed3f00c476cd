package se.obmevo.bucket;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

import se.obmevo.util.StringUtil;

/**
 * An XML bucket value; its text is the element as XML.
 */
public class BucketElement implements IBucketItem {
	private final Element mel;

	public BucketElement(Element el) {
		mel = el;
	}

	public Element getValue() {
		return mel;
	}

	@Override
	public String toString() {
		try {
			return mel == null ? "" : StringUtil.formatXML(mel);
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
	}
}

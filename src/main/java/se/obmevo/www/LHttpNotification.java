/*
 * Carries one message for a web answer and writes it as a notification element;
 * AHttpRequest.responseAppXML calls toXML for each one it sends, passing its own document.
 */
package se.obmevo.www;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A notification sent with a web response: a type (1 warning, 2 error, 3 information), a title,
 * a message and properties, written as
 * <pre>
 * &lt;notification type="2"&gt;&lt;title/&gt;&lt;message/&gt;&lt;propertyList&gt;&lt;property&gt;&lt;propertyKey/&gt;&lt;propertyValue/&gt;&lt;/property&gt;&lt;/propertyList&gt;&lt;/notification&gt;
 * </pre>
 */
public class LHttpNotification {
	private final int miType;
	private final String mstrTitle;
	private final String mstrMessage;
	/**
	 * Insertion-ordered, so properties appear in the XML in the order first set; setting an
	 * existing key replaces its value in place.
	 */
	private final Map<String, String> mmapProperty = new LinkedHashMap<>();

	public LHttpNotification(int iType, String strTitle, String strMessage) {
		miType = iType;
		mstrTitle = strTitle;
		mstrMessage = strMessage;
	}

	public String getMessage() {
		return mstrMessage;
	}

	public String getTitle() {
		return mstrTitle;
	}

	public int getType() {
		return miType;
	}

	public void setProperty(String strKey, String strValue) {
		mmapProperty.put(strKey, strValue);
	}

	public Element toXML(Document doc) {
		// Elements are created in the caller's document, which lets the result be appended there.
		Element elRoot = doc.createElement("notification");
		elRoot.setAttribute("type", String.valueOf(miType));
		Element el = doc.createElement("title");
		// A null title, message or property value is written as empty text, so each child element
		// is still present.
		el.setTextContent(mstrTitle == null ? "" : mstrTitle);
		elRoot.appendChild(el);
		el = doc.createElement("message");
		el.setTextContent(mstrMessage == null ? "" : mstrMessage);
		elRoot.appendChild(el);
		Element elList = doc.createElement("propertyList");
		for (Map.Entry<String, String> entry : mmapProperty.entrySet()) {
			Element elProperty = doc.createElement("property");
			el = doc.createElement("propertyKey");
			el.setTextContent(entry.getKey());
			elProperty.appendChild(el);
			el = doc.createElement("propertyValue");
			el.setTextContent(entry.getValue() == null ? "" : entry.getValue());
			elProperty.appendChild(el);
			elList.appendChild(elProperty);
		}
		elRoot.appendChild(elList);
		return elRoot;
	}
}

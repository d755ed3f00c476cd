package se.obmevo.cargo;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The XML answer of the Cargo server: a root with a status attribute ("ok" or "error"), an
 * optional message element and a body element holding the result.
 */
public class CargoServerResponse {
	private Element	melRoot;

	public CargoServerResponse(String strXML) throws IOException {
		try {
			melRoot = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(strXML))).getDocumentElement();
		} catch (SAXException | ParserConfigurationException e) {
			throw new IOException("Not a Cargo response: " + strXML, e);
		}
	}

	/**
	 * The server's message, "" when it gave none.
	 */
	public String getMessage() {
		NodeList lst = melRoot.getElementsByTagName("message");

		return lst.getLength() == 0 ? "" : lst.item(0).getTextContent();
	}

	/**
	 * The body element, or the root when the answer has no body.
	 */
	public Element getResponseBodyElement() {
		NodeList lst = melRoot.getElementsByTagName("body");

		return lst.getLength() == 0 ? melRoot : (Element) lst.item(0);
	}

	public boolean isOk() {
		return "ok".equals(melRoot.getAttribute("status"));
	}
}

package se.obmevo.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * String, XML and password helpers.
 */
public class StringUtil {
	/** Marks an encoded password, so encoding twice leaves it as it is. */
	private static final String ENCODED_PREFIX = "{enc}";
	private static final byte[] PASSWORD_KEY = "L-pw-obfuscation-key".getBytes(StandardCharsets.UTF_8);
	private static final String FILE_NAME_ILLEGAL = "[\\\\/:*?\"<>|\\x00-\\x1F]";

	public static String decodePassword(String strEncoded) {
		if (strEncoded == null || !strEncoded.startsWith(ENCODED_PREFIX)) return strEncoded;
		try {
			return new String(xor(Base64.getDecoder().decode(strEncoded.substring(ENCODED_PREFIX.length()))), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return strEncoded;
		}
	}

	public static String encodePassword(String strPassword) {
		if (strPassword == null || strPassword.isEmpty() || strPassword.startsWith(ENCODED_PREFIX)) return strPassword;
		return ENCODED_PREFIX + Base64.getEncoder().encodeToString(xor(strPassword.getBytes(StandardCharsets.UTF_8)));
	}

	private static byte[] xor(byte[] rgb) {
		byte[] rgbOut = new byte[rgb.length];
		for (int i = 0; i < rgb.length; i++) rgbOut[i] = (byte) (rgb[i] ^ PASSWORD_KEY[i % PASSWORD_KEY.length]);
		return rgbOut;
	}

	/**
	 * Replaces the characters no file system takes in a name with "_".
	 */
	public static String fileNameEscape(String strName) {
		return strName == null ? "" : strName.replaceAll(FILE_NAME_ILLEGAL, "_");
	}

	/**
	 * As fileNameEscape, and a folder name may not end with a dot or a space either.
	 */
	public static String folderNameEscape(String strName) {
		return fileNameEscape(strName).replaceAll("[. ]+$", "_");
	}

	/**
	 * The file name without its last suffix: "a.b.txt" gives "a.b"; a name without a dot stays.
	 */
	public static String fileStem(String strName) {
		if (strName == null) return "";
		int i = strName.lastIndexOf('.');
		return i <= 0 ? strName : strName.substring(0, i);
	}

	public static String formatXML(Node node) throws TransformerException {
		return formatXML(node, false);
	}

	/**
	 * The node as XML text; with fDeclaration the text starts with the XML declaration.
	 */
	public static String formatXML(Node node, boolean fDeclaration) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		StringWriter writer = new StringWriter();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, fDeclaration ? "no" : "yes");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		transformer.transform(new DOMSource(node), new StreamResult(writer));
		return writer.toString();
	}

	private static DocumentBuilder getDocumentBuilder() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Parse errors are thrown, not printed.
			builder.setErrorHandler(new ErrorHandler() {
				@Override
				public void warning(SAXParseException e) {
				}

				@Override
				public void error(SAXParseException e) throws SAXException {
					throw e;
				}

				@Override
				public void fatalError(SAXParseException e) throws SAXException {
					throw e;
				}
			});
			return builder;
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A new document holding only an empty root element of the given name.
	 */
	public static Document getEmptyDocument(String strRootName) {
		Document doc = getDocumentBuilder().newDocument();
		doc.appendChild(doc.createElement(strRootName));
		return doc;
	}

	public static Document getXMLDocument(String strXML) throws IOException {
		try {
			return getDocumentBuilder().parse(new InputSource(new StringReader(strXML)));
		} catch (SAXException e) {
			throw new IOException("Could not parse XML: " + e.getMessage(), e);
		}
	}

	/**
	 * The root element of the XML text; null for null or blank text.
	 */
	public static Element getXMLRootElement(String strXML) throws IOException {
		return strXML == null || strXML.isBlank() ? null : getXMLDocument(strXML).getDocumentElement();
	}

	/**
	 * Evaluates the XPath expression from the node; the namespace context may be null.
	 */
	public static Object getXPathResult(Node node, String strExpression, NamespaceContext context, QName returnType) throws XPathExpressionException {
		XPath xpath = XPathFactory.newInstance().newXPath();
		if (context != null) xpath.setNamespaceContext(context);
		return xpath.evaluate(strExpression, node, returnType);
	}

	public static String htmlEscape(String str) {
		return xmlEscape(str);
	}

	public static String xmlEscape(String str) {
		if (str == null) return "";
		StringBuilder sb = new StringBuilder(str.length());
		for (char c : str.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String join(Iterable<?> items, String strSeparator) {
		StringBuilder sb = new StringBuilder();
		if (items != null) for (Object o : items) {
			if (sb.length() > 0) sb.append(strSeparator);
			sb.append(o);
		}
		return sb.toString();
	}

	/**
	 * Two-column HTML table of the map's keys and values, both escaped.
	 */
	public static String mapToHTMLTable(Map<?, ?> map) {
		StringBuilder sb = new StringBuilder("<table class=\"table table-sm\"><tbody>");
		if (map != null) for (Map.Entry<?, ?> entry : map.entrySet()) {
			sb.append("<tr><td>").append(htmlEscape(String.valueOf(entry.getKey()))).append("</td><td>")
				.append(htmlEscape(String.valueOf(entry.getValue()))).append("</td></tr>");
		}
		return sb.append("</tbody></table>").toString();
	}

	public static List<String> separateList(String str, String strSeparator, boolean fTrim, boolean fSkipEmpty) {
		return separateList(str, Arrays.asList(strSeparator), null, fTrim, fSkipEmpty);
	}

	/**
	 * As separateList, where text between two quote strings is never split.
	 */
	public static List<String> separateList(String str, String strSeparator, String strQuote, boolean fTrim, boolean fSkipEmpty) {
		return separateList(str, Arrays.asList(strSeparator), strQuote, fTrim, fSkipEmpty);
	}

	public static List<String> separateList(String str, List<String> lstSeparator, boolean fTrim, boolean fSkipEmpty) {
		return separateList(str, lstSeparator, null, fTrim, fSkipEmpty);
	}

	/**
	 * Splits at any of the separators, e.g. "a, b;;c" at [",", ";"] trimmed and without empty
	 * parts gives [a, b, c]. With a quote, "'a,b',c" at "," gives ['a,b', c].
	 */
	private static List<String> separateList(String str, List<String> lstSeparator, String strQuote, boolean fTrim, boolean fSkipEmpty) {
		List<String> lst = new ArrayList<>();
		if (str == null) return lst;
		StringBuilder sbPart = new StringBuilder();
		boolean fQuoted = false;
		int i = 0;
		while (i <= str.length()) {
			String strSep = null;
			if (strQuote != null && !strQuote.isEmpty() && str.startsWith(strQuote, i)) {
				fQuoted = !fQuoted;
				sbPart.append(strQuote);
				i += strQuote.length();
				continue;
			}
			if (i < str.length() && !fQuoted) for (String s : lstSeparator) if (!s.isEmpty() && str.startsWith(s, i)) { strSep = s; break; }
			if (strSep != null || i == str.length()) {
				String strPart = fTrim ? sbPart.toString().trim() : sbPart.toString();
				if (!fSkipEmpty || !strPart.isEmpty()) lst.add(strPart);
				sbPart.setLength(0);
				i += strSep == null ? 1 : strSep.length();
			} else {
				sbPart.append(str.charAt(i++));
			}
		}
		return lst;
	}
}

package se.obmevo;

import java.io.IOException;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.util.StringUtil;

/**
 * Where an action writes its result: root folder, routing folder below it, file name, whether an
 * existing file is overwritten and whether the source's folder structure is kept. It is kept in a
 * model's properties as XML under "xml-destination" (or "xml-" + a given key).
 */
public class DestinationModel {
	private static final String DEFAULT_KEY = "destination";

	private String mstrRootFolder = "";
	private String mstrRoutingFolder = "";
	private String mstrFileName = "";
	private boolean mfOverwrite;
	private boolean mfKeepFolderStructure;

	private static String getPropertyKey(String strKey) {
		return "xml-" + (strKey == null || strKey.isEmpty() ? DEFAULT_KEY : strKey);
	}

	/**
	 * The destination kept in the properties; an empty destination when there is none.
	 */
	public static DestinationModel parseDestination(Map<String, String> mapProperty, String strKey) throws XPathExpressionException, IOException {
		DestinationModel dest = new DestinationModel();
		String strXML = mapProperty == null ? null : mapProperty.get(getPropertyKey(strKey));
		if (strXML == null || strXML.isBlank()) return dest;
		Element el = StringUtil.getXMLRootElement(strXML);
		dest.setRootFolder((String) StringUtil.getXPathResult(el, "./@rootFolder", null, XPathConstants.STRING));
		dest.setRoutingFolder((String) StringUtil.getXPathResult(el, "./@routingFolder", null, XPathConstants.STRING));
		dest.setFileName((String) StringUtil.getXPathResult(el, "./@fileName", null, XPathConstants.STRING));
		dest.setOverwrite("true".equals(StringUtil.getXPathResult(el, "./@overwrite", null, XPathConstants.STRING)));
		dest.setKeepFolderStructure("true".equals(StringUtil.getXPathResult(el, "./@keepFolderStructure", null, XPathConstants.STRING)));
		return dest;
	}

	/**
	 * Puts the destination into the properties, where parseDestination finds it.
	 */
	public static void exportDestination(DestinationModel dest, Map<String, String> mapProperty, String strKey) throws TransformerException, IOException {
		Document doc = StringUtil.getEmptyDocument("destination");
		Element el = doc.getDocumentElement();
		el.setAttribute("rootFolder", dest.getRootFolder());
		el.setAttribute("routingFolder", dest.getRoutingFolder());
		el.setAttribute("fileName", dest.getFileName());
		el.setAttribute("overwrite", String.valueOf(dest.getOverwrite()));
		el.setAttribute("keepFolderStructure", String.valueOf(dest.getKeepFolderStructure()));
		mapProperty.put(getPropertyKey(strKey), StringUtil.formatXML(el));
	}

	public String getFileName() {
		return mstrFileName;
	}

	public boolean getKeepFolderStructure() {
		return mfKeepFolderStructure;
	}

	public boolean getOverwrite() {
		return mfOverwrite;
	}

	public String getRootFolder() {
		return mstrRootFolder;
	}

	public String getRoutingFolder() {
		return mstrRoutingFolder;
	}

	public void setFileName(String str) {
		mstrFileName = str == null ? "" : str;
	}

	public void setKeepFolderStructure(boolean f) {
		mfKeepFolderStructure = f;
	}

	public void setOverwrite(boolean f) {
		mfOverwrite = f;
	}

	public void setRootFolder(String str) {
		mstrRootFolder = str == null ? "" : str;
	}

	public void setRoutingFolder(String str) {
		mstrRoutingFolder = str == null ? "" : str;
	}
}

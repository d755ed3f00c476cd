/*
 * Keeps a namespace URI, a lowercased prefix and a list of XMP models that is created on first
 * use. Static helpers map an XMP model's value type to a list tag, a writable type name and a list
 * flag. A separate check tells whether a URI is outside the built-in table of common namespaces.
 * The constructor routes both arguments through the setters, so the namespace is normalized
 * against that table and the prefix is lowercased.
 */
package se.obmevo.corbit.server;

import java.util.ArrayList;
import java.util.List;

import se.obmevo.corbit.common.xmp.XMPModel;
import se.obmevo.xmp.XMPDataType;

public class ExifConfigContainer {
	// ------------------------------------------------------------------------
	// private membervariables
	// ------------------------------------------------------------------------
	private static final String[] COMMON_NS =
			{
				"http://ns.adobe.com/xap/1.0/",
				"http://purl.org/dc/elements/1.1/",
				"http://www.elpical.com/claro/synt1.0/",
				"http://www.elpical.com/claro/synt1.0/struct#",
				"http://ns.adobe.com/exif/1.0/",
				"http://ns.adobe.com/exif/1.0/aux/",
				"http://iptc.org/std/Iptc4xmpCore/1.0/xmlns/",
				"http://ns.adobe.com/pdf/1.3/",
				"http://ns.adobe.com/photoshop/1.0/",
				"http://ns.adobe.com/camera-raw-settings/1.0/",
				"http://ns.adobe.com/xap/1.0/rights/",
				"http://ns.adobe.com/tiff/1.0/"
	};
	
	private String mstrNamespaceURI;
	private String mstrPrefix;
	private List<XMPModel> mlstXMP;
	
	// ------------------------------------------------------------------------
	// public constructors
	// ------------------------------------------------------------------------
	public ExifConfigContainer(String strNamespaceURI, String strPrefix) {
		// Both arguments must be non-null, because the setters call equals and toLowerCase on
		// them.
		setNamespaceURI(strNamespaceURI);
		setPrefix(strPrefix);
	}

	// ------------------------------------------------------------------------
	// public methods
	// ------------------------------------------------------------------------
	public void addModel(XMPModel xmpModel) {
		xmpModels().add(xmpModel);
	}
	
	/**
	 * Both sequence types give "Seq", BAG gives "Bag" and every other type gives an empty string,
	 * so the tag is non-empty exactly when isListItem returns true.
	 */
	public static String getListTag(XMPModel xmp) {
		String strListTag = "";
		switch (xmp.getValueType()) {
		case SEQ_DATE :
		case SEQ_STRING :
			strListTag = "Seq";
			break;
		case BAG :
			strListTag = "Bag";
			break;
		default :
			break;
		}
		return strListTag;
	}
	
	public String getNamespaceURI() {
		return mstrNamespaceURI;
	}
	
	public String getPrefix() {
		return mstrPrefix;
	}
	
	/**
	 * The "+" suffix marks the list types, so SEQ_DATE gives "date+" and BAG gives "string+".
	 * Unlisted types fall back to "string".
	 */
	public static String getWritable(XMPModel xmp) {
		String strWritable = "string";
		
		switch (xmp.getValueType()) {
		case CI_STRING :
			strWritable = "string";
			break;
		case DATE :
			strWritable = "date";
			break;
		case LANGUAGE :
			strWritable = "lang-alt";
			break;
		case BAG :
			strWritable = "string+";
			break;
		case SEQ_STRING :
			strWritable = "string+";
			break;
		case SEQ_DATE :
			strWritable = "date+";
			break;
		case INT :
			strWritable = "integer";
			break;
		case BOOLEAN :
			strWritable = "boolean";
			break;
		case REAL :
			strWritable = "real";
			break;
		default:
			strWritable = "string";
			break;
		}
		return strWritable;
	}
	
	public static boolean isCustomNamespace(String strNS) {
		for (String strNamespace : COMMON_NS)
			if (strNamespace.equals(strNS))
				return false;
		
		return true;
	}

	public static boolean isListItem(XMPModel xmp) {
		boolean fList = false;
		
		switch (xmp.getValueType()) {
		case SEQ_DATE :
		case SEQ_STRING :
			fList = true;
			break;
		case BAG :
			fList = true;
			break;
		default :
			fList = false;
			break;
		}
		return fList;
	}
	
	public void setNamespaceURI(String strNS) {
		mstrNamespaceURI = strNS;
		
		// a common namespace given without its trailing separator is replaced by the full one
		for (String strNamespace : COMMON_NS) {
			if (mstrNamespaceURI.equals(strNamespace.substring(0, strNamespace.length()-1))) {
				mstrNamespaceURI = strNamespace;
				break;
			}
		}
	}

	public void setPrefix(String strPrefix) {
		mstrPrefix = strPrefix.toLowerCase();
	}
	
	/**
	 * Callers get the stored list itself, so anything they add shows up in later calls and in
	 * addModel.
	 */
	public List<XMPModel> xmpModels() {
		if (mlstXMP == null) {
			mlstXMP = new ArrayList<XMPModel>();
		}
		
		return mlstXMP;
	}
}

/*
 * Holds one portfolio asset: the static parseFromJSON copies base properties, stores the catalog
 * ID and records every supplied field definition ID, then stores each attribute value under a key
 * derived from its definition. fieldDefinitions resolves those IDs through PortfolioUtil's
 * definition cache into a name-keyed map, and every named lookup (file name, size, modification
 * time, getValueForField) goes through it. Definitions must therefore be cached before values can
 * be read back. toSmallXML walks the same map to write the asset as an "asset" element plus a
 * catalog-id child.
 */
package se.obmevo.corbit.common.portfolio;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

import javax.xml.xpath.XPathExpressionException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

import se.obmevo.IItemWrapper;
import se.obmevo.core.LUtil;
import se.obmevo.util.StringUtil;

public class PortfolioAssetModel extends APortfolioModel implements IItemWrapper {
	private static final long			serialVersionUID						= 1L;
	private static transient SimpleDateFormat	msdf;
	private static transient SimpleDateFormat	msdfFallback;
	private static final String			PREFIX_ARRAY_ATTRIBUTE					= "arrayAttribute-";
	private static final String			PREFIX_ATTRIBUTE						= "attribute-";
	private static final String			P_FIELD_DEFINITION_ID_LIST				= "fieldDefinitionIDList";
	/**
	 * Lazily built cache of field definitions keyed by name; it is reset to null whenever the
	 * field definition ID list property is set.
	 */
	private transient ObservableMap<String, PortfolioFieldDefModel>	mmapFieldDef;
	private static final String			P_CATALOG_ID = "parameter-catalogID";
	
	
	@Override
	protected Object createListItem(String strKey, String strIdentifier) {
		// Both the ID list and multi-valued attribute lists hold strings, so their new items are
		// strings; other keys fall through to the base class.
		if (P_FIELD_DEFINITION_ID_LIST.equals(strKey)) {
			return new String();
		}
		if (strKey.startsWith(PREFIX_ARRAY_ATTRIBUTE)) {
			return new String();
		}
		return super.createListItem(strKey, strIdentifier);
	}
	
	
	/**
	 * Lowercases and turns spaces and slashes into hyphens, then collapses runs, e.g. "A / B"
	 * becomes "a-/-b", then "a---b", then "a-b".
	 */
	private String createXMLTag(String strKey) {
		String	xmlTag;
		
		xmlTag = strKey.toLowerCase();
		xmlTag = xmlTag.replaceAll(" ", "-");
		xmlTag = xmlTag.replaceAll("/", "-");
		xmlTag = xmlTag.replaceAll("---", "-");
		xmlTag = xmlTag.replaceAll("--", "-");
		return xmlTag;
	}
	
	
	/**
	 * Equality rests on the ID alone, so two instances with different attribute values but the
	 * same ID are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof PortfolioAssetModel) || !((PortfolioAssetModel) o).getID().equals(getID()))
			return false;
		return true;
	}
	
	
	/**
	 * Definitions missing from the cache are skipped; if none resolve, the field stays null so the
	 * next call retries, and callers receive null rather than an empty map.
	 */
	public ObservableMap<String, PortfolioFieldDefModel> fieldDefinitions() {
		if (mmapFieldDef == null) {
			mmapFieldDef = FXCollections.observableMap(new HashMap<String, PortfolioFieldDefModel>());
			PortfolioFieldDefModel	fd;

			fd = null;
			for (String strID : fieldDefinitionIDs()) {
				fd = PortfolioUtil.getCachedFieldDefinition(strID);
				if (fd != null) {
					mmapFieldDef.put(fd.getName(), fd);
				}
			}
			if (mmapFieldDef.isEmpty()) {
				mmapFieldDef = null;
			}
		}
		return mmapFieldDef;
	}
	
	
	public ObservableList<String> fieldDefinitionIDs() {
		return getList(P_FIELD_DEFINITION_ID_LIST);
	}
	
	
	public String getCatalogID() {
		return getModelProperty(P_CATALOG_ID, "");
	}
	
	
	/**
	 * Parses an ISO offset such as "+02:00" or "Z"; the fallback instead matches a literal Z and
	 * reads the time in the JVM default time zone.
	 */
	private static SimpleDateFormat getDateFormat() {
		if (msdf == null) {
			msdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
		}
		return msdf;
	}
	
	
	private static SimpleDateFormat getFallbackDateFormat() {
		if (msdfFallback == null) {
			msdfFallback = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		}
		return msdfFallback;
	}
	
	
	@Override
	public void fromXML(Element el) throws XPathExpressionException, IllegalArgumentException {
		setXML(el);
	}
	
	
	public String getFileName() {
		String	fileName;
		
		fileName = (String) getValueForField("Filename");
		return fileName == null ? "" : fileName;
	}
	
	
	/**
	 * Tries the offset pattern, then the fallback; only a second failure is logged, and 0 is
	 * returned, including when the field is unresolved and parse receives null.
	 */
	@Override
	public long getLastModified() {
		long	lMod;
			
		lMod = 0l;
		try {
			lMod = getDateFormat().parse((String) getValueForField("Last Modified")).getTime();
		} catch (Exception e) {
			try {
				lMod = getFallbackDateFormat().parse((String) getValueForField("Last Modified")).getTime();					
			} catch (Exception e2) {
				LUtil.log(Level.WARNING, "Could not parse modification time for asset (" + getValueForField("Last Modified") + ")", e2);
			}
		}
		return lMod;
	}
	
	
	/**
	 * Returns 0 when the field is missing, empty (the unset default) or not a whole number.
	 */
	public long getLength() {
		long	lSize;
		
		lSize = 0l;
		try { lSize = Long.parseLong((String) getValueForField("File Size")); } catch (Exception e) {};
		return lSize;
	}
	
	
	/**
	 * A single-valued field named Filename whose type value is T gives "attribute-T-Filename"; a
	 * multi-valued one gets the "arrayAttribute-" prefix and is stored as a list.
	 */
	private String getModelKey(PortfolioFieldDefModel fieldDef) {
		if (fieldDef.isMultiValued()) return PREFIX_ARRAY_ATTRIBUTE + fieldDef.getType().getValue() + "-" + fieldDef.getName();
		else return PREFIX_ATTRIBUTE + fieldDef.getType().getValue() + "-" + fieldDef.getName();
	}
	
	
	@Override
	public String getName() {
		return getFileName();
	}
	
	
	@Override
	public String getObjectID() {
		return getID();
	}
	
	
	@Override
	protected Class<?> getPropertyListClass(String strKey) {
		if (P_FIELD_DEFINITION_ID_LIST.equals(strKey)) {
			return String.class;
		}
		if (strKey.startsWith(PREFIX_ARRAY_ATTRIBUTE)) {
			return String.class;
		}
		return super.getPropertyListClass(strKey);
	}
	
	
	/**
	 * Returns null when no definitions resolve or the name is unknown; otherwise a list for
	 * multi-valued fields or a string, empty when unset.
	 */
	public Object getValueForField(String fieldName) {
		Map<String, PortfolioFieldDefModel> 	mapFD;
		
		mapFD = fieldDefinitions();
		if (mapFD != null) {
			return getValueForField(mapFD.get(fieldName));
		}
		return null;
	}
	
	
	public Object getValueForField(PortfolioFieldDefModel fd) {
		if (fd == null) {
			return null;
		}
		if (fd.isMultiValued()) {
			return getList(getModelKey(fd));
		} else {
			return getModelProperty(getModelKey(fd), "");
		}
	}
	
	
	@Override
	public boolean isWeakReference() {
		return false;
	}
	
	
	/**
	 * Clearing the map here forces fieldDefinitions to rebuild it from the new ID list on its next
	 * call.
	 */
	@Override
	protected void modelPropertySet(String strKey, String strValue, boolean fMoreUpdates) {
		if (strKey.equals(P_FIELD_DEFINITION_ID_LIST)) {
			mmapFieldDef = null;
		}
		super.modelPropertySet(strKey, strValue, fMoreUpdates);
	}
	
	
	/**
	 * Every definition in lstFieldDef is recorded even when the asset has no value for it.
	 * org.json throws if "attributes" is absent.
	 */
	public static PortfolioAssetModel parseFromJSON(JSONObject json, String strCatalogID, List<PortfolioFieldDefModel> lstFieldDef) {
		PortfolioAssetModel	data;
		
		data = (PortfolioAssetModel) PortfolioPropertyUtil.parseFromJSON(new PortfolioAssetModel(), json);
		data.fieldDefinitionIDs().clear();
		data.setCatalogID(strCatalogID);
		JSONObject	jsonAttributes;
		
		jsonAttributes = json.getJSONObject("attributes");
		for (PortfolioFieldDefModel fd : lstFieldDef) {
			data.fieldDefinitionIDs().add(fd.getID());
			if (!jsonAttributes.has(fd.getName())) {
				// the field definition does not have a value for this asset
				continue;
			}
			data.parseFromJSON(fd, jsonAttributes);
		}
		return data;
	}
	
	
	private void parseFromJSON(PortfolioFieldDefModel fieldDef, JSONObject json) {
		// All the listed types are parsed the same way; a type not listed here is stored nothing.
		switch (fieldDef.getType()) {
		case BOOLEAN:
		case DATETME:
		case DECIMAL:
		case GEOJSON:
		case GEOPOINT:
		case NUMBER:
		case PICTURE:
		case STRING:
		case TEXTBLOCK:
		case UNKNOWN:
		case URL:
			parseFromJSON(fieldDef, json, "");
			break;
		}
	}
	
	
	/**
	 * Values arrive as JSON arrays. Multi-valued fields append each element as a string;
	 * single-valued ones keep only the first. Names ending in "path" turn "Vol:Dir:File" into
	 * "Vol/Dir/File".
	 */
	private void parseFromJSON(PortfolioFieldDefModel fieldDef, JSONObject json, String strNN) {
		JSONArray	jsonArray;
		String		strValue;
		
		strValue = null;
		jsonArray = null;
		if (fieldDef.isMultiValued()) {
			try {
				jsonArray = json.getJSONArray(fieldDef.getName());
				int iM = jsonArray.length();
				for (int i = 0; i < iM; i++) {
					getList(getModelKey(fieldDef)).add("" + jsonArray.get(i));
				}
			} catch (Exception e) {}
		} else {
			try {
				jsonArray = json.getJSONArray(fieldDef.getName());
				strValue = "" + jsonArray.get(0);
				if (fieldDef.getName().toLowerCase().endsWith("path")) {
					strValue = strValue.replaceAll(":", "/");
				}
				setModelProperty(getModelKey(fieldDef), strValue, false);
			} catch (Exception e) {}
		}
		strValue = null;
		jsonArray = null;
	}
	
	
	public void setCatalogID(String catalogID) {
		setModelProperty(P_CATALOG_ID, catalogID, false);
	}
	
	
	@Override
	public void setObjectID(String strID) {
		setID(strID);
	}
	
	
	/**
	 * Fields are written in the hash map's iteration order, not in definition order.
	 */
	public Element toSmallXML() throws IOException {
		Element	elRoot;
		
		elRoot = PortfolioPropertyUtil.toSmallXML(this, "asset");
		Map<String, PortfolioFieldDefModel> 	mapFD;
		
		mapFD = fieldDefinitions();
		if (mapFD != null) {
			for (PortfolioFieldDefModel fieldDef : mapFD.values()) {
				toSmallXML(fieldDef, elRoot);
			}
		}
		Element	elCatID;
		
		elCatID = elRoot.getOwnerDocument().createElement("catalog-id");
		elCatID.appendChild(elRoot.getOwnerDocument().createTextNode(getCatalogID()));
		elRoot.appendChild(elCatID);
		elCatID = null;
		return elRoot;
	}
	
	
	/**
	 * A multi-valued field named Keywords becomes a keywords-list element with one keywords child
	 * per item; that wrapper is empty when the list is. Unset single values are skipped.
	 */
	private void toSmallXML(PortfolioFieldDefModel fieldDef, Element elRoot) throws IOException {
		String	strKeyXML;
		String	strValue;
		Element	elTmp;
		
		strKeyXML = createXMLTag(fieldDef.getName());
		strValue = null;
		elTmp = null;
		if (fieldDef.isMultiValued()) {
			List<String> 	lst;
			
			lst = getList(getModelKey(fieldDef));
			Element	elArray;
			
			elArray = null;
			try {
				elArray = elRoot.getOwnerDocument().createElement(strKeyXML + "-list");
				elRoot.appendChild(elArray);
				for (String strItem : lst) {
					elTmp = elRoot.getOwnerDocument().createElement(strKeyXML);
					elTmp.appendChild(elRoot.getOwnerDocument().createTextNode(strItem));
					elArray.appendChild(elTmp);
				}
			} catch (Exception e) {
				LUtil.log(Level.SEVERE, "Could not create xml tag for <b>" + StringUtil.htmlEscape(strKeyXML) + "</b>", e);
			}
			lst = null;
			elArray = null;
		} else {
			strValue = getModelProperty(getModelKey(fieldDef), null);
			if (strValue != null) {
				switch (fieldDef.getType()) {
				// These types become attributes on the root element; the types in the next group
				// become child elements with text content.
				case BOOLEAN:
				case DATETME:
				case DECIMAL:
				case NUMBER:
				case UNKNOWN:
				case URL:
					try {
						elRoot.setAttribute(strKeyXML, strValue);
					} catch (Exception e) {
						LUtil.log(Level.SEVERE, "Could not create xml tag for <b>" + StringUtil.htmlEscape(strKeyXML) + "</b>", e);
					}
					break;
				case GEOJSON:
				case GEOPOINT:
				case PICTURE:
				case STRING:
				case TEXTBLOCK:
					try {
						elTmp = elRoot.getOwnerDocument().createElement(strKeyXML);
						elTmp.appendChild(elRoot.getOwnerDocument().createTextNode(strValue));
						elRoot.appendChild(elTmp);
					} catch (Exception e) {
						LUtil.log(Level.SEVERE, "Could not create xml tag for <b>" + StringUtil.htmlEscape(strKeyXML) + "</b>", e);
					}
					break;
				}
			}
		}
		strKeyXML = null;
		strValue = null;
		elTmp = null;
	}
	
	
	@Override
	public String toString() {
		return "Asset:" + getID();
	}
}

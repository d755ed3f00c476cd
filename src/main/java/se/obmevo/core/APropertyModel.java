package se.obmevo.core;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.logging.Level;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.obmevo.IItemWrapper;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

/**
 * Base of the models: values are string properties by key, exchanged and stored as
 * <pre>
 * &lt;propertyModel class="..."&gt;&lt;property name="key"&gt;value&lt;/property&gt;...&lt;/propertyModel&gt;
 * </pre>
 * Keys starting with "pw-" are passwords, kept encoded and read decoded. A list (getList) is kept
 * as XML text in the property "xmllist-" + its key, so it goes wherever the properties go.
 * Setting a property fires a property change event named by the key, unless the model is silent.
 */
public abstract class APropertyModel implements IPropertyModel, IComparableSetupModel<APropertyModel>, Connectable, Serializable {
	private static final long serialVersionUID = 1L;

	public static final String PREFIX_PASSWORD = "pw-";
	public static final String PREFIX_LIST = "xmllist-";
	public static final String P_NAME = "name";
	public static final String P_DESCRIPTION = "description";

	private final Map<String, String> mmapProperty = new LinkedHashMap<>();

	private transient PropertyChangeSupport msupport;
	private transient Map<String, ObservableList<Object>> mmapList;
	private transient boolean mfListSync;
	private transient Map<String, Object> mmapTemp;
	private transient Map<String, Object> mmapEdited;
	private transient boolean mfSilent;
	private transient StringBuffer mstrTempLog;
	private transient String mstrConnectionStatus;
	private transient String mstrConnectionText;
	private transient String mstrConnectionTooltip;
	private transient Map<APropertyModel, PropertyChangeListener> mmapSubConnection;
	private transient LongProperty mpropLatestChangeTime;

	/*
	 * Properties
	 */

	/**
	 * The value, or the default when the key is not set; passwords decoded.
	 */
	public String getModelProperty(String strKey, String strDefault) {
		return getModelProperty(strKey, strDefault, true);
	}

	public String getModelProperty(String strKey, String strDefault, boolean fDecodePasswords) {
		String strValue;
		synchronized (mmapProperty) {
			strValue = mmapProperty.get(strKey);
		}
		if (strValue == null) return strDefault;
		return fDecodePasswords && isPasswordKey(strKey) ? StringUtil.decodePassword(strValue) : strValue;
	}

	/**
	 * A copy of all properties as stored (passwords encoded).
	 */
	public Map<String, String> getModelProperties() {
		synchronized (mmapProperty) {
			return new LinkedHashMap<>(mmapProperty);
		}
	}

	/**
	 * Sets the value; null removes the key. fMoreUpdates tells listeners that more changes follow.
	 */
	public void setModelProperty(String strKey, String strValue, boolean fMoreUpdates) {
		setModelPropertyImpl(strKey, strValue, true, fMoreUpdates);
	}

	/**
	 * Stores an XML node as XML text, any other value as its text.
	 */
	public void setModelProperty(String strKey, Object value, boolean fMoreUpdates) throws TransformerException {
		setModelProperty(strKey, value == null ? null : value instanceof Node ? StringUtil.formatXML((Node) value) : value.toString(), fMoreUpdates);
	}

	/**
	 * Sets every entry of the map, the last one with the given fMoreUpdates, the others telling
	 * that more follow.
	 */
	public void setModelProperties(Map<String, String> map, boolean fEncodePasswords, boolean fMoreUpdates) {
		List<Map.Entry<String, String>> lst = new ArrayList<>(map.entrySet());
		for (int i = 0; i < lst.size(); i++) setModelPropertyImpl(lst.get(i).getKey(), lst.get(i).getValue(), fEncodePasswords, i < lst.size() - 1 || fMoreUpdates);
	}

	public void removeModelProperty(String strKey) {
		setModelPropertyImpl(strKey, null, false, false);
	}

	/**
	 * Encodes a password value (with fEncodePasswords) and hands a changed value on to
	 * modelPropertySet. Subclasses may refuse a value by returning false.
	 */
	protected boolean setModelPropertyImpl(String strKey, String strValue, boolean fEncodePasswords, boolean fMoreUpdates) {
		if (strKey == null) return false;
		String strStored = fEncodePasswords && strValue != null && isPasswordKey(strKey) ? StringUtil.encodePassword(strValue) : strValue;
		String strOld;
		synchronized (mmapProperty) {
			strOld = mmapProperty.get(strKey);
		}
		// An unchanged value (null and "" alike) is no change: nothing is stored, called or fired.
		if (Objects.equals(strOld == null ? "" : strOld, strStored == null ? "" : strStored)) return false;
		modelPropertySet(strKey, strStored, fMoreUpdates);
		return true;
	}

	/**
	 * Stores the value (null removes it) and, when it changed, updates a list kept under the key,
	 * records the edit and fires the change event.
	 */
	protected void modelPropertySet(String strKey, String strValue, boolean fMoreUpdates) {
		String strOld;
		synchronized (mmapProperty) {
			strOld = strValue == null ? mmapProperty.remove(strKey) : mmapProperty.put(strKey, strValue);
		}
		if (Objects.equals(strOld, strValue)) return;
		if (!mfListSync && strKey.startsWith(PREFIX_LIST) && mmapList != null && mmapList.containsKey(strKey.substring(PREFIX_LIST.length()))) {
			loadList(strKey.substring(PREFIX_LIST.length()), mmapList.get(strKey.substring(PREFIX_LIST.length())));
		}
		getEditedMap().put(strKey, strValue);
		long l = System.currentTimeMillis();
		latestChangeTimeProperty().set(l > latestChangeTimeProperty().get() ? l : latestChangeTimeProperty().get() + 1);
		if (!isSilent()) firePropertyChange(strKey, strOld, strValue);
	}

	/**
	 * The time of the latest property change; every change makes it grow.
	 */
	public LongProperty latestChangeTimeProperty() {
		if (mpropLatestChangeTime == null) mpropLatestChangeTime = new SimpleLongProperty(this, "latest change time", 0);
		return mpropLatestChangeTime;
	}

	public static boolean isPasswordKey(String strKey) {
		return strKey != null && strKey.startsWith(PREFIX_PASSWORD);
	}

	/**
	 * Brings the properties up to date (e.g. renames keys of older versions).
	 */
	public void checkModelProperties() {
		checkModelPropertiesImpl();
	}

	protected void checkModelPropertiesImpl() {
	}

	public String getName() {
		return getModelProperty(P_NAME, "");
	}

	public void setName(String strName) {
		setModelProperty(P_NAME, strName, false);
	}

	public String getDescription() {
		return getModelProperty(P_DESCRIPTION, "");
	}

	public void setDescription(String strDescription) {
		setModelProperty(P_DESCRIPTION, strDescription, false);
	}

	/**
	 * Values kept with this instance only, never stored or sent.
	 */
	public Map<String, Object> getTempProperties() {
		if (mmapTemp == null) mmapTemp = new HashMap<>();
		return mmapTemp;
	}

	/*
	 * Lists
	 */

	/**
	 * The list kept under the key, read from its property on first use. Changes of the list are
	 * written back to the property.
	 */
	@SuppressWarnings("unchecked")
	public <T> ObservableList<T> getList(String strKey) {
		synchronized (mmapProperty) {
			if (mmapList == null) mmapList = new HashMap<>();
			ObservableList<Object> lst = mmapList.get(strKey);
			if (lst == null) {
				lst = FXCollections.observableArrayList();
				mmapList.put(strKey, lst);
				loadList(strKey, lst);
				lst.addListener((ListChangeListener<Object>) c -> {
					if (!mfListSync) storeList(strKey, true);
				});
			}
			return (ObservableList<T>) lst;
		}
	}

	public void setList(String strKey, List<?> lst) {
		getList(strKey).setAll(lst);
	}

	public void addToList(String strKey, Object item) {
		getList(strKey).add(item);
	}

	/**
	 * A new item for the list of the key; the identifier is what getListItemIdentifier gave when
	 * the list was written. By default the identifier is the item's class, or else the class that
	 * getPropertyListClass names; null when none can be made.
	 */
	protected Object createListItem(String strKey, String strIdentifier) {
		try {
			Class<?> cls = strIdentifier != null && !strIdentifier.isEmpty() ? Class.forName(strIdentifier) : getPropertyListClass(strKey);
			if (cls == null) return null;
			if (cls == String.class) return "";
			return cls.getConstructor().newInstance();
		} catch (ReflectiveOperationException | RuntimeException e) {
			log(Level.WARNING, "Could not create list item " + strIdentifier + " of list " + strKey, e);
			return null;
		}
	}

	protected String getListItemIdentifier(String strKey, Object item) {
		return item.getClass().getName();
	}

	/**
	 * The type of the items of the list of the key, when they are not known by their class.
	 */
	protected Class<?> getPropertyListClass(String strKey) {
		return null;
	}

	private void loadList(String strKey, ObservableList<Object> lst) {
		List<Object> lstItem = new ArrayList<>();
		String strXML = getModelProperty(PREFIX_LIST + strKey, "", false);
		if (!strXML.isEmpty()) {
			try {
				NodeList lstNode = StringUtil.getXMLRootElement(strXML).getElementsByTagName("item");
				for (int i = 0; i < lstNode.getLength(); i++) {
					Element elItem = (Element) lstNode.item(i);
					if (elItem.getParentNode() != elItem.getOwnerDocument().getDocumentElement()) continue;
					Object item = createListItem(strKey, elItem.getAttribute("id"));
					Element elChild = firstChildElement(elItem);
					if (item instanceof String) item = elItem.getTextContent();
					else if (item instanceof APropertyModel) ((APropertyModel) item).setXML(elChild);
					else if (item instanceof IItemWrapper && elChild != null) ((IItemWrapper) item).fromXML(elChild);
					if (item != null) lstItem.add(item);
				}
			} catch (IOException | XPathExpressionException e) {
				log(Level.WARNING, "Could not read list " + strKey, e);
			}
		}
		boolean fSync = mfListSync;
		mfListSync = true;
		try {
			lst.setAll(lstItem);
		} finally {
			mfListSync = fSync;
		}
	}

	/**
	 * Writes the list into its property; with fFire as any property, else silently.
	 */
	private void storeList(String strKey, boolean fFire) {
		ObservableList<Object> lst = mmapList.get(strKey);
		String strXML = null;
		if (!lst.isEmpty()) {
			Document doc = StringUtil.getEmptyDocument("list");
			try {
				for (Object item : new ArrayList<>(lst)) {
					Element elItem = doc.createElement("item");
					elItem.setAttribute("id", getListItemIdentifier(strKey, item));
					if (item instanceof APropertyModel) elItem.appendChild(doc.importNode(((APropertyModel) item).toXML(), true));
					else if (item instanceof IItemWrapper) elItem.appendChild(doc.importNode(((IItemWrapper) item).toXML(), true));
					else elItem.setTextContent(String.valueOf(item));
					doc.getDocumentElement().appendChild(elItem);
				}
				strXML = StringUtil.formatXML(doc.getDocumentElement());
			} catch (IOException | TransformerException e) {
				log(Level.WARNING, "Could not write list " + strKey, e);
				return;
			}
		}
		boolean fSync = mfListSync;
		mfListSync = true;
		try {
			if (fFire) setModelPropertyImpl(PREFIX_LIST + strKey, strXML, false, false);
			else synchronized (mmapProperty) {
				if (strXML == null) mmapProperty.remove(PREFIX_LIST + strKey);
				else mmapProperty.put(PREFIX_LIST + strKey, strXML);
			}
		} finally {
			mfListSync = fSync;
		}
	}

	private static Element firstChildElement(Element el) {
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) if (node instanceof Element) return (Element) node;
		return null;
	}

	/*
	 * XML
	 */

	/**
	 * The model as a "propertyModel" element of a new document. Lists are written first, so
	 * changes inside their items are included.
	 */
	public Element toXML() throws IOException {
		if (mmapList != null) for (String strKey : new ArrayList<>(mmapList.keySet())) storeList(strKey, false);
		Document doc = StringUtil.getEmptyDocument("propertyModel");
		Element elRoot = doc.getDocumentElement();
		elRoot.setAttribute("class", getClass().getName());
		for (Map.Entry<String, String> entry : getModelProperties().entrySet()) {
			Element el = doc.createElement("property");
			el.setAttribute("name", entry.getKey());
			el.setTextContent(entry.getValue());
			elRoot.appendChild(el);
		}
		return elRoot;
	}

	/**
	 * Takes over the properties of the XML: keys missing there are removed. Null changes nothing.
	 */
	public void setXML(Element elRoot) {
		if (elRoot == null) return;
		Map<String, String> map = new LinkedHashMap<>();
		for (Node node = elRoot.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && "property".equals(node.getNodeName())) map.put(((Element) node).getAttribute("name"), node.getTextContent());
		}
		for (String strKey : getModelProperties().keySet()) if (!map.containsKey(strKey)) setModelPropertyImpl(strKey, null, false, true);
		setModelProperties(map, false, false);
		xmlIsSet();
	}

	/**
	 * Called when setXML has set all properties.
	 */
	protected void xmlIsSet() {
	}

	/**
	 * A new model of the same class with the same properties.
	 */
	public <T> T createCopy() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
			NoSuchMethodException, SecurityException, IOException {
		return copy();
	}

	@SuppressWarnings("unchecked")
	private <T> T copy() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
			NoSuchMethodException, SecurityException, IOException {
		APropertyModel mod = getClass().getConstructor().newInstance();
		mod.setXML(toXML());
		return (T) mod;
	}

	/**
	 * The properties as an HTML table, passwords hidden.
	 */
	public String toHTMLString() {
		Map<String, String> map = new TreeMap<>(getModelProperties());
		for (String strKey : map.keySet()) if (isPasswordKey(strKey)) map.put(strKey, "********");
		return "<h5>" + StringUtil.htmlEscape(getClass().getSimpleName()) + "</h5>" + StringUtil.mapToHTMLTable(map);
	}

	/*
	 * Comparing and editing
	 */

	public int compare(String strKey, IComparableSetupModel<?> mod) {
		String str1 = getModelProperty(strKey, "");
		String str2 = mod instanceof APropertyModel ? ((APropertyModel) mod).getModelProperty(strKey, "") : "";
		return str1.compareTo(str2);
	}

	/**
	 * A copy to edit, the same in all its properties; null if the class can not be copied.
	 */
	public <X> X createEditableCopy() {
		try {
			X mod = copy();
			((APropertyModel) mod).resetEditedValues();
			return mod;
		} catch (ReflectiveOperationException | RuntimeException | IOException e) {
			log(Level.WARNING, "Could not copy " + getName(), e);
			return null;
		}
	}

	private Map<String, Object> getEditedMap() {
		if (mmapEdited == null) mmapEdited = new LinkedHashMap<>();
		return mmapEdited;
	}

	public Map<String, Object> getEditedValues() {
		return new LinkedHashMap<>(getEditedMap());
	}

	public void mergeEdited(IComparableSetupModel<?> mod) {
		for (Map.Entry<String, Object> entry : mod.getEditedValues().entrySet()) {
			setModelPropertyImpl(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString(), false, true);
		}
	}

	public void resetEditedValues() {
		getEditedMap().clear();
	}

	/*
	 * Events and logging
	 */

	private PropertyChangeSupport getSupport() {
		if (msupport == null) msupport = new PropertyChangeSupport(this);
		return msupport;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		getSupport().addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String strKey, PropertyChangeListener listener) {
		getSupport().addPropertyChangeListener(strKey, listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		getSupport().removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String strKey, PropertyChangeListener listener) {
		getSupport().removePropertyChangeListener(strKey, listener);
	}

	public void firePropertyChange(String strKey, Object oldValue, Object newValue) {
		getSupport().firePropertyChange(strKey, oldValue, newValue);
	}

	public boolean isSilent() {
		return mfSilent;
	}

	/**
	 * A silent model fires no property change events.
	 */
	public void setSilent(boolean fSilent) {
		mfSilent = fSilent;
	}

	/**
	 * While a temporary log is set, the model's messages are written to it instead of the log.
	 */
	public void setTempLog(StringBuffer strLog) {
		mstrTempLog = strLog;
	}

	public void log(Level level, Object... rgMessage) {
		logImpl(level, rgMessage);
	}

	protected void logImpl(Level level, Object... rgMessage) {
		if (mstrTempLog != null) {
			StringBuffer str = new StringBuffer();
			Throwable t = LogUtil.logMessages(str, rgMessage);
			mstrTempLog.append(LogUtil.wrapDiv(level, str.toString(), t));
		} else {
			LogUtil.log(level, rgMessage);
		}
	}

	/*
	 * Connection status
	 */

	public String getConnectionStatus() {
		return mstrConnectionStatus;
	}

	public String getConnectionStatusText() {
		return mstrConnectionText;
	}

	public String getConnectionStatusTooltip() {
		return mstrConnectionTooltip;
	}

	/**
	 * Fires "connectionChange" with the old and new status ID.
	 */
	public void setConnectionStatus(String strStatusID, String strText, String strTooltip) {
		String strOld = mstrConnectionStatus;
		mstrConnectionStatus = strStatusID;
		mstrConnectionText = strText;
		mstrConnectionTooltip = strTooltip;
		getSupport().firePropertyChange(new java.beans.PropertyChangeEvent(this, "connectionChange", strOld, strStatusID));
	}

	/**
	 * Checks the connection: by default that of the models this one depends on.
	 */
	public void checkConnection() {
		checkConnectionImpl();
	}

	protected void checkConnectionImpl() {
		if (mmapSubConnection != null) for (APropertyModel mod : new ArrayList<>(mmapSubConnection.keySet())) mod.checkConnection();
	}

	/**
	 * This model's connection status follows that of the given model from now on; a model not
	 * tested yet is tested (in the background).
	 */
	public void addSubConnectionStatusModel(APropertyModel mod) {
		if (mmapSubConnection == null) mmapSubConnection = new java.util.IdentityHashMap<>();
		if (mmapSubConnection.containsKey(mod)) return;
		PropertyChangeListener listener = evt -> setConnectionStatus(mod.getConnectionStatus(), mod.getConnectionStatusText(), mod.getConnectionStatusTooltip());
		mmapSubConnection.put(mod, listener);
		mod.addPropertyChangeListener("connectionChange", listener);
		setConnectionStatus(mod.getConnectionStatus(), mod.getConnectionStatusText(), mod.getConnectionStatusTooltip());
		if (mod.getConnectionStatus() == null) new Thread(mod::checkConnection, "connection test").start();
	}

	public void removeSubConnectionStatusModel(APropertyModel mod) {
		PropertyChangeListener listener = mmapSubConnection == null ? null : mmapSubConnection.remove(mod);
		if (listener != null) mod.removePropertyChangeListener("connectionChange", listener);
	}
}

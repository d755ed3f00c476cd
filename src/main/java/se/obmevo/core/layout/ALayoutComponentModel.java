package se.obmevo.core.layout;

import java.io.IOException;
import java.util.UUID;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.obmevo.core.APropertyModel;
import se.obmevo.util.StringUtil;

/**
 * Base of the layout component models. The values are model properties ("componentID",
 * "inputReferenceUID", "inputPaneUID", "dataModelVIID", "typeName", "componentHumanText" and those
 * of the subclasses); hover, selection and edit state are not stored. Layout XML:
 * {@code <layout-component layout-type-id="..."><propertyModel .../>(subclass elements)</layout-component>}.
 */
public abstract class ALayoutComponentModel extends APropertyModel implements ILayoutComponentModel {
	private static final long serialVersionUID = 1L;

	public static final String P_COMPONENT_ID = "componentID";
	public static final String P_INPUT_REFERENCE_UID = "inputReferenceUID";
	public static final String P_INPUT_PANE_UID = "inputPaneUID";
	public static final String P_DATA_MODEL_VIID = "dataModelVIID";
	public static final String P_TYPE_NAME = "typeName";
	public static final String P_HUMAN_TEXT = "componentHumanText";

	private transient ILayoutContainerModel mparent;
	private transient ILayoutComponent<?> mcmp;
	private transient boolean mfEditState;
	private transient boolean mfHoverState;
	private transient boolean mfSelectedState;

	public ALayoutComponentModel() {
		setModelProperty(P_COMPONENT_ID, UUID.randomUUID().toString(), false);
		updateTypeName();
	}

	/** Adds values kept outside the model properties to the layout XML; none here. */
	protected void getLayoutXMLImpl(Element elRoot) throws IOException {
	}

	/** Reads values kept outside the model properties from the layout XML; none here. */
	protected void setLayoutXMLImpl(Element elRoot) throws XPathExpressionException, IllegalArgumentException {
	}

	/** Sets the (localized) type name, which is also the text shown for the component. */
	protected void updateTypeName() {
		String strName = createDefaultTypeName();
		setModelProperty(P_TYPE_NAME, strName, false);
		setModelProperty(P_HUMAN_TEXT, strName, false);
	}

	/** A copy with the same values (and ID) made through the layout XML. */
	@Override
	public ILayoutComponentModel copyLayoutModel() {
		try {
			ILayoutComponentModel mod = getClass().getConstructor().newInstance();
			mod.setLayoutXML(getLayoutXML());
			return mod;
		} catch (ReflectiveOperationException | XPathExpressionException | IOException e) {
			throw new IllegalArgumentException("Could not copy layout model " + getClass().getName(), e);
		}
	}

	@Override
	public String getComponentID() {
		return getModelProperty(P_COMPONENT_ID, "");
	}

	@Override
	public String getDataModelVIID() {
		return getModelProperty(P_DATA_MODEL_VIID, "");
	}

	@Override
	public String getInputPaneUID() {
		return getModelProperty(P_INPUT_PANE_UID, "");
	}

	@Override
	public String getInputReferenceUID() {
		return getModelProperty(P_INPUT_REFERENCE_UID, "");
	}

	@Override
	public ILayoutComponent<?> getLayoutComponent() {
		return mcmp;
	}

	@Override
	public ILayoutContainerModel getLayoutParent() {
		return mparent;
	}

	@Override
	public Element getLayoutXML() throws IOException {
		Document doc = StringUtil.getEmptyDocument("layout-component");
		Element elRoot = doc.getDocumentElement();
		elRoot.setAttribute("layout-type-id", getLayoutTypeID());
		elRoot.appendChild(doc.importNode(toXML(), true));
		getLayoutXMLImpl(elRoot);
		return elRoot;
	}

	/** Set for the model or any container it is in. */
	@Override
	public boolean isEditState() {
		return mfEditState || (mparent != null && mparent.isEditState());
	}

	@Override
	public boolean isHoverState() {
		return mfHoverState;
	}

	@Override
	public boolean isSelectedState() {
		return mfSelectedState;
	}

	@Override
	public void setComponentID(String strID) {
		setModelProperty(P_COMPONENT_ID, strID, false);
	}

	@Override
	public void setDataModelVIID(String strVIID) {
		setModelProperty(P_DATA_MODEL_VIID, strVIID, false);
	}

	@Override
	public void setEditState(boolean fEdit) {
		boolean fOld = mfEditState;
		mfEditState = fEdit;
		firePropertyChange("editState", fOld, fEdit);
	}

	/** Tells "hoverState" with "true" or "false". */
	@Override
	public void setHoverState(boolean fHover) {
		boolean fOld = mfHoverState;
		mfHoverState = fHover;
		firePropertyChange("hoverState", String.valueOf(fOld), String.valueOf(fHover));
	}

	@Override
	public void setInputPaneUID(String strUID) {
		setModelProperty(P_INPUT_PANE_UID, strUID, false);
	}

	@Override
	public void setInputReferenceUID(String strUID) {
		setModelProperty(P_INPUT_REFERENCE_UID, strUID, false);
	}

	@Override
	public void setLayoutComponent(ILayoutComponent<?> cmp) {
		mcmp = cmp;
	}

	@Override
	public void setLayoutParent(ILayoutContainerModel parent) {
		mparent = parent;
	}

	/** Takes over the values of layout XML as getLayoutXML writes it. */
	@Override
	public void setLayoutXML(Element elRoot) throws InstantiationException, IllegalAccessException, NoSuchMethodException, XPathExpressionException, IOException {
		for (Node node = elRoot.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && "propertyModel".equals(node.getNodeName())) {
				setXML((Element) node);
				break;
			}
		}
		updateTypeName();
		setLayoutXMLImpl(elRoot);
	}

	/** Selecting a component makes it the top container's current selection. */
	@Override
	public void setSelectedState(boolean fSelected) {
		setSelectedStateImpl(fSelected);
		if (fSelected) {
			ILayoutComponentModel modTop = this;
			while (modTop.getLayoutParent() != null)
				modTop = modTop.getLayoutParent();
			if (modTop instanceof ILayoutContainerModel)
				((ILayoutContainerModel) modTop).setCurrentSelection(this);
		}
	}

	void setSelectedStateImpl(boolean fSelected) {
		boolean fOld = mfSelectedState;
		mfSelectedState = fSelected;
		firePropertyChange("selectedState", String.valueOf(fOld), String.valueOf(fSelected));
	}
}

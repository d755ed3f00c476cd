package se.obmevo.core.layout;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;

import se.obmevo.core.IPropertyModel;

/**
 * Model of a component of a layout (an import wizard page): its type, ID, the input it stands for
 * and its place in the layout tree. It is written to and read from layout XML.
 */
public interface ILayoutComponentModel extends IPropertyModel {
	public ILayoutComponentModel copyLayoutModel();

	public String createDefaultTypeName();

	public String getComponentID();

	public String getDataModelVIID();

	public String getInputPaneUID();

	public String getInputReferenceUID();

	public ILayoutComponent<?> getLayoutComponent();

	public ILayoutContainerModel getLayoutParent();

	public String getLayoutTypeID();

	public Element getLayoutXML() throws IOException;

	public boolean isEditState();

	public boolean isHoverState();

	public boolean isSelectedState();

	public void setComponentID(String strID);

	public void setDataModelVIID(String strVIID);

	public void setEditState(boolean fEdit);

	public void setHoverState(boolean fHover);

	public void setInputPaneUID(String strUID);

	public void setInputReferenceUID(String strUID);

	public void setLayoutComponent(ILayoutComponent<?> cmp);

	public void setLayoutParent(ILayoutContainerModel parent);

	public void setLayoutXML(Element elRoot) throws InstantiationException, IllegalAccessException, NoSuchMethodException, XPathExpressionException, IOException;

	public void setSelectedState(boolean fSelected);
}

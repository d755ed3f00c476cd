/*
 * Gives layout containers a child list whose listener keeps each child's parent link in step with
 * the list, so every change to it, including the setAll in setLayoutXML, also sets or clears
 * parents. The list is built lazily by getLayoutChildren, because the field is transient and is
 * null after deserialization, and subclasses fill it through childrenCreated. XML is written and
 * read by recursing through the children. Only the root of the tree holds the selection, and other
 * containers reach it by walking getLayoutParent.
 */
package se.obmevo.core.layout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A layout component model that holds others; its layout XML holds theirs in a
 * {@code <layout-children>} element, read back through the layout delegate.
 */
public abstract class ALayoutContainerModel extends ALayoutComponentModel implements ILayoutContainerModel {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is null after deserialization; it is read and created only in
	 * getLayoutChildren, which code should go through.
	 */
	private transient ObservableList<ILayoutComponentModel> mlstChildren;
	/**
	 * Read and written only while this container has no parent; containers with a parent forward
	 * instead.
	 */
	private transient ILayoutComponentModel mmodCurrentSelection;

	/** Called once when the child list is made (also after deserialization), e.g. to fill it. */
	protected void childrenCreated(ObservableList<ILayoutComponentModel> lstChildren) {
	}

	@Override
	public ObservableList<ILayoutComponentModel> getLayoutChildren() {
		if (mlstChildren == null) {
			mlstChildren = FXCollections.observableArrayList();
			mlstChildren.addListener((ListChangeListener<ILayoutComponentModel>) (c) -> {
				while (c.next()) {
					if (c.wasRemoved()) {
						// Copied so the list sent with the event does not depend on the change
						// object after the callback.
						List<ILayoutComponentModel> lst = new ArrayList<>(c.getRemoved());
						for (ILayoutComponentModel mod : lst) {
							// Cleared only if the parent still points here: a model first added to
							// container B and then removed here keeps B as its parent.
							if (mod.getLayoutParent() == this)
								mod.setLayoutParent(null);
						}
						// Fired after the parent links are cleared, so listeners see the children
						// already detached.
						firePropertyChange("childrenRemoved", null, lst);
					}
					if (c.wasAdded()) {
						// In a replace, such as setAll, the removed part is handled before the
						// added part, so a model in both the old and the new list is detached and
						// then attached again to this container.
						List<ILayoutComponentModel> lst = new ArrayList<>(c.getAddedSubList());
						for (ILayoutComponentModel mod : lst)
							mod.setLayoutParent(this);
						firePropertyChange("childrenAdded", null, lst);
					}
				}
			});
			// Runs after the listener is attached, so children added here get their parent set and
			// fire childrenAdded; the field is already assigned, so a subclass calling
			// getLayoutChildren from here gets this same list and does not recurse.
			childrenCreated(mlstChildren);
		}
		return mlstChildren;
	}

	@Override
	public Element getLayoutXML() throws IOException {
		Element elRoot = super.getLayoutXML();
		// Each child's XML may belong to another document, so it is deep-imported into this root's
		// document, because DOM will not append a node from a different document.
		Element elChildren = elRoot.getOwnerDocument().createElement("layout-children");
		for (ILayoutComponentModel mod : getLayoutChildren())
			elChildren.appendChild(elRoot.getOwnerDocument().importNode(mod.getLayoutXML(), true));
		elRoot.appendChild(elChildren);
		return elRoot;
	}

	/** True when a component other than a container is somewhere inside. */
	@Override
	public boolean hasContent() {
		// Example: a grid whose cells are all empty containers gives false, while one cell holding
		// a label gives true.
		for (ILayoutComponentModel mod : getLayoutChildren()) {
			if (!(mod instanceof ILayoutContainerModel) || ((ILayoutContainerModel) mod).hasContent())
				return true;
		}
		return false;
	}

	@Override
	public void removeComponentWithID(String strComponentID) {
		// Matches are collected and removed after the loop, since removing from the list while
		// iterating it breaks the iteration; a matching container is removed whole, and nothing
		// inside it is searched.
		List<ILayoutComponentModel> lstRemove = new ArrayList<>();
		for (ILayoutComponentModel mod : getLayoutChildren()) {
			if (mod.getComponentID().equals(strComponentID))
				lstRemove.add(mod);
			else if (mod instanceof ILayoutContainerModel)
				((ILayoutContainerModel) mod).removeComponentWithID(strComponentID);
		}
		// Goes through the list listener, so the removed models lose their parent link.
		getLayoutChildren().removeAll(lstRemove);
	}

	/**
	 * The top container keeps the selection (telling "currentSelection"); others hand it up.
	 */
	@Override
	public void setCurrentSelection(ILayoutComponentModel mod) {
		// Every container with a parent forwards the call, so a call from any depth ends at the
		// root.
		if (getLayoutParent() != null) {
			getLayoutParent().setCurrentSelection(mod);
			return;
		}
		ILayoutComponentModel modOld = mmodCurrentSelection;
		// The same model again changes nothing and fires nothing.
		if (modOld == mod)
			return;
		mmodCurrentSelection = mod;
		// The old model is deselected before the new one is selected; null, or a model that does
		// not extend ALayoutComponentModel, gets no state change.
		if (modOld instanceof ALayoutComponentModel)
			((ALayoutComponentModel) modOld).setSelectedStateImpl(false);
		if (mod instanceof ALayoutComponentModel && !mod.isSelectedState())
			((ALayoutComponentModel) mod).setSelectedStateImpl(true);
		firePropertyChange("currentSelection", modOld, mod);
	}

	@Override
	public void setLayoutXML(Element elRoot) throws InstantiationException, IllegalAccessException, NoSuchMethodException, XPathExpressionException, IOException {
		// The superclass reads this model's own values first, and the children are rebuilt
		// afterwards.
		super.setLayoutXML(elRoot);
		List<ILayoutComponentModel> lst = new ArrayList<>();
		// Every layout-children element directly under the root is read, so several of them are
		// merged in order; deeper ones belong to the children.
		for (Node node = elRoot.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element) || !"layout-children".equals(node.getNodeName()))
				continue;
			for (Node nodeChild = node.getFirstChild(); nodeChild != null; nodeChild = nodeChild.getNextSibling()) {
				if (nodeChild instanceof Element) {
					// Reads the delegate held by LayoutUtil, which must be set before this runs; a
					// null result is skipped.
					ILayoutComponentModel mod = LayoutUtil.getLayoutUtilDelegate().formatLayoutComponent((Element) nodeChild);
					if (mod != null)
						lst.add(mod);
				}
			}
		}
		// Replaces all current children in one change; for a grid, the default cells made in
		// childrenCreated are replaced by the cells that were read.
		getLayoutChildren().setAll(lst);
	}
}

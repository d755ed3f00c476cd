/*
 * A tree item that mirrors a layout model hierarchy. When its value is a container model, it
 * creates one child tree item per layout child, recursing through the constructor, and keeps those
 * children in step with the container's "childrenAdded" and "childrenRemoved" events. The value
 * listener moves both listeners from the old container to the new one, removing the old
 * container's children before adding the new one's. After each add or remove the item is expanded
 * exactly when it has children.
 */
package se.obmevo.corbit.client;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.TreeItem;

import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.core.layout.ILayoutContainerModel;

public class LayoutComponentTreeItem extends TreeItem<ILayoutComponentModel> {
	private PropertyChangeListener mlistenerChildrenAdded;
	private PropertyChangeListener mlistenerChildrenRemoved;

	public LayoutComponentTreeItem(ILayoutComponentModel value) {
		super();

		// The listener is registered before setValue so that the initial value also passes through
		// it and the subtree is built during construction.
		valueProperty().addListener((ObservableValue<? extends ILayoutComponentModel> o, ILayoutComponentModel oldV, ILayoutComponentModel newV) -> {
			if ((oldV != null) && (oldV instanceof ILayoutContainerModel)) {
				((ILayoutContainerModel) oldV).removePropertyChangeListener("childrenAdded", getListenerChildrenAdded());
				((ILayoutContainerModel) oldV).removePropertyChangeListener("childrenRemoved", getListenerChildrenRemoved());

				// The old container's current children are removed by equality with each tree
				// item's value.
				childrenRemoved(((ILayoutContainerModel) oldV).getLayoutChildren());
			}

			if ((newV != null) && (newV instanceof ILayoutContainerModel)) {
				((ILayoutContainerModel) newV).addPropertyChangeListener("childrenAdded", getListenerChildrenAdded());
				((ILayoutContainerModel) newV).addPropertyChangeListener("childrenRemoved", getListenerChildrenRemoved());

				childrenAdded(((ILayoutContainerModel) newV).getLayoutChildren());
			}
		});

		setValue(value);
	}

	private void childrenAdded(List<? extends ILayoutComponentModel> lstChildren) {
		for (ILayoutComponentModel child : lstChildren) {
			// Each new item runs this same constructor, so a whole branch below the child is built
			// by this one call.
			getChildren().add(new LayoutComponentTreeItem(child));
		}

		setExpanded(getChildren().size() > 0);
	}

	private void childrenRemoved(List<? extends ILayoutComponentModel> lstChildren) {
		for (ILayoutComponentModel childRemoved : lstChildren) {
			for (TreeItem<ILayoutComponentModel> child : getChildren()) {
				// Only the first tree item whose value equals the removed model is removed. The
				// loop breaks right after the removal, so the modified list is not iterated
				// further; for example, removing models A and B drops one item for A and one for
				// B.
				if (child.getValue().equals(childRemoved)) {
					getChildren().remove(child);

					break;
				}
			}
		}

		setExpanded(getChildren().size() > 0);
	}

	private PropertyChangeListener getListenerChildrenAdded() {
		if (mlistenerChildrenAdded == null) {
			mlistenerChildrenAdded = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// The event's new value is taken as the list of models to add; the removal
					// listener reads its list the same way.
					childrenAdded((List<? extends ILayoutComponentModel>)evt.getNewValue());
				}
			};
		}

		return (mlistenerChildrenAdded);
	}

	private PropertyChangeListener getListenerChildrenRemoved() {
		if (mlistenerChildrenRemoved == null) {
			mlistenerChildrenRemoved = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					childrenRemoved((List<? extends ILayoutComponentModel>)evt.getNewValue());
				}
			};
		}

		return (mlistenerChildrenRemoved);
	}
}

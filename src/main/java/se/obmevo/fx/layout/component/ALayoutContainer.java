/*
 * Keeps a pane in step with a container model's children. Setting a model moves the old children's
 * components out of the pane and the new ones in, and listeners on "childrenAdded" and
 * "childrenRemoved" then follow later changes. Each child model becomes a component through
 * createChildComponent and enters the pane through placeChild, and subclasses may override both.
 * getNode makes the pane once, on first use.
 */
package se.obmevo.fx.layout.component;

import java.beans.PropertyChangeListener;
import java.util.List;

import javafx.scene.layout.Pane;

import se.obmevo.core.layout.ILayoutComponent;
import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.core.layout.ILayoutContainerModel;
import se.obmevo.core.layout.LayoutUtil;

/**
 * A layout component holding the components of its model's children in its pane; it follows the
 * model's "childrenAdded" and "childrenRemoved".
 */
public abstract class ALayoutContainer<T extends ILayoutContainerModel> extends ALayoutComponent<T> {
	private Pane mpnl;
	/**
	 * Set once createNode has run, so a null pane is remembered as well and createNode is never
	 * called a second time.
	 */
	private boolean mfNodeCreated;
	private PropertyChangeListener mlistenerAdded;
	private PropertyChangeListener mlistenerRemoved;

	public ALayoutContainer(T mod) {
		super(mod);
	}

	/** The pane of the children; null for none. */
	protected abstract Pane createNode();

	/** The component that shows a child model. */
	protected ALayoutComponent<? extends ILayoutComponentModel> createChildComponent(ILayoutComponentModel mod) {
		// Reuses the component the model already has, else asks the layout delegate for one; a
		// result that is not an ALayoutComponent yields null, which childrenAdded skips.
		ILayoutComponent<?> cmp = mod.getLayoutComponent() != null ? mod.getLayoutComponent() : LayoutUtil.getLayoutUtilDelegate().createComponentForModel(mod);
		return cmp instanceof ALayoutComponent ? (ALayoutComponent<?>) cmp : null;
	}

	@Override
	public Pane getNode() {
		if (!mfNodeCreated) {
			mfNodeCreated = true;
			mpnl = createNode();
		}
		return mpnl;
	}

	/** Puts a child's component into the pane. */
	protected void placeChild(ALayoutComponent<? extends ILayoutComponentModel> cmp) {
		getNode().getChildren().add(cmp);
	}

	@SuppressWarnings("unchecked")
	private void childrenAdded(Object value) {
		if (getNode() == null)
			return;
		for (ILayoutComponentModel mod : (List<ILayoutComponentModel>) value) {
			ALayoutComponent<? extends ILayoutComponentModel> cmp = createChildComponent(mod);
			// A component already in this pane is not added again, since JavaFX rejects a
			// duplicate child.
			if (cmp != null && cmp.getParent() != getNode())
				placeChild(cmp);
		}
	}

	@SuppressWarnings("unchecked")
	private void childrenRemoved(Object value) {
		if (getNode() == null)
			return;
		for (ILayoutComponentModel mod : (List<ILayoutComponentModel>) value)
			getNode().getChildren().remove(mod.getLayoutComponent());
	}

	@Override
	protected void layoutModelChanged(T oldV, T newV) {
		// Made on the first call and kept, so the very same listener instances can later be
		// removed from the old model.
		if (mlistenerAdded == null) {
			mlistenerAdded = (evt) -> childrenAdded(evt.getNewValue());
			mlistenerRemoved = (evt) -> childrenRemoved(evt.getNewValue());
		}
		if (oldV != null) {
			oldV.removePropertyChangeListener("childrenAdded", mlistenerAdded);
			oldV.removePropertyChangeListener("childrenRemoved", mlistenerRemoved);
			// The old model's children leave the pane before the new model's children are added.
			childrenRemoved(oldV.getLayoutChildren());
		}
		super.layoutModelChanged(oldV, newV);
		if (newV != null) {
			// made (and filled) before listening, so no child is placed twice
			newV.getLayoutChildren();
			newV.addPropertyChangeListener("childrenAdded", mlistenerAdded);
			newV.addPropertyChangeListener("childrenRemoved", mlistenerRemoved);
			childrenAdded(newV.getLayoutChildren());
		}
	}
}

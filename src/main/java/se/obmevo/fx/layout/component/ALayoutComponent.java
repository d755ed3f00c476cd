package se.obmevo.fx.layout.component;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.input.DataFormat;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;

import javax.xml.xpath.XPathExpressionException;

import se.obmevo.core.layout.ILayoutComponent;
import se.obmevo.core.layout.ILayoutComponentModel;

/**
 * The node of a layout component model. It shows the model's values and, outside the edit state,
 * writes the user's input back; in the edit state its input is inert and a click selects it.
 */
public abstract class ALayoutComponent<T extends ILayoutComponentModel> extends StackPane implements ILayoutComponent<T> {
	/** Drag and drop format of a layout component model. */
	public static final DataFormat DATAFORMAT_LAYOUT_COMPONENT = new DataFormat("application/x-layout-component-model");
	private static final PseudoClass PSEUDO_CLASS_HOVER = PseudoClass.getPseudoClass("layout-hover");
	private static final PseudoClass PSEUDO_CLASS_SELECTED = PseudoClass.getPseudoClass("layout-selected");
	private static final PseudoClass PSEUDO_CLASS_EDIT = PseudoClass.getPseudoClass("layout-edit");

	private T mmod;
	private final PropertyChangeListener mlistenerModel = (evt) -> updateNodeFromModel();

	public ALayoutComponent(T mod) {
		getStyleClass().add("layout-component");
		addEventHandler(MouseEvent.MOUSE_ENTERED, (e) -> {
			if (getLayoutModel() != null)
				getLayoutModel().setHoverState(true);
		});
		addEventHandler(MouseEvent.MOUSE_EXITED, (e) -> {
			if (getLayoutModel() != null)
				getLayoutModel().setHoverState(false);
		});
		addEventHandler(MouseEvent.MOUSE_CLICKED, (e) -> {
			if (getLayoutModel() != null && getLayoutModel().isEditState()) {
				getLayoutModel().setSelectedState(true);
				e.consume();
			}
		});
		setLayoutModel(mod);
		Node node = getNode();
		if (node != null)
			getChildren().add(node);
		updateNodeFromModel();
	}

	/** The node showing the model (null for none). */
	public abstract Node getNode();

	@Override
	public abstract Object getSetupPane();

	/** A component of the same class with a copy of the model (with its own component ID). */
	@SuppressWarnings("unchecked")
	public ALayoutComponent<T> copyLayoutComponent()
			throws InstantiationException, IllegalAccessException, XPathExpressionException, IOException, NoSuchMethodException, InvocationTargetException {
		T mod = null;
		if (getLayoutModel() != null) {
			mod = (T) getLayoutModel().copyLayoutModel();
			mod.setComponentID(UUID.randomUUID().toString());
		}
		for (Constructor<?> ctor : getClass().getConstructors()) {
			if (mod != null && ctor.getParameterCount() == 1 && ctor.getParameterTypes()[0].isInstance(mod))
				return (ALayoutComponent<T>) ctor.newInstance(mod);
		}
		return (ALayoutComponent<T>) getClass().getConstructor().newInstance();
	}

	@Override
	public T getLayoutModel() {
		return mmod;
	}

	@Override
	public String getLayoutTypeID() {
		return getLayoutModel() == null ? null : getLayoutModel().getLayoutTypeID();
	}

	/** The old model no longer, the new one now tells this component its changes. */
	protected void layoutModelChanged(T oldV, T newV) {
		if (oldV != null) {
			oldV.removePropertyChangeListener(mlistenerModel);
			if (oldV.getLayoutComponent() == this)
				oldV.setLayoutComponent(null);
		}
		if (newV != null) {
			newV.setLayoutComponent(this);
			newV.addPropertyChangeListener(mlistenerModel);
		}
	}

	public void setLayoutModel(T mod) {
		T modOld = mmod;
		mmod = mod;
		layoutModelChanged(modOld, mod);
		updateNodeFromModel();
	}

	/** Shows the model's values; subclasses add their own (calling this). */
	protected void updateNodeFromModel() {
		T mod = getLayoutModel();
		pseudoClassStateChanged(PSEUDO_CLASS_HOVER, mod != null && mod.isHoverState());
		pseudoClassStateChanged(PSEUDO_CLASS_SELECTED, mod != null && mod.isSelectedState());
		pseudoClassStateChanged(PSEUDO_CLASS_EDIT, mod != null && mod.isEditState());
	}
}

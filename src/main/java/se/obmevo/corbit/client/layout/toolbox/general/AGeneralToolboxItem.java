package se.obmevo.corbit.client.layout.toolbox.general;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.layout.toolbox.AToolboxItem;
import se.obmevo.corbit.client.workflow.LayoutComponentType;
import se.obmevo.core.layout.ILayoutComponentModel;

/**
 * Implements a general graphical toolbox item
 */
public abstract class AGeneralToolboxItem extends AToolboxItem {

	/**
	 * Constructor
	 */
	public AGeneralToolboxItem() {
		super();
		// Called from the constructor, so a subclass's getLayoutComponentType runs before that
		// subclass's own fields are initialised and must not depend on them.
		CorbitClientUtil.bind(this.textProperty(), this.getLayoutComponentType().getComponent().getLayoutModel(), "typeName", "");
	}

	/**
	 * Creates a new layout component model
	 */
	@Override
	protected ILayoutComponentModel createLayoutComponentModel() {
		try {
			// Returns null instead of throwing when the copy fails with either exception, so
			// callers must handle a null model.
			return this.getLayoutComponentType().getComponent().getLayoutModel().copyLayoutModel();
		} catch (IllegalArgumentException eExp) {
			eExp.printStackTrace();
			return null;
		} catch (SecurityException eExp) {
			eExp.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the type of layout component of this toolbox item
	 * 
	 * @return the layout component type
	 */
	protected abstract LayoutComponentType getLayoutComponentType();
}

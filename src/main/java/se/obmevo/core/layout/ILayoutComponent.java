package se.obmevo.core.layout;

/**
 * The user interface of a layout component model.
 */
public interface ILayoutComponent<T extends ILayoutComponentModel> {
	public T getLayoutModel();

	public String getLayoutTypeID();

	/** The pane to set the component up with (a node); null for none. */
	public Object getSetupPane();
}

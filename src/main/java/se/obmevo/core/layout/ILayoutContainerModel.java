package se.obmevo.core.layout;

import javafx.collections.ObservableList;

/**
 * A layout component model holding other ones. Changes of the children are told as
 * "childrenAdded" and "childrenRemoved" events (the list as new value); the top container tells
 * each change of the selected component as "currentSelection".
 */
public interface ILayoutContainerModel extends ILayoutComponentModel {
	public ObservableList<ILayoutComponentModel> getLayoutChildren();

	public boolean hasContent();

	public void removeComponentWithID(String strComponentID);

	public void setCurrentSelection(ILayoutComponentModel mod);
}

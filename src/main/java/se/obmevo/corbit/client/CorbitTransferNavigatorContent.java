/*
 * The content contract for transfer navigator views. It covers creating a default model for a type
 * ID, exposing the items and their live count, and highlighting one model.
 */
package se.obmevo.corbit.client;

import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.collections.ObservableList;

import se.obmevo.core.AVersionModel;
import se.obmevo.core.IComparableSetupModel;
import se.obmevo.fx.NavigatorContent;

public interface CorbitTransferNavigatorContent extends NavigatorContent {
	
	public AVersionModel createDefaultModel (String strTypeID);
	
	public ObservableList<?> getItems ();
	
	public void highlightItem (AVersionModel mod);
	
	public ReadOnlyIntegerProperty itemCountProperty ();
}

/*
 * A context menu drawn by WCContextMenuSkin that carries two properties: a filter text, which
 * stays null until set, and a flag for showing the filter, which is false by default. Both
 * properties are created on first access.
 */
package se.obmevo.corbit.client;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Skin;

public class WCContextMenu extends ContextMenu
{
	@Override
	protected Skin<?> createDefaultSkin()
	{
		return (new WCContextMenuSkin(this));
	}
	
	public StringProperty filterTextProperty()
	{
		if (mpropFilterText == null)
			mpropFilterText = new SimpleStringProperty(this, "filter text");
		
		return (mpropFilterText);
	}
	
	public BooleanProperty showFilterProperty()
	{
		if (mpropShowSearch == null)
			mpropShowSearch = new SimpleBooleanProperty(this, "show search", false);
		
		return (mpropShowSearch);
	}
	
	private BooleanProperty mpropShowSearch;
	private StringProperty mpropFilterText;
}

package se.obmevo.corbit.client;

import javafx.scene.control.MenuItem;
import javafx.scene.control.skin.ContextMenuSkin;

/**
 * The standard context menu skin; while the menu's filter text is set, only the items whose text
 * holds it (case-insensitive) are shown.
 */
public class WCContextMenuSkin extends ContextMenuSkin
{
	public WCContextMenuSkin(WCContextMenu menu)
	{
		super(menu);
		menu.filterTextProperty().addListener((o, oldV, newV) -> {
			String strFilter = newV == null ? "" : newV.toLowerCase();
			for (MenuItem item : menu.getItems())
			{
				item.setVisible(strFilter.isEmpty() || (item.getText() != null && item.getText().toLowerCase().contains(strFilter)));
			}
		});
	}
}

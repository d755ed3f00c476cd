/*
 * Combo box of system backups whose cells show the backup date as a styled label graphic, followed
 * by the backup time as text.
 */
package se.obmevo.corbit.client;

import javafx.scene.control.Label;

import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class SystemBackupComboBox extends BComboBox<SystemBackupItem>
{
	public SystemBackupComboBox()
	{
		this.setPromptText(TextUtil.get("prompt-selectSystemBackup"));
	}
	
	@Override
	protected void updateItemImpl(BListCell<SystemBackupItem> cell, SystemBackupItem item, boolean empty)
	{
		super.updateItemImpl(cell, item, empty);
		
		if (!empty)
		{
			String strText = "";
			
			cell.setGraphicTextGap(21);
			Label lbl = new Label();
			lbl.getStyleClass().add("label-value");
			lbl.setText(item.getDate());
			cell.setGraphic(lbl);
			strText = item.getTime();
			// Dots in the time become colons, so "14.05.30" displays as "14:05:30".
			strText = strText.replaceAll("\\.", ":");
			cell.setText(strText);
		}
		else
		{
			cell.setGraphic(null);
			// Empty cells, such as the button cell with nothing selected, show the prompt text
			// instead.
			cell.setText(this.getPromptText());
		}
	}
}

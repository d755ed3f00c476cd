/*
 * Offers every CorbitUserRole value in a combo box and shows each role through a localized text
 * looked up per constant.
 */
package se.obmevo.corbit.client;

import se.obmevo.corbit.common.CorbitUserRole;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class CorbitUserRoleComboBox extends BComboBox<CorbitUserRole>
{
	
	public CorbitUserRoleComboBox()
	{
		this.getStyleClass().add("user-role-combo");
		this.setPromptText(TextUtil.get("prompt-selectUserRole"));
		this.cellLeftProperty().set(TextUtil.get("userRole"));
		
		// Items follow the enum's declaration order, so a new constant adds an entry here without
		// further code.
		for(CorbitUserRole role : CorbitUserRole.values())
			this.getItems().add(role);
	}
	
	
	@Override
	protected void updateItemImpl(final BListCell<CorbitUserRole> cCell, final CorbitUserRole item, final boolean bEmpty)
	{
		if(cCell.getLabel() != null)
			cCell.setGraphic(cCell.getLabel());
		
		// Only ADMIN and READ get a text; any other constant leaves the cell text as it was.
		if(item != null)
			switch(item)
			{
				case ADMIN:
					cCell.setText(TextUtil.get("userRole-admin"));
					break;
				
				case READ:
					cCell.setText(TextUtil.get("userRole-read"));
					break;
			}
	}
}

/*
 * Combo box offering the IPTC edit options replace, append and precede, in that order. Each option
 * is shown by its human name from the client utility, and the box has a localized label and
 * prompt.
 */
package se.obmevo.corbit.client;

import se.obmevo.corbit.common.IPTCEditOption;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class IPTCEditOptionComboBox extends BComboBox<IPTCEditOption>
{

	public IPTCEditOptionComboBox()
	{
		super();
		
		getItems().add(IPTCEditOption.REPLACE);
		getItems().add(IPTCEditOption.APPEND);
		getItems().add(IPTCEditOption.PRECEDE);
		
		cellLeftProperty().set(TextUtil.get("IPTCEditOption"));
		setPromptText(TextUtil.get("prompt-IPTCEditOption"));
	}
	
	@Override
	protected void updateItemImpl(BListCell<IPTCEditOption> cell, IPTCEditOption item, boolean empty)
	{
		super.updateItemImpl(cell, item, empty);
		
		if(!empty)
		{
			cell.setText(CorbitClientUtil.getHumanName(item));	
		}
	}
}

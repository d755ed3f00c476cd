/*
 * Combo box for picking an IPTC field from the custom IPTC manager's list, showing each entry by
 * its human name. It reads and sets the selection by numeric field, and -1 means nothing is
 * selected.
 */
package se.obmevo.corbit.client;

import se.obmevo.corbit.common.IPTCModel;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class IPTCComboBox extends BComboBox<IPTCModel>
{

	public IPTCComboBox()
	{
		super();
		
		getStyleClass().add("iptc");
		
		cellLeftProperty().set(TextUtil.get("IPTC"));
		setPromptText(TextUtil.get("prompt-IPTC"));
		setItems(CorbitClientUtil.getCustomIPTCManager().allIPTC());
	}
	
	public String getHumanValue()
	{
		return CorbitClientUtil.getHumanName(getValue());
	}
	
	public int getSelectedField()
	{
		return getValue() == null ? -1 : getValue().getField();
	}
	
	public void setField(int iField)
	{
		for(IPTCModel iptc : getItems())
		{
			// The first item with that field is chosen; if none matches, the current value is
			// kept.
			if(iptc.getField() == iField)
			{
				setValue(iptc);
				break;
			}
		}
	}

	@Override
	protected void updateItemImpl(BListCell<IPTCModel> cell, IPTCModel item, boolean empty)
	{
		super.updateItemImpl(cell, item, empty);
		
		if(!empty)
		{
			cell.setText(CorbitClientUtil.getHumanName(item));	
		}
	}
}

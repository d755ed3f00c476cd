/*
 * A combo box of portfolio field definitions that shows each entry by its name and lets callers
 * select one by name.
 */
package se.obmevo.corbit.client.portfolio;

import se.obmevo.corbit.common.portfolio.PortfolioFieldDefModel;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class PortfolioFieldDefComboBox extends BComboBox<PortfolioFieldDefModel>
{
	public PortfolioFieldDefComboBox()
	{
		cellLeftProperty().set(TextUtil.get("field"));
		setPromptText(TextUtil.get("prompt-selectField"));
	}

	/**
	 * Selects the first item whose name equals the given string exactly; when none matches, the
	 * current value is left unchanged.
	 */
	public void setFieldName(String strFieldName)
	{
		for (PortfolioFieldDefModel item : getItems())
		{
			if (item.getName().equals(strFieldName))
			{
				setValue(item);
				break;
			}
		}
	}

	@Override protected void updateItemImpl(BListCell<PortfolioFieldDefModel> cell, PortfolioFieldDefModel item, boolean empty)
	{
		super.updateItemImpl(cell, item, empty);
		// Empty cells are left to the base class handling; filled ones show the model's name.
		if (!empty)
		{
			String strText = "";
			strText = item.getName();
			cell.setText(strText);
		}
	}
}

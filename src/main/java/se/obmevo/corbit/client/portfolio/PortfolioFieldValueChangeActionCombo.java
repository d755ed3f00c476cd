/*
 * A combo box offering the portfolio field value change actions except NONE, with each entry shown
 * by the readable name CorbitClientUtil gives it.
 */
package se.obmevo.corbit.client.portfolio;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.portfolio.PortfolioFieldValueChangeAction;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class PortfolioFieldValueChangeActionCombo extends BComboBox<PortfolioFieldValueChangeAction>
{
	public PortfolioFieldValueChangeActionCombo()
	{
		cellLeftProperty().set(TextUtil.get("action"));
		setPromptText(TextUtil.get("prompt-selectAction"));
		// Items are filled from values(), so the list follows the enum's declaration order.
		getItems().addAll(PortfolioFieldValueChangeAction.values());
		// Do not allow "None"
		getItems().remove(PortfolioFieldValueChangeAction.NONE);
	}

	@Override protected void updateItemImpl(BListCell<PortfolioFieldValueChangeAction> cell, PortfolioFieldValueChangeAction item,
			boolean empty)
	{
		super.updateItemImpl(cell, item, empty);
		if (!empty)
		{
			String strText = "";
			// Empty cells keep the base class handling; filled ones show the readable name for the
			// action.
			strText = CorbitClientUtil.getHumanName(item);
			cell.setText(strText);
		}
	}
}

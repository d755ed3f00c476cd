package se.obmevo.corbit.client.portfolio;

import se.obmevo.corbit.common.portfolio.PortfolioCatalogModel;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

/**
 * Combo box of the catalogs of a Portfolio server, shown by name; its items are set by the owner.
 */
public class PortfolioCatalogComboBox extends BComboBox<PortfolioCatalogModel>
{
  public PortfolioCatalogComboBox()
  {
    this.getStyleClass().add("portfolio-catalog-combo");
    this.cellLeftProperty().set(TextUtil.get("portfolioCatalog"));
  }

  @Override
  protected void updateItemImpl(BListCell<PortfolioCatalogModel> cell, PortfolioCatalogModel item, boolean empty)
  {
    super.updateItemImpl(cell, item, empty);
    if (item != null && !empty)
      cell.setText(item.getName());
  }
}

/*
 * Drop-down of every portfolio task except NONE, starting with no selection so the prompt text
 * shows, with each entry labelled by its human-readable name.
 */
package se.obmevo.corbit.client.portfolio;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.portfolio.PortfolioTask;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class PortfolioTaskComboBox extends BComboBox<PortfolioTask>
{
  public PortfolioTaskComboBox()
  {
    // Setup combo description:
    this.cellLeftProperty().set(TextUtil.get("task"));
    this.setPromptText(TextUtil.get("prompt-selectTask"));
    
    this.getItems().addAll(PortfolioTask.values());
    this.getItems().remove(PortfolioTask.NONE);
    
    this.getSelectionModel().clearSelection();
  }

  
  // ---------------------------------------------------------------------

  
  @Override
  protected void updateItemImpl(BListCell<PortfolioTask> cell, PortfolioTask item, boolean empty)
  {
    super.updateItemImpl(cell, item, empty);
    // Empty cells are left to the base class; filled cells take their text from
    // CorbitClientUtil.getHumanName.
    if(empty == false)
    {
      String strText = "";
      strText = CorbitClientUtil.getHumanName(item);
      
      cell.setText(strText);
    }
  }
}

/*
 * Drop-down of portfolio server models taken from the portfolio server manager, sorted by name.
 * Each change to the manager's list rebuilds the items from a copy of that list and keeps the
 * current choice. setSelectedVCID selects an entry by its VCID.
 */
package se.obmevo.corbit.client.portfolio;

import java.util.Comparator;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.collections.transformation.SortedList;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.portfolio.PortfolioServerModel;
import se.obmevo.fx.BComboBox;
import se.obmevo.util.TextUtil;

public class PortfolioServerComboBox extends BComboBox<PortfolioServerModel>
{
  /**
   * Kept in a field because the manager only receives a weak wrapper; without this reference the
   * listener could be collected while the box is still in use.
   */
  private final ListChangeListener<Object> mlistenerModels;
  
  public PortfolioServerComboBox()
  {
    this.getStyleClass().add("portfolio-combo");
    
    this.setPromptText(TextUtil.get("prompt-selectPortfolioServer"));
    this.cellLeftProperty().set(TextUtil.get("portfolioServer"));
    
    // Listen to changes in the manager (held weakly there, so a discarded box goes away):
    this.mlistenerModels = new ListChangeListener<Object>()
    {
      @Override
      public void onChanged(javafx.collections.ListChangeListener.Change<? extends Object> c)
      {
        PortfolioServerComboBox.this.updateItems();
      }
    };
    CorbitClientUtil.getPortfolioServerManager().getDataModels().addListener(new WeakListChangeListener<Object>(this.mlistenerModels));
    
    // Initial setup:
    this.updateItems();
  }
  
  
  // -----------------------------------------------------------------------------------------
  
  
  public void setSelectedVCID(String strVCID)
  {
    // Cleared first, so a VCID with no match leaves nothing selected; the first match wins.
    this.setValue(null);
    for(PortfolioServerModel data : this.getItems())
    {
      if(data.getVCID().equals(strVCID) == true)
      {
        this.setValue(data);
        break;
      }
    }
    
  }
  
  private void updateItems()
  {
    // Read before the swap and set again after it, so a rebuild keeps the same model selected.
    PortfolioServerModel mod = this.getValue();
    
    this.setItems(new SortedList<PortfolioServerModel>(
        FXCollections.observableArrayList(
            CorbitClientUtil.getPortfolioServerManager().getDataModels()), 
            new Comparator<PortfolioServerModel>()
        {
          @Override
          public int compare(PortfolioServerModel o1, PortfolioServerModel o2)
          {
            // Case is ignored, so "alpha" sorts before "Beta"; a plain compareTo would put "Beta"
            // first.
            return o1.getName().compareToIgnoreCase(o2.getName());
          }
        }));
    
    this.setValue(mod);
  }
}

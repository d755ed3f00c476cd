/*
 * List cell that displays its item through the subclass's renderer and tags itself with one CSS
 * style class built from the component category and the item's class ID, dropping the previous
 * class whenever the item changes or the cell empties.
 */
package se.obmevo.corbit.client;

import javafx.scene.layout.Pane;

import se.obmevo.corbit.common.AWComponentModel;
import se.obmevo.corbit.common.WorkflowComponentCategoryType;

public abstract class AWorkflowComponentListCell<T extends AWComponentModel> extends ADefaultListCell<T>
{
   private String currentStyleClass;
   
   protected abstract WorkflowComponentCategoryType getCategoryType();
   
   protected abstract IStationComponentRenderer<T> getRenderer();
   
   @Override
   protected Pane initMainContainer()
   {
      // The renderer is used as the cell's container, so it must be a Pane.
      return (Pane) getRenderer();
   }
   
   @Override
   protected void updateItem(T item, boolean empty)
   {
      // updateItemImpl runs only for non-empty cells, so an emptied cell drops its style class here.
      if(empty)
      {
         getStyleClass().remove(currentStyleClass);
         currentStyleClass = null;
      }
      super.updateItem(item, empty);
   }
   
   @Override
   protected void updateItemImpl(T item)
   {
      getRenderer().setStationComponentModel(item);
      // The old class is removed before a new one is added, so at most one such class stays on the
      // cell.
      getStyleClass().remove(currentStyleClass);
      currentStyleClass = null;
      if(item != null)
      {
         // For example, category "Action" and class ID "My.Filter X" give "action-my-filter-x",
         // since dots and spaces both become hyphens.
         currentStyleClass = getCategoryType().getCategory().toLowerCase() + "-" + item.getClassID().toLowerCase().replaceAll("[. ]", "-");
         getStyleClass().add(currentStyleClass);
      }
   }
}

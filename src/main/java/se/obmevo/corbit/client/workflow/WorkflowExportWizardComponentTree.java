/*
 * A tree of layout component models whose selection is kept in step with the root model in both
 * directions. Selecting a tree item sets that item's model to selected. When the root value's
 * 'currentSelection' property changes, the matching item is found by depth-first search and
 * selected. The root item is hidden, and the selection listener moves to whichever model is the
 * root's value.
 */
package se.obmevo.corbit.client.workflow;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.util.Callback;

import se.obmevo.corbit.client.LayoutComponentTreeCellImpl;
import se.obmevo.corbit.client.LayoutComponentTreeItem;
import se.obmevo.core.layout.ILayoutComponentModel;

public class WorkflowExportWizardComponentTree
    extends TreeView<ILayoutComponentModel> {

  private LayoutComponentTreeItem mtreeRoot;
  private PropertyChangeListener mlistenerSelectionChange;

  public WorkflowExportWizardComponentTree() {
    setRoot(getTreeRoot());
    setShowRoot(false);
    setCellFactory(new Callback<TreeView<ILayoutComponentModel>, TreeCell<ILayoutComponentModel>>() {
      @Override
      public TreeCell<ILayoutComponentModel> call(TreeView<ILayoutComponentModel> p) {
        return new LayoutComponentTreeCellImpl();
      }
    });

    getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends TreeItem<ILayoutComponentModel>> observable, TreeItem<ILayoutComponentModel> oldItem, TreeItem<ILayoutComponentModel> newItem) -> {
      if (newItem != null) {
        newItem.getValue().setSelectedState(true);
      }
    });
  }

  private PropertyChangeListener getListenerSelectionChange() {
    if (mlistenerSelectionChange == null) {
      mlistenerSelectionChange = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
          // The new selection value is located under the root by equals, and the result is passed
          // straight to select.
          TreeItem<ILayoutComponentModel> item = getTreeItem(getTreeRoot(), (ILayoutComponentModel)evt.getNewValue());
          getSelectionModel().select(item);
        }
      };
    }
    return mlistenerSelectionChange;
  }

  public LayoutComponentTreeItem getTreeRoot() {
    if (mtreeRoot == null) {
      mtreeRoot = new LayoutComponentTreeItem(null);
      mtreeRoot.setExpanded(true);

      // The single cached listener is moved from the old root model to the new one, so only the
      // current root's selection changes drive the tree.
      mtreeRoot.valueProperty().addListener((ObservableValue<? extends ILayoutComponentModel> observable, ILayoutComponentModel oldModel, ILayoutComponentModel newModel) -> {
        if (oldModel != null) {
          oldModel.removePropertyChangeListener("currentSelection", getListenerSelectionChange());
        }

        if (newModel != null) {
          newModel.addPropertyChangeListener("currentSelection", getListenerSelectionChange());
        }
      });
    }

    return mtreeRoot;
  }

  /**
   * Pre-order depth-first search that returns the first item whose value equals mod. Children that
   * are not LayoutComponentTreeItem are not searched, and a null root gives null.
   */
  private TreeItem<ILayoutComponentModel> getTreeItem(LayoutComponentTreeItem treeRoot, ILayoutComponentModel mod) {
    if (treeRoot == null) {
      return null;
    }
    else if (treeRoot.getValue().equals(mod)) {
      return treeRoot;
    }
    else {
      TreeItem<ILayoutComponentModel> res = null;

      for (TreeItem<ILayoutComponentModel> item : treeRoot.getChildren()) {
        if (item instanceof LayoutComponentTreeItem) {
          res = getTreeItem((LayoutComponentTreeItem)item, mod);
          if (res != null) {
            return res;
          }
        }
      }
    }

    return null;
  }
}

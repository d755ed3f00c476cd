/*
 * Combo box for picking a GAMTask, listing every value except NONE, with each cell showing the
 * task's human-readable name.
 */
package se.obmevo.corbit.client.googleAdManager;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.googleAdManager.GAMTask;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class GAMTaskComboBox extends BComboBox<GAMTask>
{

    public GAMTaskComboBox()
    {
        cellLeftProperty().set(TextUtil.get("task"));
        setPromptText(TextUtil.get("prompt-selectTask"));
        getItems().addAll(GAMTask.values());
        // NONE is left out so it cannot be chosen; the combo box starts with no selection.
        getItems().remove(GAMTask.NONE);
        getSelectionModel().clearSelection();
    }

    @Override
    protected void updateItemImpl(BListCell<GAMTask> cell, GAMTask item,
            boolean empty)
    {
        super.updateItemImpl(cell, item, empty);
        // Empty cells keep whatever text the superclass set.
        if (!empty)
        {
            String strText = "";

            strText = CorbitClientUtil.getHumanName(item);
            cell.setText(strText);
        }
    }
}

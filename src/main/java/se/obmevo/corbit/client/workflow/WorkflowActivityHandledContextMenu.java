/*
 * A context menu for a list of handled workflow activity rows with two items: one deletes the
 * selected rows and one deletes every row in the list. The labels and enabled states are bound to
 * the list's selection and items, so they update without any code here running. Each action
 * collects the rows' handler database IDs on the calling thread and then sends them to the
 * server's delete call on a new background thread. The menu does not remove the rows from the list
 * itself.
 */
package se.obmevo.corbit.client.workflow;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

import se.obmevo.corbit.client.ServerBridge;
import se.obmevo.fx.BListView;
import se.obmevo.util.TextUtil;

public class WorkflowActivityHandledContextMenu extends ContextMenu {

    public WorkflowActivityHandledContextMenu(BListView<WorkflowActivityRow> lst) {
        super();

        MenuItem item = null;

        item = new MenuItem();
        // The label follows the selection count. With 0 rows selected it shows "delete", with 1
        // "deleteSelected1", and with 3 "deleteSelectedX" with "3" filled in.
        item.textProperty().bind(Bindings.createStringBinding(() -> {
            return lst.getSelectionModel().getSelectedItems().isEmpty() ? TextUtil.get("delete")
                    : lst.getSelectionModel().getSelectedItems().size() == 1 ? TextUtil.get("deleteSelected1")
                            : TextUtil.get("deleteSelectedX",
                                    new String[] { lst.getSelectionModel().getSelectedItems().size() + "" });
        }, lst.getSelectionModel().getSelectedItems()));
        item.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            return lst.getSelectionModel().getSelectedItems().isEmpty();
        }, lst.getSelectionModel().getSelectedItems()));

        item.setOnAction((evt) -> {
            // The IDs are copied before the thread starts, so the background call works on a fixed
            // list even if the selection changes meanwhile.
            List<Integer> lstID = getHandlerIDs(lst.getSelectionModel().getSelectedItems());
            new Thread(() -> {
                ServerBridge.getCommonInstance().doDeleteWorkflowHandlers(lstID);
            }, "Delete workflow handlers #" + lst.getSelectionModel().getSelectedItems().size()).start();
        });
        getItems().add(item);

        // Unlike the first item, this label is fixed, and the item is enabled whenever the list
        // has any rows, selected or not.
        item = new MenuItem(TextUtil.get("deleteAll"));
        item.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            return lst.getItems().isEmpty();
        }, lst.getItems()));
        item.setOnAction((evt) -> {
            List<Integer> lstID = getHandlerIDs(lst.getItems());
            new Thread(() -> {
                ServerBridge.getCommonInstance().doDeleteWorkflowHandlers(lstID);
            }, "Delete all handled workflow handlers").start();
        });
        getItems().add(item);

    }

    /**
     * Returns one database ID per row, in list order; duplicate rows give duplicate IDs. An empty
     * input gives an empty list.
     */
    private List<Integer> getHandlerIDs(List<WorkflowActivityRow> lstActivityRow) {
        List<Integer> lstID = new ArrayList<Integer>();
        for (WorkflowActivityRow row : lstActivityRow) {
            lstID.add(row.getHandlingModel().getDatabaseID());
        }
        return lstID;
    }
}

/*
 * Shows an ordered list of string sources (paths edited in ActionSourceSetupPane) and lets the
 * user add, duplicate, edit, delete and reorder them. The backing list from getSources is created
 * lazily and renumbers every item's order after each change; the displayed list is a SortedList
 * over it keyed by that order. Editing opens ActionSourceSetupPane in its own scene, and on save
 * that pane calls updateSource, which puts the model at its order index. The move buttons shift
 * selected items by one slot and then restore the selection at the new positions.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.util.Callback;

import se.obmevo.corbit.client.ACorbitSetupListView;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.CorbitTransferNavigatorContent;
import se.obmevo.core.IVersionModel;
import se.obmevo.core.OrderedStringModel;
import se.obmevo.fx.ASetupPane;
import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.OkCancelListener;
import se.obmevo.util.TextUtil;

public class ActionSourceListPane extends ACorbitSetupListView<OrderedStringModel>
        implements CorbitTransferNavigatorContent {
    /**
     * Assigned only inside getSources, and every other method reaches the list through that
     * getter, so the renumbering listener is attached before any use.
     */
    private ObservableList<OrderedStringModel> mlstData;
    private Button mbtnMoveUp;
    private Button mbtnMoveDown;

    public ActionSourceListPane() {
        // Starts with an empty list; the real data list is set a few lines below through
        // setDataList.
        super(FXCollections.observableArrayList(), false);

        getPaneControl().getStyleClass().remove("button-container");
        // Each edit gets a fresh setup pane that ignores the model argument and keeps a reference
        // back to this list, so its saveToBackend can call updateSource.
        setSetupPaneFactory((model) -> new ActionSourceSetupPane(this));
        // The sorted view follows order, and because the listener rewrites order to match list
        // position, the view shows the backing list's own sequence.
        setDataList(new SortedList<>(getSources(), new Comparator<OrderedStringModel>() {
            @Override
            public int compare(OrderedStringModel o1, OrderedStringModel o2) {
                return o1.getOrder() - o2.getOrder();
            }
        }));

        // Run later on the FX thread, so the flag is cleared after the current event processing
        // rather than during construction.
        Platform.runLater(() -> hasControlNodeProperty().set(false));

        getStyleClass().addAll(new String[]{"actionMultiSource-list"});

        textSetupTitleProperty().set(TextUtil.get("XMPSetup"));

        setFilterVisible(false, false, false);
    }

    @Override
    protected Callback<ListView<OrderedStringModel>, ListCell<OrderedStringModel>> createCellFactory() {
        return new Callback<ListView<OrderedStringModel>, ListCell<OrderedStringModel>>() {
            @Override
            public ListCell<OrderedStringModel> call(ListView<OrderedStringModel> param) {
                // Each cell opens the editor for its item either through its edit action or on a
                // double-click; a double-click that is a popup trigger is ignored.
                ActionSourceListCell renderer = new ActionSourceListCell();

                renderer.setOnEditAction((event) ->
                        startEdit(renderer.getItem(), null)
                );

                renderer.addEventHandler(MouseEvent.MOUSE_CLICKED, (evt) -> {
                    if (evt.getClickCount() == 2 && !evt.isPopupTrigger()) {
                        startEdit(renderer.getItem(), null);
                    }
                });
                return renderer;
            }
        };
    }

    @Override
    public OrderedStringModel createDefaultModel(String strTypeID) {
        return new OrderedStringModel();
    }

    @Override
    protected OrderedStringModel createNewModel(String strTypeID) {
        OrderedStringModel mod = createDefaultModel(strTypeID);
        // The new model takes the next free order, e.g. with 3 sources it gets order 3; when
        // saved, updateSource pads one placeholder at index 3 and then replaces it, so the item
        // lands at the end.
        mod.setOrder(getSources().size());
        return mod;
    }

    @Override
    protected Predicate<OrderedStringModel> createPredicate() {
        // Returns null, meaning no filter, when the filter text is null or empty; otherwise a
        // case-insensitive substring test on the value, e.g. filter "Tmp" matches "/var/tmp/in".
        Predicate<OrderedStringModel> p = null;
        final String strText = getTextFieldFilter().getText();
        if (strText != null && !strText.isEmpty()) {
            p = new Predicate<OrderedStringModel>() {
                @Override
                public boolean test(OrderedStringModel t) {
                    String strLowerCaseFilter = strText.toLowerCase();
                    if (t.getValue().toLowerCase().contains(strLowerCaseFilter)) {
                        return true;
                    }
                    return false;
                }
            };
        }

        return p;
    }

    @Override
    protected Node createNodeEmpty() {
        return createEmptyLabel(TextUtil.get("noItemCreated"));
    }

    @Override
    protected Scene createSceneForEdit(String strStageUID, ASetupPane<?> pnlSetup, OkCancelListener listenerOC) {
        return CorbitClientUtil.createEditScene(strStageUID, (ASetupPane<? extends IVersionModel>) pnlSetup, listenerOC);
    }

    @Override
    protected void deleteImpl(ObservableList<OrderedStringModel> items) {
        // Removing items fires the list listener, which renumbers the remaining orders to close
        // the gaps.
        getSources().removeAll(items);
    }

    @Override
    protected void duplicateSelected() {
        OrderedStringModel itemCopy = null;
        // Each copy is appended with order equal to the current size, e.g. duplicating two items
        // in a list of 4 gives copies at orders 4 and 5, since each add grows the list.
        for (OrderedStringModel item : getPaneList().getSelectionModel().getSelectedItems()) {
            itemCopy = new OrderedStringModel();
            itemCopy.setValue(item.getValue());
            itemCopy.setOrder(getSources().size());
            getSources().add(itemCopy);
        }
    }

    @Override
    protected void fillControl(HBox pnl) {
        pnl.getChildren().add(getButtonAdd());
        pnl.getChildren().add(getButtonDuplicate());
        pnl.getChildren().add(getButtonEdit());
        pnl.getChildren().add(getButtonDelete());

        // A right margin of 21 separates the add/duplicate/edit/delete group from the move
        // buttons.
        HBox.setMargin(getButtonDelete(), new Insets(0.0, 21.0, 0.0, 0.0));

        pnl.getChildren().add(getButtonMoveDown());
        pnl.getChildren().add(getButtonMoveUp());
    }

    protected Button getButtonMoveDown() {
        if (mbtnMoveDown == null) {
            mbtnMoveDown = new Button();
            mbtnMoveDown.setGraphic(LFXUtil.createCircleIconPane(16, 16, "arrow-down"));
            mbtnMoveDown.setOnAction((evt) -> {
                moveSelected(1);
            });
            mbtnMoveDown.tooltipProperty().set(new Tooltip(TextUtil.get("tooltip.moveDown")));
            // Disabled unless some selected item can move down. Walking the selection from the
            // end, item i is compared with the slot it would hold if the selection were packed at
            // the bottom. Example with 5 items: selected orders 2 and 4 give 4<4 false, then 2<3
            // true, so the button is enabled. Orders 3 and 4 give a disabled button. This is
            // recomputed when the selected index or the source list changes.
            mbtnMoveDown.disableProperty().bind(
                    Bindings.createBooleanBinding(() -> {
                                boolean fCanMove = false;

                                int iCurrentIndex = getSources().size() - 1;
                                for (int i = getPaneList().getSelectionModel().getSelectedItems().size() -
                                        1; i >= 0; i--) {
                                    if (getPaneList().getSelectionModel().getSelectedItems().get(i) !=
                                            null && getPaneList().getSelectionModel().getSelectedItems().
                                            get(i).getOrder() < iCurrentIndex) {
                                        fCanMove = true;
                                        break;
                                    }

                                    iCurrentIndex--;
                                }

                                return !fCanMove;
                            },
                            getPaneList().getSelectionModel().selectedIndexProperty(), getSources())
            );

        }
        return mbtnMoveDown;
    }

    private void moveSelected(int iSteps) {
        // Works on a copy of the selected indices, since moving items changes the live selection
        // while the loop runs.
        List<Integer> lstSelected = new ArrayList<Integer>(getPaneList().getSelectionModel().getSelectedIndices());

        // When moving up, iterate the indexes upward
        boolean fMoved = false;
        if (iSteps < 0) {
            int iM = lstSelected.size();
            for (int i = 0; i < iM; i++) {
                // An item moves up only if it is not at the top and the slot above is not also
                // selected. Example: selection [1,2] moves 1 to 0 first and updates the copy to
                // [0,2], so 2 then finds slot 1 free and moves too, ending at [0,1]; selection
                // [0,1] stays put.
                if (lstSelected.get(i) > 0 && !lstSelected.contains(lstSelected.get(i) - 1)) {
                    // remove returns the item and add reinserts it one slot higher; each call
                    // fires the listener, which renumbers orders.
                    getSources().add(lstSelected.get(i) - 1,
                            getSources().remove(
                                    lstSelected.get(i).intValue()));
                    lstSelected.set(i, lstSelected.get(i) - 1);
                    fMoved = true;
                }
            }
        }
        // When moving down, iterate the indexes downward
        else {
            // Mirror of the upward case: walking from the last selected index lets the lowest item
            // of a block move first and free the slot for the one above. Example with 5 items:
            // [2,3] becomes [3,4], while [3,4] stays.
            for (int i = lstSelected.size() - 1; i >= 0; i--) {
                if (lstSelected.get(i) < (getSources().size() - 1) &&
                        !lstSelected.contains(lstSelected.get(i) + 1)) {
                    getSources().add(lstSelected.get(i) + 1,
                            getSources().remove(
                                    lstSelected.get(i).intValue()));
                    lstSelected.set(i, lstSelected.get(i) + 1);
                    fMoved = true;
                }
            }
        }

        // The selection is cleared and rebuilt from the updated copy so the moved items stay
        // selected at their new indices; selectIndices takes the first index separately plus the
        // whole array, so that index is passed twice.
        getPaneList().getSelectionModel().clearSelection();

        getPaneList().getSelectionModel().selectIndices(lstSelected.get(0), lstSelected.stream().mapToInt(i -> i).toArray());

        if (fMoved) {
            // Called only when something moved; the list listener has also called it on each
            // remove and add.
            updateLatestChange();
        }
    }

    protected Button getButtonMoveUp() {
        if (mbtnMoveUp == null) {
            mbtnMoveUp = new Button();
            mbtnMoveUp.setGraphic(LFXUtil.createCircleIconPane(16, 16, "arrow-up"));
            mbtnMoveUp.setOnAction((evt) -> {
                moveSelected(-1);
            });
            mbtnMoveUp.tooltipProperty().set(new Tooltip(TextUtil.get("tooltip.moveUp")));
            mbtnMoveUp.disableProperty().bind(
                    Bindings.createBooleanBinding(() -> {
                                boolean fCanMove = false;

                                // Disabled unless some selected item can move up. Walking the
                                // selection from the start, item i is compared with slot i, the
                                // place it would hold if the selection were packed at the top.
                                // Example: orders 0 and 2 give 0>0 false, then 2>1 true, so
                                // enabled; orders 0 and 1 give disabled. Only the selected index
                                // is a dependency here.
                                int iCurrentIndex = 0;
                                int iM = getPaneList().getSelectionModel().getSelectedItems().size();
                                for (int i = 0; i < iM; i++) {
                                    if (getPaneList().getSelectionModel().getSelectedItems().get(i) !=
                                            null && getPaneList().getSelectionModel().getSelectedItems().
                                            get(i).getOrder() > iCurrentIndex) {
                                        fCanMove = true;
                                        break;
                                    }

                                    iCurrentIndex++;
                                }

                                return !fCanMove;
                            },
                            getPaneList().getSelectionModel().selectedIndexProperty())
            );
        }
        return mbtnMoveUp;
    }

    @Override
    public Node getControllerNode() {
        return getPaneControl();
    }

    /**
     * The listener marks a change and then sets each item's order to its position, so order
     * mirrors list index after every change, e.g. removing index 1 of three items gives the last
     * one order 1; setting order does not change the list, so the listener does not fire again.
     */
    public ObservableList<OrderedStringModel> getSources() {
        if (mlstData == null) {
            mlstData = FXCollections.observableArrayList();

            mlstData.addListener(new ListChangeListener<OrderedStringModel>() {
                @Override
                public void onChanged(Change<? extends OrderedStringModel> c) {
                    updateLatestChange();

                    int iOrder = 0;
                    for (OrderedStringModel mod : getSources()) {
                        mod.setOrder(iOrder++);
                    }
                }
            });
        }
        return mlstData;
    }

    @Override
    protected boolean isEditingInOwnScene() {
        return true;
    }

    @Override
    protected void stageCreated(Stage stage, ASetupPane<?> pnlSetup) {
        stage.titleProperty().unbind();
        // The title becomes the localized "source" text, a dash, then the setup pane's window
        // title, which ActionSourceSetupPane binds to its value field, so the stage title follows
        // the typed path.
        stage.titleProperty().bind(Bindings.createStringBinding(() ->
                        new StringBuilder(TextUtil.get("source")).append(" - ").append(pnlSetup.windowTitleProperty().get()).toString(),
                pnlSetup.windowTitleProperty()));
    }

    /**
     * Saves an edited model by its order. A non-negative order replaces the item at that index,
     * first appending placeholder models until the index exists; a negative order appends.
     * Example: order 5 with 3 items adds placeholders at 3, 4 and 5, then replaces index 5 with
     * the model. Each add and set fires the renumbering listener.
     */
    public void updateSource(OrderedStringModel mod) {
        OrderedStringModel modT = null;
        synchronized (getSources()) {
            if (mod.getOrder() >= 0) {
                // Make sure we have the needed places
                while (getSources().size() <= mod.getOrder()) {
                    modT = new OrderedStringModel();
                    modT.setOrder(getSources().size());
                    getSources().add(modT);
                }
                getSources().set(mod.getOrder(), mod);
            } else {
                getSources().add(mod);
            }
        }
    }
}

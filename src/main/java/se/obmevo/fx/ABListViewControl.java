/*
 * Lays out an editable list: the list above a tool bar of add, duplicate and delete buttons, with
 * an optional viewer on the right that follows the selection. Subclasses supply the cell factory,
 * new items, copies, the delete rule and the viewer. Add and duplicate both go through add, which
 * appends the item, selects it and scrolls to it; delete removes the selected item only when
 * canDelete allows it.
 */
package se.obmevo.fx;

import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

/**
 * An editable list: the list with a tool bar to add, duplicate and delete items below it, and a
 * viewer of the selected item beside it.
 */
public abstract class ABListViewControl<T> extends BorderPane {
	private ListView<T> mlst;
	private ToolBar mtoolbar;
	private ListItemViewer<T> mviewer;

	public ABListViewControl() {
		getStyleClass().add("list-view-control");
		// getList and getListToolbar build lazily, so these calls create both; createCellFactory
		// and canDelete therefore run inside this constructor, before any subclass fields are set.
		setCenter(new VBox(getList(), getListToolbar()));
		VBox.setVgrow(getList(), javafx.scene.layout.Priority.ALWAYS);
		mviewer = createPaneSetup();
		// The viewer is placed and wired only when it is a Node; a viewer of another kind is kept
		// but never shown or updated.
		if (mviewer instanceof Node) {
			setRight((Node) mviewer);
			getSelectionModel().selectedItemProperty().addListener((o, oldV, newV) -> mviewer.showItem(newV));
		}
	}

	protected abstract boolean canDelete(T item);

	protected abstract Callback<ListView<T>, ListCell<T>> createCellFactory();

	/** A new item to add; null adds nothing. */
	protected abstract T createNewItem();

	/** The viewer of the selected item; null for none. */
	protected abstract ListItemViewer<T> createPaneSetup();

	/** A copy of the item to add; null adds nothing. */
	protected abstract T duplicateItem(T item);

	public ObservableList<T> getItems() {
		return getList().getItems();
	}

	public ListView<T> getList() {
		if (mlst == null) {
			mlst = new ListView<>();
			mlst.setCellFactory(createCellFactory());
		}
		return mlst;
	}

	public ToolBar getListToolbar() {
		if (mtoolbar == null) {
			mtoolbar = new ToolBar();
			mtoolbar.getStyleClass().add("list-toolbar");
			Button btnAdd = new Button();
			btnAdd.setGraphic(LFXUtil.createCircleIconPane(16, "add"));
			btnAdd.setOnAction((e) -> add(createNewItem()));
			Button btnDuplicate = new Button();
			btnDuplicate.setGraphic(LFXUtil.createCircleIconPane(16, "duplicate"));
			btnDuplicate.setOnAction((e) -> {
				if (getSelectionModel().getSelectedItem() != null)
					add(duplicateItem(getSelectionModel().getSelectedItem()));
			});
			btnDuplicate.disableProperty().bind(getSelectionModel().selectedItemProperty().isNull());
			Button btnDelete = new Button();
			btnDelete.setGraphic(LFXUtil.createCircleIconPane(16, "delete"));
			btnDelete.setOnAction((e) -> {
				T item = getSelectionModel().getSelectedItem();
				if (item != null && canDelete(item))
					getItems().remove(item);
			});
			// The binding evaluates at once and on every selection change, so canDelete is called
			// with null while nothing is selected and must handle it.
			btnDelete.disableProperty().bind(Bindings.createBooleanBinding(() -> !canDelete(getSelectionModel().getSelectedItem()),
					getSelectionModel().selectedItemProperty()));
			mtoolbar.getItems().addAll(btnAdd, btnDuplicate, btnDelete);
		}
		return mtoolbar;
	}

	public MultipleSelectionModel<T> getSelectionModel() {
		return getList().getSelectionModel();
	}

	private void add(T item) {
		// A null from createNewItem or duplicateItem means nothing is added and the selection
		// stays.
		if (item == null)
			return;
		getItems().add(item);
		// Size minus one is the index of the item just appended; e.g. after adding to three items
		// it selects and scrolls to index 3.
		getSelectionModel().clearAndSelect(getItems().size() - 1);
		getList().scrollTo(getItems().size() - 1);
	}
}

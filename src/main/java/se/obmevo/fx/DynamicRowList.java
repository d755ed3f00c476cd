package se.obmevo.fx;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

/**
 * A list of rows (nodes) made by a row factory, each with a button to add a row after it and one
 * to remove it. The list keeps each row's index and stamps the time of its latest change (a row
 * added, removed, moved or changed).
 */
public class DynamicRowList<T extends IRowItem> extends VBox {
	private final ObservableList<T> mlstItems = FXCollections.observableArrayList();
	private ObjectProperty<Callback<DynamicRowList<T>, T>> mpropRowFactory;
	private LongProperty mpropLatestChangeTime;
	private int miMinRowCount;
	private ReadOnlyIntegerWrapper mpropItemCount;
	private final ChangeListener<Number> mlistenerRowChange = (o, oldV, newV) -> updateLatestChange();

	public DynamicRowList(Callback<DynamicRowList<T>, T> rowFactory) {
		getStyleClass().add("dynamic-row-list");
		setSpacing(4);
		rowFactoryProperty().set(rowFactory);
		mlstItems.addListener((ListChangeListener<T>) (c) -> {
			while (c.next()) {
				if (c.wasRemoved())
					itemsRemoved(c.getRemoved());
				if (c.wasAdded())
					itemsAdded(c.getAddedSubList());
			}
			rebuild();
		});
		rebuild();
	}

	public ObservableList<T> getItems() {
		return mlstItems;
	}

	public int getItemCount() {
		return mlstItems.size();
	}

	/** Number of rows. */
	public ReadOnlyIntegerProperty itemCountProperty() {
		if (mpropItemCount == null) {
			mpropItemCount = new ReadOnlyIntegerWrapper(this, "item count");
			mpropItemCount.bind(Bindings.size(mlstItems));
		}
		return mpropItemCount.getReadOnlyProperty();
	}

	/** Creates a row with the factory and puts it at the index (clamped to the list). */
	public T insertRow(int iIndex, boolean fManualAdd) {
		T row = rowFactoryProperty().get() == null ? null : rowFactoryProperty().get().call(this);
		if (row != null)
			mlstItems.add(Math.max(0, Math.min(iIndex, mlstItems.size())), row);
		return row;
	}

	/** Removes the row at the index unless that would leave fewer rows than the minimum. */
	public void removeRow(int iIndex) {
		if (iIndex >= 0 && iIndex < mlstItems.size() && mlstItems.size() > miMinRowCount)
			mlstItems.remove(iIndex);
	}

	protected void itemsAdded(List<? extends T> lst) {
		for (T row : lst)
			row.latestChangeTimeProperty().addListener(mlistenerRowChange);
	}

	protected void itemsRemoved(List<? extends T> lst) {
		for (T row : lst)
			row.latestChangeTimeProperty().removeListener(mlistenerRowChange);
	}

	public LongProperty latestChangeTimeProperty() {
		if (mpropLatestChangeTime == null)
			mpropLatestChangeTime = new SimpleLongProperty(this, "latest change time", 0);
		return mpropLatestChangeTime;
	}

	public ObjectProperty<Callback<DynamicRowList<T>, T>> rowFactoryProperty() {
		if (mpropRowFactory == null)
			mpropRowFactory = new SimpleObjectProperty<>(this, "row factory");
		return mpropRowFactory;
	}

	/** Adds new rows at the end or removes the last ones until the list holds iCount rows. */
	public void setRowCount(int iCount) {
		while (mlstItems.size() > Math.max(iCount, 0))
			mlstItems.remove(mlstItems.size() - 1);
		while (mlstItems.size() < iCount && rowFactoryProperty().get() != null)
			insertRow(mlstItems.size(), false);
	}

	/** Fills the list up to the minimum with new rows. */
	public void setMinRowCount(int iCount) {
		miMinRowCount = iCount;
		while (mlstItems.size() < miMinRowCount && rowFactoryProperty().get() != null)
			insertRow(mlstItems.size(), false);
	}

	private void updateLatestChange() {
		long l = System.currentTimeMillis();
		latestChangeTimeProperty().set(l > latestChangeTimeProperty().get() ? l : latestChangeTimeProperty().get() + 1);
	}

	private void rebuild() {
		getChildren().clear();
		for (int i = 0; i < mlstItems.size(); i++) {
			T row = mlstItems.get(i);
			row.indexProperty().set(i);
			Button btnAdd = new Button("+");
			btnAdd.getStyleClass().addAll("row-button", "add");
			final int iIndex = i;
			btnAdd.setOnAction((e) -> insertRow(iIndex + 1, true));
			Button btnRemove = new Button("\u2212");
			btnRemove.getStyleClass().addAll("row-button", "remove");
			btnRemove.setDisable(mlstItems.size() <= miMinRowCount);
			btnRemove.setOnAction((e) -> removeRow(iIndex));
			Node node = (Node) row;
			HBox pnl = new HBox(4, node, btnRemove, btnAdd);
			pnl.setAlignment(Pos.CENTER_LEFT);
			HBox.setHgrow(node, Priority.ALWAYS);
			getChildren().add(pnl);
		}
		if (mlstItems.isEmpty()) {
			Button btnAdd = new Button("+");
			btnAdd.getStyleClass().addAll("row-button", "add");
			btnAdd.setOnAction((e) -> insertRow(0, true));
			getChildren().add(btnAdd);
		}
		updateLatestChange();
	}
}

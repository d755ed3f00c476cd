package se.obmevo.fx;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.collections.ObservableList;
import javafx.scene.control.ListView;

/**
 * List view with a delegate for its cells and an observable item count.
 */
public class BListView<T> extends ListView<T> {
	private ListViewDelegate<T> mdelegate;
	private ReadOnlyIntegerWrapper mpropItemCount;

	public ListViewDelegate<T> getDelegate() {
		return mdelegate;
	}

	public void setDelegate(ListViewDelegate<T> delegate) {
		mdelegate = delegate;
	}

	public int getItemCount() {
		return getItems() == null ? 0 : getItems().size();
	}

	/** Number of items; follows the item list, also when the list is replaced. */
	public ReadOnlyIntegerProperty itemCountProperty() {
		if (mpropItemCount == null) {
			mpropItemCount = new ReadOnlyIntegerWrapper(this, "item count");
			bindItemCount(getItems());
			// not a change listener: a new list equal to the old one (both empty) tells no change
			itemsProperty().addListener((InvalidationListener) o -> bindItemCount(getItems()));
		}
		return mpropItemCount.getReadOnlyProperty();
	}

	private void bindItemCount(ObservableList<T> lst) {
		mpropItemCount.unbind();
		if (lst == null)
			mpropItemCount.set(0);
		else
			mpropItemCount.bind(Bindings.size(lst));
	}
}

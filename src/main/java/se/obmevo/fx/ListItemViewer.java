package se.obmevo.fx;

/**
 * Shows (and edits) the item selected in an ABListViewControl.
 */
public interface ListItemViewer<T> {
	public void showItem(T item);
}

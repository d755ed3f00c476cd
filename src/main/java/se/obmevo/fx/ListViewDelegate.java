package se.obmevo.fx;

import javafx.scene.control.ListCell;

/**
 * Handles what the cells of a BListView ask of their list: deleting a cell's item and saving an
 * edited item.
 */
public interface ListViewDelegate<T> {
	public void deleteCell(ListCell<T> cell);

	public void saveEdit(T mod);
}

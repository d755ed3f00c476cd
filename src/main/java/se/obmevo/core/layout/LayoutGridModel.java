/*
 * Keeps a grid's child list as one cell per row and column position. When the list is first built,
 * updateCells drops cells that are out of range or doubled and creates the missing ones through
 * the subclass's createCell. The size comes from the "rows" and "columns" properties.
 */
package se.obmevo.core.layout;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;

/**
 * A grid of cells (a wizard page), "rows" by "columns"; it always holds one cell for each position.
 */
public abstract class LayoutGridModel extends ALayoutContainerModel {
	private static final long serialVersionUID = 1L;

	public LayoutGridModel() {
		// Set before any child list exists, so the first getLayoutChildren call builds 4 × 2 = 8
		// cells.
		setModelProperty("rows", "4", true);
		setModelProperty("columns", "2", false);
	}

	protected abstract LayoutGridCellModel createCell(int iRow, int iCol);

	@Override
	protected void childrenCreated(ObservableList<ILayoutComponentModel> lstChildren) {
		// In the shown code this runs only when the list is first built, not when rows or columns
		// change later.
		updateCells();
	}

	public int getColumnCount() {
		return Integer.parseInt(getModelProperty("columns", "1"));
	}

	@Override
	public String getLayoutTypeID() {
		return "grid";
	}

	public int getRowCount() {
		return Integer.parseInt(getModelProperty("rows", "1"));
	}

	/** Drops the cells outside the grid and adds a cell for each empty position. */
	private void updateCells() {
		List<ILayoutComponentModel> lstRemove = new ArrayList<>();
		// One flag per position, indexed [row][column]; 4 rows by 2 columns gives 8 flags, all
		// false at first.
		boolean[][] rgf = new boolean[getRowCount()][getColumnCount()];
		for (ILayoutComponentModel mod : getLayoutChildren()) {
			LayoutGridCellModel cell = (LayoutGridCellModel) mod;
			// A cell's row is its y and its column its x; when two cells share a position, the
			// first one in list order is kept and the second is dropped.
			if (cell.getGridPositionY() >= getRowCount() || cell.getGridPositionX() >= getColumnCount() || rgf[cell.getGridPositionY()][cell.getGridPositionX()])
				lstRemove.add(cell);
			else
				rgf[cell.getGridPositionY()][cell.getGridPositionX()] = true;
		}
		getLayoutChildren().removeAll(lstRemove);
		List<ILayoutComponentModel> lstAdd = new ArrayList<>();
		// Missing cells are made row by row, left to right: an empty 4 × 2 grid gets (0,0), (0,1),
		// (1,0) and so on, 8 in all, in one addAll.
		for (int iRow = 0; iRow < getRowCount(); iRow++)
			for (int iCol = 0; iCol < getColumnCount(); iCol++)
				if (!rgf[iRow][iCol])
					lstAdd.add(createCell(iRow, iCol));
		getLayoutChildren().addAll(lstAdd);
	}
}

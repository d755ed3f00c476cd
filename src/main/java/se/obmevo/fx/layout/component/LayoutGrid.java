/*
 * Lays out grid cell components in a GridPane with 8-pixel gaps. Each cell sits at the X and Y
 * position its model gives, and every column up to the highest X used grows to share extra width.
 */
package se.obmevo.fx.layout.component;

import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.core.layout.LayoutGridCellModel;
import se.obmevo.core.layout.LayoutGridModel;

/**
 * A layout grid: the cells of its model, each at its position.
 */
public abstract class LayoutGrid extends ALayoutContainer<LayoutGridModel> {

	public LayoutGrid(LayoutGridModel mod) {
		super(mod);
		getStyleClass().add("layout-grid");
	}

	protected abstract LayoutGridCell createCell(LayoutGridCellModel mod);

	@Override
	protected ALayoutComponent<? extends ILayoutComponentModel> createChildComponent(ILayoutComponentModel mod) {
		// Children must be grid cell models. An existing LayoutGridCell is reused, and any other
		// model gets a new cell from createCell.
		return mod.getLayoutComponent() instanceof LayoutGridCell ? (LayoutGridCell) mod.getLayoutComponent() : createCell((LayoutGridCellModel) mod);
	}

	@Override
	protected Pane createNode() {
		GridPane pnl = new GridPane();
		pnl.setHgap(8);
		pnl.setVgap(8);
		pnl.getStyleClass().add("layout-grid-content");
		return pnl;
	}

	@Override
	protected void placeChild(ALayoutComponent<? extends ILayoutComponentModel> cmp) {
		LayoutGridCellModel mod = (LayoutGridCellModel) cmp.getLayoutModel();
		GridPane pnl = (GridPane) getNode();
		pnl.add(cmp, mod.getGridPositionX(), mod.getGridPositionY());
		// Adds growing columns up to the cell's X. A cell at X 2 in a grid with no column
		// constraints adds three columns, indexes 0 to 2; rows get no constraints.
		while (pnl.getColumnConstraints().size() <= mod.getGridPositionX()) {
			ColumnConstraints col = new ColumnConstraints();
			col.setHgrow(Priority.ALWAYS);
			col.setFillWidth(true);
			pnl.getColumnConstraints().add(col);
		}
	}
}

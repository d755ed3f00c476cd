/*
 * A grid cell whose StackPane holds its model's children and which takes drag-and-drop of a layout
 * component model.
 */
package se.obmevo.fx.layout.component;

import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.core.layout.LayoutGridCellModel;

/**
 * A cell of a layout grid. In the edit state a component model dropped on it becomes its only
 * child.
 */
public abstract class LayoutGridCell extends ALayoutContainer<LayoutGridCellModel> {

	public LayoutGridCell(LayoutGridCellModel mod) {
		super(mod);
		getStyleClass().add("layout-grid-cell");
		setOnDragOver((e) -> {
			// Accepts a move only in edit state and only for layout component content; the event
			// is consumed either way, so enclosing nodes don't handle it.
			if (getLayoutModel() != null && getLayoutModel().isEditState() && e.getDragboard().hasContent(DATAFORMAT_LAYOUT_COMPONENT))
				e.acceptTransferModes(TransferMode.MOVE);
			e.consume();
		});
		setOnDragDropped((e) -> {
			Dragboard db = e.getDragboard();
			boolean fDone = false;
			if (getLayoutModel() != null && db.hasContent(DATAFORMAT_LAYOUT_COMPONENT)) {
				ILayoutComponentModel modDropped = (ILayoutComponentModel) db.getContent(DATAFORMAT_LAYOUT_COMPONENT);
				// The dropped model replaces every child of the cell and is then selected; without
				// a model or content the drop is reported as not completed.
				getLayoutModel().getLayoutChildren().setAll(modDropped);
				modDropped.setSelectedState(true);
				fDone = true;
			}
			e.setDropCompleted(fDone);
			e.consume();
		});
	}

	@Override
	protected Pane createNode() {
		StackPane pnl = new StackPane();
		pnl.getStyleClass().add("layout-grid-cell-content");
		// The minimum size keeps an empty cell large enough to drop on.
		pnl.setMinSize(60, 24);
		return pnl;
	}
}

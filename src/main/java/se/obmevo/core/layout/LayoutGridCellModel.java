package se.obmevo.core.layout;

/**
 * A cell of a layout grid, at a column (x) and row (y); it holds at most one component.
 */
public abstract class LayoutGridCellModel extends ALayoutContainerModel {
	private static final long serialVersionUID = 1L;

	public int getGridPositionX() {
		return Integer.parseInt(getModelProperty("gridX", "0"));
	}

	public int getGridPositionY() {
		return Integer.parseInt(getModelProperty("gridY", "0"));
	}

	@Override
	public String getLayoutTypeID() {
		return "grid-cell";
	}

	public LayoutGridCellModel setGridPosition(int iX, int iY) {
		setModelProperty("gridX", String.valueOf(iX), true);
		setModelProperty("gridY", String.valueOf(iY), false);
		updateTypeName();
		return this;
	}
}

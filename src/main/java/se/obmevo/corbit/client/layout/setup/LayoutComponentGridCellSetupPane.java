package se.obmevo.corbit.client.layout.setup;

import se.obmevo.corbit.client.layout.component.CorbitLayoutGridCell;
import se.obmevo.corbit.client.workflow.LayoutComponentType;
import se.obmevo.core.layout.LayoutGridCellModel;

/**
 * Setup pane for a grid cell; it has no settings beyond its type name and position.
 */
public class LayoutComponentGridCellSetupPane extends ALayoutComponentSetupPane<LayoutGridCellModel> {

    public LayoutComponentGridCellSetupPane(CorbitLayoutGridCell comp) {
        super(comp);
    }

    @Override
    public String getLayoutID() {
        return LayoutComponentType.GRID_CELL.getID();
    }
}

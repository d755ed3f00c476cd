package se.obmevo.corbit.client.layout.setup;

import se.obmevo.corbit.client.layout.component.CorbitLayoutGrid;
import se.obmevo.corbit.client.workflow.LayoutComponentType;
import se.obmevo.core.layout.LayoutGridModel;

/**
 * Setup pane for a layout grid; it has no settings beyond its type name.
 */
public class LayoutComponentGridSetupPane extends ALayoutComponentSetupPane<LayoutGridModel> {

    public LayoutComponentGridSetupPane(CorbitLayoutGrid comp) {
        super(comp);
    }

    @Override
    public String getLayoutID() {
        return LayoutComponentType.GRID.getID();
    }
}

/*
 * Layout grid cell whose only change is that it opens the Corbit grid cell setup pane.
 */
package se.obmevo.corbit.client.layout.component;

import se.obmevo.corbit.client.layout.setup.ALayoutComponentSetupPane;
import se.obmevo.corbit.client.layout.setup.LayoutComponentGridCellSetupPane;
import se.obmevo.core.layout.LayoutGridCellModel;
import se.obmevo.fx.layout.component.LayoutGridCell;

public class CorbitLayoutGridCell extends LayoutGridCell
{
	public CorbitLayoutGridCell(LayoutGridCellModel mod)
	{
		super(mod);
	}

	@Override public ALayoutComponentSetupPane<LayoutGridCellModel> getSetupPane()
	{
		// Each call returns a new setup pane bound to this cell.
		return new LayoutComponentGridCellSetupPane(this);
	}
}

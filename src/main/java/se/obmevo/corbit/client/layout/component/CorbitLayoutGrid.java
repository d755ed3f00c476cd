/*
 * Layout grid that creates CorbitLayoutGridCell cells and uses the Corbit grid setup pane.
 */
package se.obmevo.corbit.client.layout.component;

import se.obmevo.corbit.client.layout.setup.ALayoutComponentSetupPane;
import se.obmevo.corbit.client.layout.setup.LayoutComponentGridSetupPane;
import se.obmevo.core.layout.LayoutGridCellModel;
import se.obmevo.core.layout.LayoutGridModel;
import se.obmevo.fx.layout.component.LayoutGrid;
import se.obmevo.fx.layout.component.LayoutGridCell;

public class CorbitLayoutGrid extends LayoutGrid
{
	public CorbitLayoutGrid(LayoutGridModel mod)
	{
		super(mod);
	}

	protected LayoutGridCell createCell(LayoutGridCellModel mod)
	{
		// Each cell model gets a CorbitLayoutGridCell, so every cell also opens the Corbit cell
		// setup pane.
		return new CorbitLayoutGridCell(mod);
	}

	@Override public ALayoutComponentSetupPane<LayoutGridModel> getSetupPane()
	{
		return new LayoutComponentGridSetupPane(this);
	}
}

package se.obmevo.corbit.client.layout.toolbox.general;

import se.obmevo.corbit.client.workflow.LayoutComponentType;

/**
 * Toolbox item that drags a layout grid into the layout.
 */
public class GeneralLayoutComponentGrid extends AGeneralToolboxItem {

	@Override
	protected LayoutComponentType getLayoutComponentType() {
		return LayoutComponentType.GRID;
	}
}

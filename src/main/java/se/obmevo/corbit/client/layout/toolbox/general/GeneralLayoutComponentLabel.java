package se.obmevo.corbit.client.layout.toolbox.general;

import se.obmevo.corbit.client.workflow.LayoutComponentType;

/**
 * Toolbox item that drags a text label into the layout.
 */
public class GeneralLayoutComponentLabel extends AGeneralToolboxItem {

	@Override
	protected LayoutComponentType getLayoutComponentType() {
		return LayoutComponentType.LABEL;
	}
}

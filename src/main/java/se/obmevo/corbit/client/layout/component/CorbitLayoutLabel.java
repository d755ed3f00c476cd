/*
 * Layout label whose only change is that it opens the Corbit label setup pane.
 */
package se.obmevo.corbit.client.layout.component;

import se.obmevo.corbit.client.layout.setup.ALayoutComponentSetupPane;
import se.obmevo.corbit.client.layout.setup.LayoutComponentLabelSetupPane;
import se.obmevo.core.layout.LayoutLabelModel;
import se.obmevo.fx.layout.component.LayoutLabel;

public class CorbitLayoutLabel extends LayoutLabel
{
	public CorbitLayoutLabel(LayoutLabelModel mod)
	{
		super(mod);
	}

	@Override
	public ALayoutComponentSetupPane<LayoutLabelModel> getSetupPane()
	{
		// Each call returns a new setup pane bound to this label.
		return new LayoutComponentLabelSetupPane(this);
	}
}

/*
 * Text area layout component that keeps all behaviour of LayoutTextArea and only supplies the
 * setup pane: each getSetupPane call builds a new LayoutComponentTextAreaSetupPane bound to this
 * component.
 */
package se.obmevo.corbit.client.layout.component;

import se.obmevo.corbit.client.layout.setup.ALayoutComponentSetupPane;
import se.obmevo.corbit.client.layout.setup.LayoutComponentTextAreaSetupPane;
import se.obmevo.core.layout.LayoutTextAreaModel;
import se.obmevo.fx.layout.component.LayoutTextArea;

public class CorbitLayoutTextArea extends LayoutTextArea
{

    public CorbitLayoutTextArea(LayoutTextAreaModel mod)
    {
        super(mod);
    }

    @Override
    public ALayoutComponentSetupPane<LayoutTextAreaModel> getSetupPane()
    {
        return(new LayoutComponentTextAreaSetupPane(this));
    }

}

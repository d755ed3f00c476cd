/*
 * Text field layout component that keeps all behaviour of LayoutTextField and only supplies the
 * setup pane: each getSetupPane call builds a new LayoutComponentTextFieldSetupPane bound to this
 * component.
 */
package se.obmevo.corbit.client.layout.component;

import se.obmevo.corbit.client.layout.setup.ALayoutComponentSetupPane;
import se.obmevo.corbit.client.layout.setup.LayoutComponentTextFieldSetupPane;
import se.obmevo.core.layout.LayoutTextFieldModel;
import se.obmevo.fx.layout.component.LayoutTextField;

public class CorbitLayoutTextField extends LayoutTextField
{

    public CorbitLayoutTextField(LayoutTextFieldModel mod)
    {
        super(mod);
    }

    @Override
    public ALayoutComponentSetupPane<LayoutTextFieldModel> getSetupPane()
    {
        return(new LayoutComponentTextFieldSetupPane(this));
    }

}

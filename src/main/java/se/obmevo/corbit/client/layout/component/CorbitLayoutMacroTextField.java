/*
 * Layout text field whose input control is a MacroTextField built from the list returned by
 * CorbitClientUtil.getMacroListFull. The inherited LayoutTextField behaviour runs on that control.
 * The component reports the type ID "macro-textfield", the same ID its model class reports, and
 * hands out a macro text field setup pane bound to itself.
 */
package se.obmevo.corbit.client.layout.component;

import org.controlsfx.control.textfield.CustomTextField;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.layout.model.CorbitLayoutMacroTextFieldModel;
import se.obmevo.corbit.client.layout.setup.ALayoutComponentSetupPane;
import se.obmevo.corbit.client.layout.setup.LayoutComponentMacroTextFieldSetupPane;
import se.obmevo.core.layout.LayoutTextFieldModel;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.fx.layout.component.LayoutTextField;

public class CorbitLayoutMacroTextField extends LayoutTextField
{

    public CorbitLayoutMacroTextField(CorbitLayoutMacroTextFieldModel mod)
    {
        super(mod);
    }

    @Override
    protected CustomTextField createTextField()
    {
        // Overrides the base factory so the inherited field logic runs on a MacroTextField; the
        // macro list is read each time a control is created.
        return new MacroTextField(CorbitClientUtil.getMacroListFull());
    }

    @Override
    public String getLayoutTypeID()
    {
        return("macro-textfield");
    }

    @Override
    public ALayoutComponentSetupPane<LayoutTextFieldModel> getSetupPane()
    {
        return(new LayoutComponentMacroTextFieldSetupPane(this));
    }

}

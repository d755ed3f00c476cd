/*
 * Abstract layout text field whose control is a MacroBrowseTextField over the full macro list,
 * with its file selector turned off. It reports the type ID "macro-browse-folder-textfield", the
 * same ID CorbitLayoutMacroBrowseFolderTextFieldModel reports, and leaves the rest to subclasses.
 */
package se.obmevo.corbit.client.layout.component;

import org.controlsfx.control.textfield.CustomTextField;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.core.layout.LayoutTextFieldModel;
import se.obmevo.fx.control.MacroBrowseTextField;
import se.obmevo.fx.layout.component.LayoutTextField;

public abstract class LayoutMacroBrowseFolderTextField extends LayoutTextField
{

    public LayoutMacroBrowseFolderTextField(LayoutTextFieldModel mod)
    {
        super(mod);
    }

    @Override
    protected CustomTextField createTextField()
    {
        MacroBrowseTextField tf = new MacroBrowseTextField(CorbitClientUtil.getMacroListFull());
        // Turns off file selection on the browse control, in line with the folder type ID reported
        // below.
        tf.setFileSelector(false);
        return(tf);
    }

    @Override
    public String getLayoutTypeID()
    {
        return("macro-browse-folder-textfield");
    }

}

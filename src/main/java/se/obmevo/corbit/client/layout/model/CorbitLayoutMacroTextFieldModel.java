/*
 * Text field model for the macro text field component. It gives a localized type name and the type
 * ID "macro-textfield", the same ID CorbitLayoutMacroTextField reports.
 */
package se.obmevo.corbit.client.layout.model;

import se.obmevo.core.layout.LayoutTextFieldModel;
import se.obmevo.util.TextUtil;

public class CorbitLayoutMacroTextFieldModel extends LayoutTextFieldModel
{

    private static final long serialVersionUID = 1L;

    @Override
    public String createDefaultTypeName()
    {
        return(TextUtil.get("layoutType-macroTextField"));
    }

    @Override
    public String getLayoutTypeID()
    {
        return("macro-textfield");
    }

}

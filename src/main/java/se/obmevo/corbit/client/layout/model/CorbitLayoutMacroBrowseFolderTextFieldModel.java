/*
 * Text field model for the macro browse-folder component. It gives a localized type name and the
 * type ID "macro-browse-folder-textfield", the same ID LayoutMacroBrowseFolderTextField reports.
 */
package se.obmevo.corbit.client.layout.model;

import se.obmevo.core.layout.LayoutTextFieldModel;
import se.obmevo.util.TextUtil;

public class CorbitLayoutMacroBrowseFolderTextFieldModel extends LayoutTextFieldModel
{

    private static final long serialVersionUID = 1L;

    @Override
    public String createDefaultTypeName()
    {
        return(TextUtil.get("layoutType-macroBrowseFolderTextField"));
    }

    @Override
    public String getLayoutTypeID()
    {
        return("macro-browse-folder-textfield");
    }

}

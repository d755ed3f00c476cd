/*
 * Text field model that only overrides the default type name with the localized text-field label.
 */
package se.obmevo.corbit.client.layout.model;

import se.obmevo.core.layout.LayoutTextFieldModel;
import se.obmevo.util.TextUtil;

public class CorbitLayoutTextFieldModel extends LayoutTextFieldModel
{

    private static final long serialVersionUID = 1L;

    @Override
    public String createDefaultTypeName()
    {
        return(TextUtil.get("layoutType-textField"));
    }

}

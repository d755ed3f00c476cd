/*
 * Text area model that only overrides the default type name with the localized text-area label.
 */
package se.obmevo.corbit.client.layout.model;

import se.obmevo.core.layout.LayoutTextAreaModel;
import se.obmevo.util.TextUtil;

public class CorbitLayoutTextAreaModel extends LayoutTextAreaModel
{

    private static final long serialVersionUID = 1L;

    @Override
    public String createDefaultTypeName()
    {
        return(TextUtil.get("layoutType-textArea"));
    }

}

/*
 * Label model that starts with localized default text and a localized type name; the text is set
 * after super(), so it replaces whatever the base constructor set.
 */
package se.obmevo.corbit.client.layout.model;

import se.obmevo.core.layout.LayoutLabelModel;
import se.obmevo.util.TextUtil;

public class CorbitLayoutLabelModel extends LayoutLabelModel
{

    private static final long serialVersionUID = 1L;

    public CorbitLayoutLabelModel()
    {
        super();
        setText(TextUtil.get("layoutLabelDefaultText"));
    }

    @Override
    public String createDefaultTypeName()
    {
        return(TextUtil.get("layoutType-label"));
    }

}

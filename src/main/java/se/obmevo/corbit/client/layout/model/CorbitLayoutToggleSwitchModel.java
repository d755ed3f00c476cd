/*
 * Toggle switch model that only overrides the default type name with the localized toggle-switch
 * label.
 */
package se.obmevo.corbit.client.layout.model;

import se.obmevo.core.layout.LayoutToggleSwitchModel;
import se.obmevo.util.TextUtil;

public class CorbitLayoutToggleSwitchModel extends LayoutToggleSwitchModel
{

    private static final long serialVersionUID = 1L;

    @Override
    public String createDefaultTypeName()
    {
        return(TextUtil.get("layoutType-toggleSwitch"));
    }

}

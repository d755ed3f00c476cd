/*
 * Applies the comparison and value controls of ARestrictionPaneCount under restriction ID
 * "attCount", named by the text key restrictionAttachmentCount.
 */
package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import se.obmevo.util.TextUtil;

public class RestrictionPaneAttachmentCount extends ARestrictionPaneCount
{
    @Override
    public String getHumanName()
    {
        return TextUtil.get("restrictionAttachmentCount");
    }

    @Override
    public String getRestrictionID()
    {
        return "attCount";
    }
}

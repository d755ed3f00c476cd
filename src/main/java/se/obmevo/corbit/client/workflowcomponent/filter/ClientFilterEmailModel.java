/*
 * Client-side email filter model that reports its type name as the localized text under the email
 * filter key.
 */
package se.obmevo.corbit.client.workflowcomponent.filter;

import se.obmevo.corbit.common.wcomponent.filter.FilterEmailModel;
import se.obmevo.util.TextUtil;

public class ClientFilterEmailModel extends FilterEmailModel
{
    private static final long serialVersionUID = 1L;

    @Override
    public String getClientTypeName()
    {
        return TextUtil.get("filterTypeEmail");
    }

}

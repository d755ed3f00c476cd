/*
 * Client-side timer filter model that reports its type name as the localized text under the timer
 * filter key.
 */
package se.obmevo.corbit.client.workflowcomponent.filter;

import se.obmevo.corbit.common.wcomponent.filter.FilterTimerModel;
import se.obmevo.util.TextUtil;

public class ClientFilterTimerModel extends FilterTimerModel
{
    private static final long serialVersionUID = 1L;

    @Override
    public String getClientTypeName()
    {
        return TextUtil.get("filterTypeTimer");
    }

}

/*
 * Client-side misc filter model whose type name is the localized text under the misc filter key.
 */
package se.obmevo.corbit.client.workflowcomponent.filter;

import se.obmevo.corbit.common.wcomponent.filter.FilterMiscModel;
import se.obmevo.util.TextUtil;

public class ClientFilterMiscModel extends FilterMiscModel
{
    private static final long serialVersionUID = 1L;

    @Override
    public String getClientTypeName()
    {
        return TextUtil.get("filterTypeMisc");
    }

}

/*
 * Client-side file filter model whose type name is the localized text under the file filter key.
 */
package se.obmevo.corbit.client.workflowcomponent.filter;

import se.obmevo.corbit.common.wcomponent.filter.FilterFileModel;
import se.obmevo.util.TextUtil;

public class ClientFilterFileModel extends FilterFileModel
{
    private static final long serialVersionUID = 1L;

    @Override
    public String getClientTypeName()
    {
        return TextUtil.get("filterTypeFile");
    }
}

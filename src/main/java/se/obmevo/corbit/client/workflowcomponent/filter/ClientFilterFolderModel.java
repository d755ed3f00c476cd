/*
 * Client-side folder filter model that reports its type name as the localized text under the
 * folder filter key.
 */
package se.obmevo.corbit.client.workflowcomponent.filter;

import se.obmevo.corbit.common.wcomponent.filter.FilterFolderModel;
import se.obmevo.util.TextUtil;

/** Client implementation of the folder filter model */
public class ClientFilterFolderModel extends FilterFolderModel
{
    private static final long serialVersionUID = 1L;

    @Override
    public String getClientTypeName()
    {
        return TextUtil.get("filterTypeFolder");
    }
}

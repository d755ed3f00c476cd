/*
 * Email source model for the client: it supplies the display name from the sourceType-email text
 * key and reports no source item as existing.
 */
package se.obmevo.corbit.client.workflowcomponent.source;

import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.wcomponent.source.SourceEmailModel;
import se.obmevo.util.TextUtil;

public class ClientSourceEmailModel extends SourceEmailModel
	{
	private static final long serialVersionUID = 1L;

	@Override
	public String getClientTypeName()
		{
		return TextUtil.get("sourceType-email");
		}
	public boolean sourceItemExists(IItemWrapper sourceItem)
		{
		return false;
		}

	}

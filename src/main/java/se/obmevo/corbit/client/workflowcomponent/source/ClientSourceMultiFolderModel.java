/*
 * Multi-folder source model for the client; it only adds a display name read from the
 * sourceType-multiFolder text key.
 */
package se.obmevo.corbit.client.workflowcomponent.source;

import se.obmevo.corbit.common.wcomponent.source.SourceMultiFolderModel;
import se.obmevo.util.TextUtil;

public class ClientSourceMultiFolderModel extends SourceMultiFolderModel
	{
	private static final long serialVersionUID = 1L;
	@Override
	public String getClientTypeName()
		{
		return TextUtil.get("sourceType-multiFolder");
		}

	}

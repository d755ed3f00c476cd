/*
 * Folder source model for the client; it only adds a display name read from the sourceType-folder
 * text key.
 */
package se.obmevo.corbit.client.workflowcomponent.source;

import se.obmevo.corbit.common.wcomponent.source.SourceFolderModel;
import se.obmevo.util.TextUtil;

public class ClientSourceFolderModel extends SourceFolderModel
	{
	private static final long serialVersionUID = 1L;

	@Override
	public String getClientTypeName()
		{
		return TextUtil.get("sourceType-folder");
		}


	}

package se.obmevo.corbit.client.workflowcomponent.source;

import se.obmevo.corbit.common.wcomponent.source.SourceTimerModel;
import se.obmevo.util.TextUtil;

/**
 * Client-side timer source with a localized type name.
 */
public class ClientSourceTimerModel extends SourceTimerModel
	{
	private static final long serialVersionUID = 1L;

	@Override
	public String getClientTypeName()
		{
		return TextUtil.get("sourceType-timer");
		}

	}

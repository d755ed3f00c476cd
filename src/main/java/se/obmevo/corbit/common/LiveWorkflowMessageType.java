package se.obmevo.corbit.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Extra activity messages of a live workflow, stored as "TYPE|argument|argument..." in its
 * "messageData" property.
 */
public enum LiveWorkflowMessageType
{
	DOWNLOADS,
	NEXT_SCAN;
	
	private List<String> mlstArguments = new ArrayList<>();
	
	
	/**
	 * The message type of the stored text with its arguments set, null when none matches.
	 */
	static synchronized LiveWorkflowMessageType parse(String strData)
	{
		if (strData == null || strData.isEmpty()) return null;
		List<String> lst = new ArrayList<>(Arrays.asList(strData.split("\\|", -1)));
		for (LiveWorkflowMessageType type : values())
		{
			if (type.name().equals(lst.get(0)))
			{
				type.mlstArguments = lst.subList(1, lst.size());
				return type;
			}
		}
		return null;
	}
	
	
	public List<String> getArguments()
	{
		return mlstArguments;
	}
}

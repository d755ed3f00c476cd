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
	
	
	/**
	 * The message type of the stored text, null when none matches.
	 */
	static LiveWorkflowMessageType parse(String strData)
	{
		if (strData == null || strData.isEmpty()) return null;
		List<String> lst = new ArrayList<>(Arrays.asList(strData.split("\\|", -1)));
		for (LiveWorkflowMessageType type : values())
		{
			if (type.name().equals(lst.get(0)))
			{
				return type;
			}
		}
		return null;
	}
	
	
	/**
	 * The arguments that follow the message type in the stored text.
	 */
	static List<String> getArguments(String strData)
	{
		List<String> lst = new ArrayList<>(Arrays.asList(strData.split("\\|", -1)));
		return lst.subList(1, lst.size());
	}
}

package se.obmevo.corbit.common.util;

import se.obmevo.corbit.common.IWComponentUtil;

/**
 * Holds the program's workflow component manager (server or client), for the shared code.
 */
public class CorbitWorkflowComponentUtil
{
	private static IWComponentUtil mutil;
	
	
	public static IWComponentUtil getWorkflowComponentUtil()
	{
		return mutil;
	}
	
	
	public static void setWorkflowComponentUtil(IWComponentUtil util)
	{
		mutil = util;
	}
}

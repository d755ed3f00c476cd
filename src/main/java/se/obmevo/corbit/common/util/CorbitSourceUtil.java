/*
 * Keeps one IWSourceUtil in a static field, shared by all callers; it is null until setSourceUtil
 * runs.
 */
package se.obmevo.corbit.common.util;

import se.obmevo.corbit.common.IWSourceUtil;

/**
 * Holds the program's source util.
 */
public class CorbitSourceUtil
{
	private static IWSourceUtil msourceUtil;
	
	
	public static IWSourceUtil getSourceUtil()
	{
		return msourceUtil;
	}
	
	
	public static void setSourceUtil(IWSourceUtil util)
	{
		msourceUtil = util;
	}
}

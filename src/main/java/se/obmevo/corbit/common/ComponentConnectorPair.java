package se.obmevo.corbit.common;

import se.obmevo.util.StringUtil;

/**
 * A step of a handling queue: follow the link from a component's output connector.
 */
public class ComponentConnectorPair extends AHandler
{
	private final String mstrComponentVIID;
	private final String mstrConnectorID;
	private final String mstrComponentName;
	private final String mstrEndName;
	
	
	public ComponentConnectorPair(String strComponentVIID, String strConnectorID, String strComponentName, String strEndName)
	{
		this(null, strComponentVIID, strConnectorID, strComponentName, strEndName);
	}
	
	
	ComponentConnectorPair(String strUID, String strComponentVIID, String strConnectorID, String strComponentName, String strEndName)
	{
		super(strUID);
		mstrComponentVIID = strComponentVIID;
		mstrConnectorID = strConnectorID;
		mstrComponentName = strComponentName;
		mstrEndName = strEndName;
	}
	
	
	public String getComponentVIID()
	{
		return mstrComponentVIID;
	}
	
	public String getConnectorID()
	{
		return mstrConnectorID;
	}
	
	/**
	 * Name of the component whose connector this is.
	 */
	@Override
	public String getName()
	{
		return mstrComponentName;
	}
	
	/**
	 * Name of the component the connector leads to.
	 */
	String getEndName()
	{
		return mstrEndName;
	}
	
	@Override
	public boolean isErrorHandler()
	{
		return false;
	}
	
	@Override
	public String toLog()
	{
		return StringUtil.htmlEscape(String.valueOf(mstrComponentName)) + " [" + StringUtil.htmlEscape(String.valueOf(mstrConnectorID)) 
				+ "] &rarr; " + StringUtil.htmlEscape(String.valueOf(mstrEndName));
	}
}

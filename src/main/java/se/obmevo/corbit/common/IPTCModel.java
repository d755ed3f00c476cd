package se.obmevo.corbit.common;

import se.obmevo.core.AVersionModel;

/**
 * An IPTC field of the application record (record 2): its dataset number, name, description,
 * maximum size and repeat count.
 */
public class IPTCModel extends AVersionModel
{
	private static final long serialVersionUID = 1L;
	
	public static final String P_FIELD = "field";
	public static final String P_MAX_SIZE = "maxSize";
	public static final String P_REPEAT_COUNT = "repeatCount";
	public static final String P_CUSTOM = "custom";
	
	
	public IPTCModel()
	{
	}
	
	
	/**
	 * A standard (not custom) field.
	 */
	public IPTCModel(int iField, String strName, int iMaxSize, int iRepeatCount)
	{
		setModelProperty(P_CUSTOM, "false", true);
		setField(iField);
		setName(strName);
		setMaxSize(iMaxSize);
		setRepeatCount(iRepeatCount);
	}
	
	/**
	 * Fields set up by the users are custom; the standard fields are not.
	 */
	public boolean isCustom()
	{
		return !"false".equals(getModelProperty(P_CUSTOM, "true"));
	}
	
	public int getField()
	{
		return getInt(P_FIELD, 0);
	}
	
	private int getInt(String strKey, int iDefault)
	{
		try {return Integer.parseInt(getModelProperty(strKey, "" + iDefault).trim());}
		catch (NumberFormatException e) {return iDefault;}
	}
	
	public int getMaxSize()
	{
		return getInt(P_MAX_SIZE, 0);
	}
	
	public int getRepeatCount()
	{
		return getInt(P_REPEAT_COUNT, 1);
	}
	
	public void setField(int iField)
	{
		setModelProperty(P_FIELD, "" + iField, false);
	}
	
	public void setMaxSize(int iMaxSize)
	{
		setModelProperty(P_MAX_SIZE, "" + iMaxSize, false);
	}
	
	public void setRepeatCount(int iRepeatCount)
	{
		setModelProperty(P_REPEAT_COUNT, "" + iRepeatCount, false);
	}
}

package se.obmevo.corbit.common;

import se.obmevo.core.AVersionModel;

/**
 * A bucket with a key and a text value (system buckets, and bucket rows of the setup panes).
 */
public class BucketModel extends AVersionModel
{
	private static final long serialVersionUID = 1L;
	
	public static final String P_KEY = "key";
	public static final String P_VALUE = "value";
	
	
	public BucketModel()
	{
	}
	
	
	public BucketModel(String strKey, String strValue)
	{
		setKey(strKey);
		setValue(strValue);
	}
	
	
	public String getKey()
	{
		return getModelProperty(P_KEY, "");
	}
	
	public String getValue()
	{
		return getModelProperty(P_VALUE, "");
	}
	
	/**
	 * The key is also the bucket's name.
	 */
	public void setKey(String strKey)
	{
		setModelProperty(P_KEY, strKey, true);
		setName(strKey);
	}
	
	public void setValue(String strValue)
	{
		setModelProperty(P_VALUE, strValue, false);
	}
}

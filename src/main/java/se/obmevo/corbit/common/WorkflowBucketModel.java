package se.obmevo.corbit.common;

import se.obmevo.bucket.BucketString;
import se.obmevo.bucket.IBucketItem;
import se.obmevo.core.APropertyModel;

/**
 * A workflow bucket: a key and its value, kept in the workflow setup.
 */
public class WorkflowBucketModel extends APropertyModel
{
	private static final long serialVersionUID = 1L;
	
	public static final String P_KEY = "key";
	public static final String P_VALUE = "value";
	
	
	public WorkflowBucketModel()
	{
	}
	
	
	public WorkflowBucketModel(String strKey, IBucketItem value)
	{
		setModelProperty(P_KEY, strKey, true);
		setValue(value);
	}
	
	
	public String getKey()
	{
		return getModelProperty(P_KEY, "");
	}
	
	
	/**
	 * The value as text bucket, null when unset.
	 */
	public IBucketItem getValue()
	{
		String strValue = getModelProperty(P_VALUE, null);
		return strValue == null ? null : new BucketString(strValue);
	}
	
	
	void setValue(IBucketItem value)
	{
		setModelProperty(P_VALUE, value == null ? null : value.toString(), false);
	}
}

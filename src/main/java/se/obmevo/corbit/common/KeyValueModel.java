/*
 * Stores a single key and a single value as string model properties of the versioned base model,
 * and each getter passes an empty string as the fallback default.
 */
package se.obmevo.corbit.common;

import se.obmevo.core.AVersionModel;

public class KeyValueModel extends AVersionModel 
{ 
	private static final long serialVersionUID = 1L;

	// MODEL PROPERTIES
		
	public static final String P_KEY = "key";
	public static final String P_VALUE = "value";


	public String getKey() { return getModelProperty(P_KEY, ""); }
	public String getValue() { return getModelProperty(P_VALUE, ""); }
	

	public void setKey(String strKey) { setModelProperty(P_KEY, strKey, false); }
	public void setValue(String strValue) { setModelProperty(P_VALUE, strValue, false); }
}

/*
 * Holds a key, a value and a default value as string properties, stored and read through the
 * inherited model-property methods under the P_ names below, so each getter and setter pair shares
 * one property name.
 */
package se.obmevo.corbit.common;

import se.obmevo.core.AVersionModel;

public class KeyValueDefaultValueModel extends AVersionModel {
	private static final long serialVersionUID = 1L;

	public static final String	P_DEFAULT_VALUE					= "defaultValue";
	public static final String	P_KEY							= "key";
	public static final String	P_VALUE							= "value";

	
	public KeyValueDefaultValueModel() {
		
	}
	
	
	/**
	 * Passes an empty string as the fallback to getModelProperty, as getKey and getValue also do.
	 */
	public String getDefaultValue() {
		return this.getModelProperty(P_DEFAULT_VALUE, "");
	}
	
	
	public String getKey() {
		return this.getModelProperty(P_KEY, "");
	}


	public String getValue() {
		return this.getModelProperty(P_VALUE, "");
	}


	public void setDefaultValue(String defaultValue) {
		this.setModelProperty(P_DEFAULT_VALUE, defaultValue, false);
	}
	
	
	public void setKey(String key) {
		this.setModelProperty(P_KEY, key, false);
	}


	public void setValue(String value) {
		this.setModelProperty(P_VALUE, value, false);
	}
	
	
}

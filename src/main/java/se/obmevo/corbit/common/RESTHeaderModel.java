/*
 * Holds one key and value pair for the header of a REST call, stored as model properties; a
 * missing key or value reads as an empty string.
 */
package se.obmevo.corbit.common;

import se.obmevo.core.APropertyModel;

/**
 * A header of the REST action's call.
 */
public class RESTHeaderModel extends APropertyModel {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_KEY = "key";
	public static final String P_VALUE = "value";

	public RESTHeaderModel() {
	}

	public RESTHeaderModel(String strKey, String strValue) {
		setKey(strKey);
		setValue(strValue);
	}

	public String getKey() {
		return getModelProperty(P_KEY, "");
	}

	public String getValue() {
		return getModelProperty(P_VALUE, "");
	}

	public void setKey(String str) {
		setModelProperty(P_KEY, str, false);
	}

	public void setValue(String str) {
		setModelProperty(P_VALUE, str, false);
	}
}

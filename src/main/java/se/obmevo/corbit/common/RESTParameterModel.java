/*
 * Holds one key and value for a REST call's parameters, with a flag for whether the value names a
 * file to upload. All three are stored as model property text, and a missing key or value reads as
 * an empty string.
 */
package se.obmevo.corbit.common;

import se.obmevo.core.APropertyModel;

/**
 * A parameter of the REST action's call; a file upload parameter names a file to send.
 */
public class RESTParameterModel extends APropertyModel {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_KEY = "key";
	public static final String P_VALUE = "value";
	public static final String P_FILE_UPLOAD = "fileUpload";

	public RESTParameterModel() {
	}

	public RESTParameterModel(String strKey, String strValue, boolean fFileUpload) {
		setKey(strKey);
		setValue(strValue);
		setFileUpload(fFileUpload);
	}

	public String getKey() {
		return getModelProperty(P_KEY, "");
	}

	public String getValue() {
		return getModelProperty(P_VALUE, "");
	}

	public boolean isFileUpload() {
		// Only the exact text "true" counts; a missing or other value is false.
		return "true".equals(getModelProperty(P_FILE_UPLOAD, "false"));
	}

	public void setFileUpload(boolean f) {
		setModelProperty(P_FILE_UPLOAD, f ? "true" : "false", false);
	}

	public void setKey(String str) {
		setModelProperty(P_KEY, str, false);
	}

	public void setValue(String str) {
		setModelProperty(P_VALUE, str, false);
	}
}

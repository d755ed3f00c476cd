package se.obmevo.corbit.common;

import se.obmevo.core.AVersionModel;

/**
 * One XMP edit of the XMP action: the property (namespace and name), the value (macros allowed)
 * and how it meets the value already there.
 */
public class XMPInsertModel extends AVersionModel {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_NAMESPACE = "namespace";
	public static final String P_PROPERTY = "property";
	public static final String P_VALUE = "value";
	public static final String P_EDIT_OPTION = "editOption";

	public XMPEditOption getEditOption() {
		return XMPEditOption.parse(getModelProperty(P_EDIT_OPTION, ""));
	}

	public String getValue() {
		return getModelProperty(P_VALUE, "");
	}

	public String getXMPNamespace() {
		return getModelProperty(P_NAMESPACE, "");
	}

	public String getXMPProperty() {
		return getModelProperty(P_PROPERTY, "");
	}

	public void setEditOption(XMPEditOption value) {
		setModelProperty(P_EDIT_OPTION, value == null ? null : value.getValue(), false);
	}

	public void setValue(String str) {
		setModelProperty(P_VALUE, str, false);
	}

	public void setXMPNamespace(String str) {
		setModelProperty(P_NAMESPACE, str, false);
	}

	public void setXMPProperty(String str) {
		setModelProperty(P_PROPERTY, str, false);
	}
}

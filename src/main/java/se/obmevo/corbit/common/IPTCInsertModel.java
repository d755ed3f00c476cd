package se.obmevo.corbit.common;

import se.obmevo.core.AVersionModel;

/**
 * One IPTC edit of the IPTC action: the field (dataset number), the value (macros allowed) and how
 * it meets the value already there.
 */
public class IPTCInsertModel extends AVersionModel {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_FIELD = "field";
	public static final String P_VALUE = "value";
	public static final String P_EDIT_OPTION = "editOption";

	public IPTCInsertModel() {
	}

	public IPTCInsertModel(int iField, String strValue, IPTCEditOption option) {
		setIPTCField(iField);
		setValue(strValue);
		setEditOption(option);
	}

	public IPTCEditOption getEditOption() {
		return IPTCEditOption.parse(getModelProperty(P_EDIT_OPTION, ""));
	}

	public int getIPTCField() {
		try {
			return Integer.parseInt(getModelProperty(P_FIELD, "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getValue() {
		return getModelProperty(P_VALUE, "");
	}

	public void setEditOption(IPTCEditOption value) {
		setModelProperty(P_EDIT_OPTION, value == null ? null : value.getValue(), false);
	}

	public void setIPTCField(int i) {
		setModelProperty(P_FIELD, i + "", false);
	}

	public void setValue(String str) {
		setModelProperty(P_VALUE, str, false);
	}
}

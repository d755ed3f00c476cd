package se.obmevo.corbit.common.cargo;

import se.obmevo.core.AVersionModel;

/**
 * A value (it may hold macros) for one metadata field of the Cargo server, known by the field's
 * ID there.
 */
public class CargoMetadataModel extends AVersionModel {
	private static final long	serialVersionUID	= 1L;
	private static final String	P_METADATA_ID		= "metadataID";
	private static final String	P_VALUE				= "value";

	public int getMetadataID() {
		try {
			return Integer.parseInt(getModelProperty(P_METADATA_ID, "-1"));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public String getValue() {
		return getModelProperty(P_VALUE, "");
	}

	public void setMetadataID(int iID) {
		setModelProperty(P_METADATA_ID, String.valueOf(iID), false);
	}

	public void setValue(String strValue) {
		setModelProperty(P_VALUE, strValue, false);
	}
}

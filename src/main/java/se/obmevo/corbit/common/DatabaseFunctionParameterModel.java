/*
 * Holds one function-call parameter of the database action as string model properties. The value
 * type and placement are stored as their enum text values and parsed back on every read, so an
 * unset or unknown stored text comes back as the enum's NONE constant rather than null.
 */
package se.obmevo.corbit.common;

import se.obmevo.core.APropertyModel;

/**
 * A parameter of the database action's function call: its SQL type, where it is placed (index or
 * name) and its value (macros allowed).
 */
public class DatabaseFunctionParameterModel extends APropertyModel {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_VALUE_TYPE = "valueType";
	public static final String P_PLACEMENT_TYPE = "placementType";
	public static final String P_PLACEMENT_VALUE = "placementValue";
	public static final String P_DATE_FORMAT = "dateFormat";
	public static final String P_VALUE = "value";

	public String getDateFormat() {
		return getModelProperty(P_DATE_FORMAT, "");
	}

	public DatabaseParameterPlacementType getPlacementType() {
		// An unset placement reads as "", which is exactly NONE's value, so it parses to NONE
		// rather than INDEX or KEY.
		return DatabaseParameterPlacementType.parse(getModelProperty(P_PLACEMENT_TYPE, ""));
	}

	public String getPlacementValue() {
		return getModelProperty(P_PLACEMENT_VALUE, "");
	}

	public String getValue() {
		return getModelProperty(P_VALUE, "");
	}

	public DatabaseParameterValueType getValueType() {
		// An unset or unrecognised value type parses to NONE, whose SQL ID is Types.OTHER.
		return DatabaseParameterValueType.parse(getModelProperty(P_VALUE_TYPE, ""));
	}

	public void setDateFormat(String str) {
		setModelProperty(P_DATE_FORMAT, str, false);
	}

	public void setPlacementType(DatabaseParameterPlacementType value) {
		// A null placement is stored as null instead of as an enum text.
		setModelProperty(P_PLACEMENT_TYPE, value == null ? null : value.getValue(), false);
	}

	public void setPlacementValue(String str) {
		setModelProperty(P_PLACEMENT_VALUE, str, false);
	}

	public void setValue(String str) {
		setModelProperty(P_VALUE, str, false);
	}

	public void setValueType(DatabaseParameterValueType value) {
		setModelProperty(P_VALUE_TYPE, value == null ? null : value.getValue(), false);
	}
}

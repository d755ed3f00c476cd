/*
 * Holds one procedure-call parameter of the database action as string model properties. Its
 * direction, value type and placement are stored as enum text values and parsed back on each read,
 * falling back to the NONE constant for an unset or unknown text. The input value and the output
 * value are separate properties. An INPUT_OUTPUT direction reports both hasInput and hasOutput, so
 * both can apply to the same parameter.
 */
package se.obmevo.corbit.common;

import se.obmevo.core.APropertyModel;

/**
 * A parameter of the database action's procedure call: its direction, SQL type, placement, input
 * value (macros allowed) and the bucket key its output goes to.
 */
public class DatabaseProcedureParameterModel extends APropertyModel {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_PARAMETER_TYPE = "parameterType";
	public static final String P_VALUE_TYPE = "valueType";
	public static final String P_PLACEMENT_TYPE = "placementType";
	public static final String P_PLACEMENT_VALUE = "placementValue";
	public static final String P_DATE_FORMAT = "dateFormat";
	public static final String P_INPUT_VALUE = "inputValue";
	public static final String P_OUTPUT_VALUE = "outputValue";

	public String getDateFormat() {
		return getModelProperty(P_DATE_FORMAT, "");
	}

	public String getInputValue() {
		return getModelProperty(P_INPUT_VALUE, "");
	}

	public String getOutputValue() {
		return getModelProperty(P_OUTPUT_VALUE, "");
	}

	public DatabaseParameterType getParameterType() {
		// An unset direction parses to NONE, for which both hasInput and hasOutput are false.
		return DatabaseParameterType.parse(getModelProperty(P_PARAMETER_TYPE, ""));
	}

	public DatabaseParameterPlacementType getPlacementType() {
		return DatabaseParameterPlacementType.parse(getModelProperty(P_PLACEMENT_TYPE, ""));
	}

	public String getPlacementValue() {
		return getModelProperty(P_PLACEMENT_VALUE, "");
	}

	public DatabaseParameterValueType getValueType() {
		// An unset or unknown value type parses to NONE, which carries Types.OTHER.
		return DatabaseParameterValueType.parse(getModelProperty(P_VALUE_TYPE, ""));
	}

	public void setDateFormat(String str) {
		setModelProperty(P_DATE_FORMAT, str, false);
	}

	public void setInputValue(String str) {
		setModelProperty(P_INPUT_VALUE, str, false);
	}

	public void setOutputValue(String str) {
		setModelProperty(P_OUTPUT_VALUE, str, false);
	}

	public void setParameterType(DatabaseParameterType value) {
		// Stores the enum's text, for example "inputOutput" for INPUT_OUTPUT, or null when the
		// direction is null.
		setModelProperty(P_PARAMETER_TYPE, value == null ? null : value.getValue(), false);
	}

	public void setPlacementType(DatabaseParameterPlacementType value) {
		setModelProperty(P_PLACEMENT_TYPE, value == null ? null : value.getValue(), false);
	}

	public void setPlacementValue(String str) {
		setModelProperty(P_PLACEMENT_VALUE, str, false);
	}

	public void setValueType(DatabaseParameterValueType value) {
		setModelProperty(P_VALUE_TYPE, value == null ? null : value.getValue(), false);
	}
}

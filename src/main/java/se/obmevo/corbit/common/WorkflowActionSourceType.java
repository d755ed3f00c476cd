package se.obmevo.corbit.common;

/**
 * Where an action takes its source file from: the handled item (DEFAULT) or an external file path.
 */
public enum WorkflowActionSourceType {
	DEFAULT("default"), EXTERNAL_FILE("externalFile");

	/**
	 * Returns the type with the given value; DEFAULT for an unknown value.
	 */
	public static WorkflowActionSourceType parse(String strValue) {
		for (WorkflowActionSourceType type : values()) if (type.getValue().equals(strValue)) return type;
		return DEFAULT;
	}

	private final String mstrValue;

	private WorkflowActionSourceType(String strValue) {
		mstrValue = strValue;
	}

	public String getValue() {
		return mstrValue;
	}
}

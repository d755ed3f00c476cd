package se.obmevo.corbit.common;

/**
 * The direction of a procedure parameter.
 */
public enum DatabaseParameterType {
	INPUT("input", true, false), INPUT_OUTPUT("inputOutput", true, true), NONE("", false, false), OUTPUT("output", false, true);

	/**
	 * Returns the type with the given value; NONE for an unknown value.
	 */
	public static DatabaseParameterType parse(String strValue) {
		for (DatabaseParameterType data : values()) if (data.getValue().equals(strValue)) return data;
		return NONE;
	}

	private final String mstrValue;
	private final boolean mfInput;
	private final boolean mfOutput;

	private DatabaseParameterType(String strValue, boolean fInput, boolean fOutput) {
		mstrValue = strValue;
		mfInput = fInput;
		mfOutput = fOutput;
	}

	public String getValue() {
		return mstrValue;
	}

	public boolean hasInput() {
		return mfInput;
	}

	public boolean hasOutput() {
		return mfOutput;
	}
}

package se.obmevo.macro;

/**
 * The operations of the MATH macro, by their operator character.
 */
public enum MathOperator {
	ADDITION("+"),
	SUBTRACTION("-"),
	MULTIPLICATION("*"),
	DIVISION("/");

	/**
	 * The operation of the operator; ADDITION for null or an unknown one.
	 */
	public static MathOperator parse(String strValue) {
		for (MathOperator op : values()) if (op.mstrValue.equals(strValue == null ? null : strValue.trim())) return op;
		return ADDITION;
	}

	private final String mstrValue;

	private MathOperator(String strValue) {
		mstrValue = strValue;
	}

	public String getValue() {
		return mstrValue;
	}

	@Override
	public String toString() {
		return mstrValue;
	}
}

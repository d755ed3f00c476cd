package se.obmevo.corbit.common;

/**
 * How an edited value meets the value already there: it replaces it, or is added after (APPEND)
 * or before (PRECEDE) it.
 */
public enum IPTCEditOption {
	APPEND("append"), PRECEDE("precede"), REPLACE("replace");

	/**
	 * Returns the option with the given value; REPLACE for an unknown value.
	 */
	public static IPTCEditOption parse(String strValue) {
		for (IPTCEditOption data : values()) if (data.getValue().equals(strValue)) return data;
		return REPLACE;
	}

	private final String mstrValue;

	private IPTCEditOption(String strValue) {
		mstrValue = strValue;
	}

	public String getValue() {
		return mstrValue;
	}
}

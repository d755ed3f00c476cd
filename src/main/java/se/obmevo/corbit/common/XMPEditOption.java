package se.obmevo.corbit.common;

/**
 * How an edited value meets the value already there: it replaces it, or is added after (APPEND)
 * or before (PRECEDE) it.
 */
public enum XMPEditOption {
	APPEND("append"), PRECEDE("precede"), REPLACE("replace");

	/**
	 * Returns the option with the given value; REPLACE for an unknown value.
	 */
	public static XMPEditOption parse(String strValue) {
		for (XMPEditOption data : values()) if (data.getValue().equals(strValue)) return data;
		return REPLACE;
	}

	private final String mstrValue;

	private XMPEditOption(String strValue) {
		mstrValue = strValue;
	}

	public String getValue() {
		return mstrValue;
	}
}

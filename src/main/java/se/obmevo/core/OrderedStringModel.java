/*
 * Stores an order number and a text value as two string model properties under the keys order and
 * value, converting the order to and from int.
 */
package se.obmevo.core;

/**
 * A text value with its place in an ordered list.
 */
public class OrderedStringModel extends AVersionModel {
	private static final long serialVersionUID = 1L;

	public static final String P_ORDER = "order";
	public static final String P_VALUE = "value";

	public int getOrder() {
		try {
			// A missing order reads as the default "0", and a stored text that is not a whole
			// number, such as "abc", also falls back to 0.
			return Integer.parseInt(getModelProperty(P_ORDER, "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getValue() {
		return getModelProperty(P_VALUE, "");
	}

	public void setOrder(int iOrder) {
		setModelProperty(P_ORDER, String.valueOf(iOrder), false);
	}

	public void setValue(String strValue) {
		setModelProperty(P_VALUE, strValue, false);
	}
}

/*
 * Each field value change action carries its string form, which toString returns. parse finds an
 * action by exact string match, so an empty string gives NONE and an unmatched or null string
 * gives null.
 */
package se.obmevo.corbit.common.portfolio;

public enum PortfolioFieldValueChangeAction {
	ADD("add"),
	APPEND("append"),
	DELETE("delete"),
	DELETE_ALL_VALUES("deleteAllValues"),
	NONE(""),
	REPLACE("replace"),
	REPLACE_ALL_VALUES("replaceAllValues")
	;
	
	public static PortfolioFieldValueChangeAction parse(String strValue) {
		for (PortfolioFieldValueChangeAction type : values()) {
			if (type.getValue().equals(strValue)) return type;
		}
		return null;
	}
	
	
	private String	mstrValue;
	
	
	PortfolioFieldValueChangeAction(String strValue) {
		mstrValue = strValue;
	}
	
	
	public String getValue() {
		return mstrValue;
	}
	
	
	@Override
	public String toString() {
		return getValue();
	}
}

/*
 * Maps each operator to the text the server uses; parse looks an operator up by that text and
 * getValue returns it, so a query term stores and restores its operator by name.
 */
package se.obmevo.corbit.common.portfolio;

/**
 * Operators of a Portfolio asset query term, by their API names.
 */
public enum PortfolioQueryOperator {
	AND("and"),
	ASSETS_BY_ID("assetsById"),
	CONTAINS("contains"),
	ENDS_WITH("endsWith"),
	EQUALS("equals"),
	GREATER_THAN("greaterThan"),
	GREATER_THAN_OR_EQUALS("greaterThanOrEquals"),
	LESS_THAN("lessThan"),
	LESS_THAN_OR_EQUALS("lessThanOrEquals"),
	MATCH_UNPARSED_QUERY("matchUnparsedQuery"),
	NOT_CONTAINS("notContains"),
	NOT_ENDS_WITH("notEndsWith"),
	NOT_EQUALS("notEquals"),
	NOT_NULL("notNull"),
	NOT_STARTS_WITH("notStartsWith"),
	NULL("null"),
	OR("or"),
	STARTS_WITH("startsWith");

	/**
	 * Returns null for an unknown or null value.
	 */
	public static PortfolioQueryOperator parse(String strValue) {
		for (PortfolioQueryOperator item : values()) {
			// The match is case-sensitive, so "Equals" yields null; because equals is called on
			// the item's value, a null argument returns null rather than throwing.
			if (item.getValue().equals(strValue)) return item;
		}
		return null;
	}

	private String mstrValue;

	private PortfolioQueryOperator(String strValue) {
		mstrValue = strValue;
	}

	public String getValue() {
		return mstrValue;
	}
}

package se.obmevo.macro;

/**
 * The comparisons of a CASE condition; toString() is the operator as written in the condition.
 */
public enum CaseEvaluator {
	EQUALS("=="),
	NOT_EQUALS("!="),
	LESS_THAN_OR_EQUALS("<="),
	MORE_THAN_OR_EQUALS(">="),
	LESS_THAN("<"),
	MORE_THAN(">");

	private final String mstrOperator;

	private CaseEvaluator(String strOperator) {
		mstrOperator = strOperator;
	}

	@Override
	public String toString() {
		return mstrOperator;
	}
}

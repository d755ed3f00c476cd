package se.obmevo.macro;

/**
 * Parsing of macro parameter texts.
 */
public class MacroUtil {
	/**
	 * Splits a condition at its first operator (a longer operator wins at the same place):
	 * "a&lt;=b" gives a, LESS_THAN_OR_EQUALS, b. Without operator the whole text is the left side of
	 * an EQUALS condition.
	 */
	public static CaseCondition parseCaseCondition(String strCondition) {
		String str = strCondition == null ? "" : strCondition;
		int iOp = -1;
		CaseEvaluator evaluator = null;
		for (CaseEvaluator ev : CaseEvaluator.values()) {
			int i = str.indexOf(ev.toString());
			if (i >= 0 && (iOp < 0 || i < iOp)) {
				iOp = i;
				evaluator = ev;
			}
		}
		if (evaluator == null) return new CaseCondition(str, CaseEvaluator.EQUALS, "");
		return new CaseCondition(str.substring(0, iOp), evaluator, str.substring(iOp + evaluator.toString().length()));
	}
}

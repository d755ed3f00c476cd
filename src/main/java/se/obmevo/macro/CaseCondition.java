/*
 * Holds one parsed CASE condition, fixed at construction: the text left of the operator, the
 * comparison, and the text right of it.
 */
package se.obmevo.macro;

/**
 * A CASE condition: left text, comparison, right text.
 */
public class CaseCondition {
	private final String mstrLeft;
	private final CaseEvaluator mevaluator;
	private final String mstrRight;

	public CaseCondition(String strLeft, CaseEvaluator evaluator, String strRight) {
		mstrLeft = strLeft;
		mevaluator = evaluator;
		mstrRight = strRight;
	}

	public CaseEvaluator getEvaluator() {
		return mevaluator;
	}

	public String getLeftCondition() {
		return mstrLeft;
	}

	/**
	 * Empty when MacroUtil.parseCaseCondition found no operator.
	 */
	public String getRightCondition() {
		return mstrRight;
	}
}

/*
 * Checks that a case condition string is split at its operator into left side, evaluator and right
 * side. It also checks that an evaluator's string form is the operator symbol itself, and that
 * macro objects build their macro text with and without arguments.
 */
package se.obmevo.macro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import se.obmevo.macro.impl.MacroD;
import se.obmevo.macro.impl.MacroReplacement;

/**
 * The macro texts the macro editors build must be the ones the macro renderer reads.
 */
public class MacroUtilTest {
	@Test
	public void caseConditionSplitsAtItsOperator() {
		CaseCondition cond = MacroUtil.parseCaseCondition("%FILE_SIZE%<=1024");
		assertEquals("%FILE_SIZE%", cond.getLeftCondition());
		assertEquals(CaseEvaluator.LESS_THAN_OR_EQUALS, cond.getEvaluator());
		assertEquals("1024", cond.getRightCondition());
		cond = MacroUtil.parseCaseCondition("a!=b");
		assertEquals(CaseEvaluator.NOT_EQUALS, cond.getEvaluator());
		// Joining the two sides with the evaluator only gives back the source text if the
		// evaluator's toString is exactly "!=".
		assertEquals("a" + cond.getEvaluator() + "b", "a!=b");
	}

	@Test
	public void macroTexts() {
		MacroD macro = new MacroD(new MacroStrings());
		assertEquals("%D%", macro.createMacroText(0, null));
		assertEquals("%D(yyyy,+1)%", macro.createMacroText(2, Arrays.asList("yyyy", "+1")));
		assertEquals("%,%", new MacroReplacement(",%", new MacroStrings()).createMacroText(0, null));
	}
}

/*
 * Describes the MATH macro and its two variants for macro texts.
 */
package se.obmevo.macro.impl;

import se.obmevo.macro.IMacro;
import se.obmevo.macro.MacroStrings;

/**
 * The MATH macro: %MATH(operator,a,b)% and, with the number of decimals, %MATH(operator,a,b,decimals)%.
 */
public class MacroMATH implements IMacro {
	private final MacroStrings mstrings;

	public MacroMATH(MacroStrings strings) {
		mstrings = strings;
	}

	@Override
	public String getName() {
		return "MATH";
	}

	@Override
	public MacroStrings getMacroStrings() {
		return mstrings;
	}

	@Override
	public int getVariantCount() {
		return 2;
	}

	@Override
	public int getVariantParameterCount(int iVariant) {
		// Variant 0 takes operator and two operands; any other variant number takes a fourth
		// value, the decimals, so variant 1 with +,2,3,1 gives %MATH(+,2,3,1)%.
		return iVariant == 0 ? 3 : 4;
	}
}
